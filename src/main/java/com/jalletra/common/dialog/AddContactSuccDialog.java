/*
 * Fills a bottom-sheet body confirming a contact was added, showing the name and mobile number
 * given by the caller and a cancel button that dismisses the hosting ActionSheet. Both strings
 * reach the text views only in onConfigureView.
 */
package com.jalletra.common.dialog;

import android.view.View;
import android.widget.TextView;

import com.alverel.ui.ActionSheet;
import com.alverel.ui.ViewController;

import meituobang.com.common.R;

public class AddContactSuccDialog extends ViewController {
    private String mobileStr, nameStr;
    private ActionSheet actionSheet;
    /**
     * Dismisses the sheet passed to setActionSheet, so that must be set before the button can be
     * tapped.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionSheet.dismiss();
        }
    };

    public AddContactSuccDialog() {
        setLayoutId(R.layout.dialog_add_contact_succ);
    }

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    /**
     * Mobile comes first and name second; both must be set before onConfigureView runs, since only
     * it writes them to the text views.
     */
    public void setMobileName(String mobile, String name) {
        this.mobileStr = mobile;
        this.nameStr = name;
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        TextView cancel_button = (TextView) getView().findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(cancelClickListener);
        TextView name = (TextView) getView().findViewById(R.id.name);
        TextView mobile = (TextView) getView().findViewById(R.id.mobile);
        name.setText(nameStr);
        mobile.setText(mobileStr);
    }
}
