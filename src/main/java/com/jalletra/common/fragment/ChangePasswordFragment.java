/*
 * Lets the user change their password by posting the old and new values to the server's /reset
 * endpoint. onConfigureView binds the three edit texts and the submit button; the button listener
 * checks that the new password and its repeat match, then dispatches the request, and
 * submitListener shows a toast with the result.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelParser;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.util.ToastUtil;

import meituobang.com.common.R;

/**
 * 修改密码页面
 */

@ActionBar(title = "修改密码")
public class ChangePasswordFragment extends BaseFragment {
    private DefaultActionBarController actionBarController = new DefaultActionBarController();
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText repeatPasswordEditText;
    private View.OnClickListener submitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The new password must match its repeat. Then the old and new password text is sent
            // exactly as typed, and the request's outcome reaches only submitListener.
            if (!newPasswordEditText.getText().toString().equals(repeatPasswordEditText.getText().toString())) {
                ToastUtil.showLong("密码与确认密码不一致！");
                return;
            }
            // Reached only when the two fields match, including when both are empty; the endpoint
            // is the base URL from ContextProvider plus /reset.
            String url = ContextProvider.getBaseURL() + "/reset";
            HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, submitListener);
            req.setMethod(Request.Method.POST);
            req.addParam("oldpassword", oldPasswordEditText.getText().toString());
            req.addParam("password", newPasswordEditText.getText().toString());
            // The response carries no model, so ModelParser is given Void and only the status and
            // description of the ModelResult are used.
            req.setParser(new ModelParser<Void>(Void.class));
            VolleyDispatcher.getInstance().dispatch(req);
        }
    };
    private HttpRequest.ResultListener<ModelResult<Void>> submitListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
            // On success a fixed message is shown; otherwise the server's description is shown as
            // is, and the form is left as typed either way.
            if (data.isSuccess()) {
                ToastUtil.showLong("修改成功！");
            } else {
                ToastUtil.showLong(data.getDesc());
            }
        }
    };

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void onActivityCreated(Activity a) {
        super.onActivityCreated(a);
        setContentView(R.layout.fragment_change_password);
    }

    @Override
    public void didSetContentView(Activity a) {
        super.didSetContentView(a);
        showContent();
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // Stores the edit texts that submitButtonListener reads on each tap; the submit listener
        // is attached last, after all three fields are assigned.
        oldPasswordEditText = (EditText) rootView.findViewById(R.id.old_password_edit_text);
        newPasswordEditText = (EditText) rootView.findViewById(R.id.new_password_edit_text);
        repeatPasswordEditText = (EditText) rootView.findViewById(R.id.repeat_password_edit_text);
        rootView.findViewById(R.id.submit_button).setOnClickListener(submitButtonListener);
    }
}
