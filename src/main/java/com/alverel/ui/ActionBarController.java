package com.alverel.ui;

import android.app.Activity;
import android.view.View;

/**
 * Supplies the action bar layout of a screen and configures it from the screen's @ActionBar,
 * which may be null.
 */
public abstract class ActionBarController {

    private Activity activity;

    public abstract int getLayoutId();

    public void configure(ActionBar ab, View view) {
    }

    public abstract void setNavigationButtonListener(View.OnClickListener listener);

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected Activity getActivity() {
        return activity;
    }
}
