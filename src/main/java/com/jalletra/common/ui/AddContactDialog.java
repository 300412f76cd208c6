/*
 * Collects a name and a mobile number in a sheet, posts them to the contact store endpoint, and
 * then shows a success or a failure sheet depending on the parsed reply. onConfigureView wires the
 * toolbar back icon and the cancel button to dismiss the hosting ActionSheet, and wires the submit
 * button to addContactLoad. After a successful reply, the response listener notifies the optional
 * OnAddContacListener. Call setActionSheet before the sheet is shown, because both close paths and
 * the success path dismiss through that field.
 */
package com.jalletra.common.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.alverel.core.ContextProvider;
import com.alverel.http.HttpRequest;
import com.alverel.http.parser.ModelResult;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelParser;
import com.alverel.ui.ActionSheet;
import com.jalletra.common.dialog.AddContactFailDialog;
import com.jalletra.common.dialog.AddContactSuccDialog;

import meituobang.com.common.R;

public class AddContactDialog extends BaseViewController {

    private ActionSheet actionSheet;
    private OnAddContacListener onAddContacListener;
    /**
     * Assigned in onConfigureView and read again by the response listener, so the texts reported
     * after success are whatever the fields hold when the reply arrives.
     */
    EditText name;

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    public OnAddContacListener getOnAddContacListener() {
        return onAddContacListener;
    }

    public void setOnAddContacListener(OnAddContacListener onAddContacListener) {
        this.onAddContacListener = onAddContacListener;
    }

    EditText mobile;
    public AddContactDialog() {
        setLayoutId(R.layout.dialog_add_contact);
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        // The title bar goes into the base controller's action bar container; the back icon and
        // the cancel button only dismiss the sheet, so the activity stays open.
        View actionBar = setActionBarLayout(R.layout.ab_title_right);
        Toolbar toolbar = (Toolbar)actionBar.findViewById(R.id.toolbar_actionbar);
        TextView titleText = (TextView)actionBar.findViewById(R.id.ab_title_text_view);
        titleText.setText("添加联系人");
        toolbar.setNavigationIcon(R.drawable.ab_back);
        toolbar.setNavigationOnClickListener(closeButtonListener);

        name = (EditText) rootView.findViewById(R.id.name);
        mobile = (EditText) rootView.findViewById(R.id.mobile);
        TextView submit_button = (TextView) rootView.findViewById(R.id.submit_button);
        TextView cancel_button = (TextView) rootView.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(closeButtonListener);
        submit_button.setOnClickListener(addContactClickListener);
    }

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            actionSheet.dismiss();
        }
    };

    private View.OnClickListener addContactClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            addContactLoad(mobile.getText().toString(), name.getText().toString());
        }
    };

    //添加联系人
    private void addContactLoad(String moblie,final String name){
        String url = ContextProvider.getBaseURL() + "/contact/store";
        HttpRequest<ModelResult<JSONModel>> req = new HttpRequest<>(url, addContactsListener);
        req.setMethod(Request.Method.POST);
        req.addParam("mobile",moblie);
        req.addParam("name",name);
        req.setParser(new JSONModelParser());
        VolleyDispatcher.getInstance().dispatch(req);
    }

    private HttpRequest.ResultListener<ModelResult<JSONModel>> addContactsListener = new HttpRequest.ResultListener<ModelResult<JSONModel>>() {
        @Override
        public void onResult(HttpRequest<ModelResult<JSONModel>> request, ModelResult<JSONModel> data) {
            // On success the listener is told first, then the input sheet closes and a new sheet
            // holding the success dialog is shown under the tag "succ" through the activity's
            // fragment manager.
            if(data.isSuccess()){
                if(onAddContacListener!=null){
                    onAddContacListener.onAddContact(mobile.getText().toString(),name.getText().toString());
                }
                actionSheet.dismiss();
                ActionSheet succActionSheet = new ActionSheet();
                AddContactSuccDialog succDialog = new AddContactSuccDialog();
                succDialog.setActionSheet(succActionSheet);
                succDialog.setMobileName(mobile.getText().toString(),name.getText().toString());
                succActionSheet.setViewController(succDialog);
                succActionSheet.show(getActivity().getSupportFragmentManager(), "succ");
            }else{
                ActionSheet actionSheet = new ActionSheet();
                AddContactFailDialog failDialog = new AddContactFailDialog();
                failDialog.setActionSheet(actionSheet);
                failDialog.setFailContent(data.getDesc());
                actionSheet.setViewController(failDialog);
                actionSheet.show(getActivity().getSupportFragmentManager(), "fail");
            }
        }
    };

    /**
     * Callback for a contact the server accepted; it receives the mobile first and the name
     * second.
     */
    public static interface OnAddContacListener{
        public void onAddContact(String mobile, String name);
    }
}
