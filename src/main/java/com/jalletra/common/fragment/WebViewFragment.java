/*
 * Displays a web page whose address and action bar title come from the launching intent's url and
 * title extras, as SettingFragment supplies them. The page load and the title both happen in
 * onConfigureView.
 */
package com.jalletra.common.fragment;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.BaseFragment;
import com.jalletra.common.ui.DefaultActionBarController;

import meituobang.com.common.R;

/**
 * The title is left empty here because onConfigureView sets it from the intent.
 */
@ActionBar(title = "")
public class WebViewFragment extends BaseFragment {

    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        setContentView(R.layout.fragment_web_view);
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);

        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        // If the intent has no url extra, url is null and is passed to loadUrl unchanged.
        String url = getActivity().getIntent().getStringExtra(KEY_URL);
        webView.loadUrl(url);
        showContent();
        actionBarController.setTitle(getActivity().getIntent().getStringExtra(KEY_TITLE));
    }
}
