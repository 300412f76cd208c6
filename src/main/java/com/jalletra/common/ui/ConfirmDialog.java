/*
 * Confirmation sheet that hosts itself in an ActionSheet created in its constructor, so show,
 * dismiss and isShowing work from construction on. The okay button runs the caller's positive
 * listener and then closes the sheet; the cancel button only closes it.
 */
package com.jalletra.common.ui;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.alverel.ui.ActionSheet;
import com.alverel.ui.Binder;
import com.alverel.ui.OnClick;
import com.alverel.ui.ViewController;

import meituobang.com.common.R;

public class ConfirmDialog extends ViewController {

    private Binder binder;
    private ActionSheet actionSheet;

    /**
     * Both annotated listener fields are set in the constructor, before onConfigureView passes
     * this controller and its root view to binder.bindView.
     */
    @OnClick(tag = "okay_button")
    private View.OnClickListener okayButtonListener;

    @OnClick(tag = "cancel_button")
    private View.OnClickListener cancelButtonListener;
    private View.OnClickListener positiveButtonListener;

    public ConfirmDialog() {
        setLayoutId(R.layout.confirm_dialog);
        binder = new Binder();
        actionSheet = new ActionSheet();
        okayButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive listener is optional and runs before the dismissal.
                if(positiveButtonListener != null){
                    positiveButtonListener.onClick(v);
                }
                actionSheet.dismiss();
            }
        };

        cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSheet.dismiss();
            }
        };
    }

    public void show(FragmentManager fragmentManager){
        actionSheet.setViewController(this);
        // Attaches this controller to its own sheet and shows it with an empty fragment tag.
        actionSheet.show(fragmentManager, "");
    }

    public void dismiss(){
        actionSheet.dismiss();
    }

    public void setPositiveButtonListener(View.OnClickListener listener){
        positiveButtonListener = listener;
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();
        binder.bindView(this, getView());
    }

    public boolean isShowing(){
        return actionSheet.isShowing();
    }
}
