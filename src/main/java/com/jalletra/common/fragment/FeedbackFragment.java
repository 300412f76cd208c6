/*
 * Feedback form. The user types text and taps submit, and the text is posted to the server. submit
 * rejects input shorter than 5 characters, for example "abcd". Otherwise it sends the text as
 * "content" to "/feedback/store". On success it toasts and finishes the host activity; on failure
 * it only toasts, and request errors go to CommonErrorHandler.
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
import com.jalletra.common.ui.CommonErrorHandler;
import com.jalletra.common.ui.DefaultActionBarController;
import com.jalletra.common.util.ToastUtil;

import meituobang.com.common.R;

@ActionBar(title = "意见反馈")
public class FeedbackFragment extends BaseFragment {
    private EditText contentEditText;
    private View submitButton;

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);

        // The layout is set here, once the activity exists, and onConfigureView later looks up its
        // views.
        setContentView(R.layout.fragment_feedback);
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        contentEditText = (EditText) rootView.findViewById(R.id.content_edit_text);
        submitButton = rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(submitButtonListener);

        showContent();
    }

    private View.OnClickListener submitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submit();
        }
    };

    private HttpRequest.ResultListener<ModelResult<Void>> submitListener = new HttpRequest.ResultListener<ModelResult<Void>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<Void>> request, ModelResult<Void> data) {
            if (data.isSuccess()) {
                ToastUtil.showLong("提交成功！");
                // The reply may arrive after the fragment has left its activity, so finish is
                // called only while an activity is attached.
                if(getActivity() != null)getActivity().finish();
            } else {
                ToastUtil.showLong("提交失败！");
            }
        }
    };

    private void submit() {
        // length() counts the editable's characters, whitespace included, so five spaces pass this
        // check.
        if (contentEditText.length() < 5) {
            ToastUtil.showLong("请写点东西吧！");
            return;
        }

        String url = ContextProvider.getBaseURL() + "/feedback/store";
        HttpRequest<ModelResult<Void>> req = new HttpRequest<ModelResult<Void>>(url, submitListener);
        req.setMethod(Request.Method.POST);
        req.addParam("content", contentEditText.getText().toString());
        req.setErrorListener(new CommonErrorHandler(this));
        // The reply has no body model; only isSuccess decides which toast appears.
        req.setParser(new ModelParser<Void>(Void.class));
        VolleyDispatcher.getInstance().dispatch(req);
    }
}
