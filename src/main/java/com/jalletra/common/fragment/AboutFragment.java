/*
 * Shows a static about page: it sets its layout once the activity exists and shows the content
 * straight away, with the shared default action bar carrying the annotation's title.
 */
package com.jalletra.common.fragment;

import android.app.Activity;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.jalletra.common.ui.DefaultActionBarController;

import meituobang.com.common.R;

@ActionBar(title = "关于我们")
public class AboutFragment extends BaseFragment {
    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    public void onActivityCreated(Activity a) {
        super.onActivityCreated(a);
        setContentView(R.layout.fragment_about);
        showContent();
    }

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }
}
