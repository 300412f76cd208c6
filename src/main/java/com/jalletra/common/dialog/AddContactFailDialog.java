/*
 * Fills a bottom-sheet body reporting a failed contact add: a message line taken from
 * setFailContent and a cancel button that dismisses the ActionSheet hosting this controller. Both
 * the sheet and the text have to be supplied before onConfigureView copies them into the layout.
 */
package com.jalletra.common.dialog;

import android.view.View;
import android.widget.TextView;

import com.alverel.ui.ActionSheet;
import com.alverel.ui.ViewController;

import meituobang.com.common.R;

public class AddContactFailDialog extends ViewController {
    private String failContent;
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

    public AddContactFailDialog() {
        setLayoutId(R.layout.dialog_add_contact_fail);
    }

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    public void setFailContent(String failContent) {
        this.failContent = failContent;
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        TextView cancel_button = (TextView) getView().findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(cancelClickListener);
        TextView msgTextView = (TextView) getView().findViewById(R.id.msg_text_view);
        msgTextView.setText(failContent);
    }
}
