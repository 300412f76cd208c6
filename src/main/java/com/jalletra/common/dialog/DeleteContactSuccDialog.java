/*
 * Provides the body of a sheet shown after contacts are deleted; its only wiring is a cancel
 * button that closes the hosting ActionSheet.
 */
package com.jalletra.common.dialog;

import android.view.View;
import android.widget.TextView;

import com.alverel.ui.ActionSheet;
import com.alverel.ui.ViewController;

import meituobang.com.common.R;

public class DeleteContactSuccDialog extends ViewController {
    private ActionSheet actionSheet;
    /**
     * Relies on setActionSheet having been called with the sheet that shows this controller, as
     * ContactsListFragment does before showing it.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionSheet.dismiss();
        }
    };

    public DeleteContactSuccDialog() {
        setLayoutId(R.layout.dialog_delete_contact_succ);
    }

    public void setActionSheet(ActionSheet actionSheet) {
        this.actionSheet = actionSheet;
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        TextView cancel_button = (TextView) getView().findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(cancelClickListener);
    }
}
