package com.alverel.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A full-width sheet at the bottom of the screen that shows one ViewController. The controller's
 * view is built anew on every show, so one sheet and controller can be shown repeatedly.
 */
public class ActionSheet extends DialogFragment {

    private ViewController viewController;
    // 0 wraps the content.
    private int height;

    public void setViewController(ViewController viewController) {
        this.viewController = viewController;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewController.getActivity() == null) {
            viewController.setActivity(getActivity());
        }
        viewController.onCreateView(inflater, container);
        return viewController.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewController.destroyView();
    }

    /**
     * Sheets are dismissed from network callbacks too, possibly after the state was saved.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
