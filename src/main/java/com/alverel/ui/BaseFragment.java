/*
 * Builds a screen as a vertical column with a bar container on top and a content area under it,
 * where the content layout lies beneath a centred spinner. The host calls onActivityCreated first,
 * which records the layout id and starts the analytics page. onCreateView then inflates that id,
 * applies the visibility flags, binds annotated fields, installs the controller's bar and calls
 * onConfigureView last. The show and hide methods only set a flag and reapply, so they work before
 * or after the view exists.
 */
package com.alverel.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;

/**
 * A screen hosted by FragmentContainerActivity. Its view is an action bar container above a
 * content area, where the content layout (@Layout or setContentView) stays hidden behind a
 * loading state until showContent. @Binding and @OnClick fields are bound and the action bar is
 * built before onConfigureView.
 */
public class BaseFragment extends Fragment implements ActivityEventListener {

    private int layoutId;
    private Statistics statistics;
    private ViewGroup actionBarContainer;
    private FrameLayout contentContainer;
    private View contentView;
    private View loadingView;
    // Set before or after the view exists; applied to the views by applyState.
    private boolean contentShown;
    private boolean loading;
    private boolean actionBarHidden;

    /**
     * Finishes the whole host activity instead of popping a fragment.
     */
    protected View.OnClickListener backButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    /**
     * Called by the host before the fragment is attached.
     */
    @Override
    public void onActivityCreated(Activity activity) {
        // A class without @Layout must call setContentView before onCreateView, since that
        // inflates whatever layoutId then holds.
        Layout layout = getClass().getAnnotation(Layout.class);
        if (layout != null) {
            setContentView(layout.id());
        }
        statistics = getClass().getAnnotation(Statistics.class);
        if (statistics != null) {
            MobclickAgent.onPageStart(statistics.page());
        }
    }

    @Override
    public void willSetContentView(Activity activity) {
    }

    @Override
    public void didSetContentView(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (statistics != null) {
            MobclickAgent.onPageEnd(statistics.page());
        }
    }

    protected void setContentView(int layoutResId) {
        // Only records the id; inflation happens in onCreateView, so a later call does not change
        // a view already built.
        layoutId = layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        actionBarContainer = new FrameLayout(context);
        rootView.addView(actionBarContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentContainer = new FrameLayout(context);
        // Height 0 with weight 1 makes the content area take all the height the bar leaves.
        rootView.addView(contentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        contentView = inflater.inflate(layoutId, contentContainer, false);
        contentContainer.addView(contentView);
        loadingView = new ProgressBar(context);
        // Added after the content view, so the spinner draws on top of it.
        contentContainer.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Applies flags set before the view existed, such as a showContent call made in
        // onActivityCreated.
        applyState();

        // Binding runs before the bar is inflated below, so @Binding ids that point into the bar
        // find nothing here.
        new Binder().bindView(this, rootView);

        ActionBarController abc = getActionBarController();
        if (abc != null) {
            abc.setActivity(getActivity());
            View actionBarView = setActionBarLayout(abc.getLayoutId());
            // The @ActionBar annotation is passed as it is, so the controller gets null for a
            // class without one.
            abc.configure(getClass().getAnnotation(ActionBar.class), actionBarView);
        }
        // Called last so subclasses see bound fields and the installed bar, and may replace the
        // bar.
        onConfigureView(rootView);
        return rootView;
    }

    private void applyState() {
        if (contentView != null) {
            // INVISIBLE keeps the content laid out while hidden. Example: before showContent the
            // spinner shows alone; after showContent with loading false it is GONE; showLoading
            // then shows it over visible content.
            contentView.setVisibility(contentShown ? View.VISIBLE : View.INVISIBLE);
            loadingView.setVisibility(!contentShown || loading ? View.VISIBLE : View.GONE);
            actionBarContainer.setVisibility(actionBarHidden ? View.GONE : View.VISIBLE);
        }
    }

    protected void onConfigureView(View rootView) {
    }

    protected ActionBarController getActionBarController() {
        return null;
    }

    /**
     * Replaces the action bar, so a screen that sets its own bar in onConfigureView shows only
     * that one.
     */
    protected View setActionBarLayout(int resId) {
        // Clearing first keeps the container to a single bar however often this is called.
        actionBarContainer.removeAllViews();
        View view = LayoutInflater.from(getActivity()).inflate(resId, actionBarContainer, false);
        actionBarContainer.addView(view);
        return view;
    }

    protected void configureActionBar(View view) {
    }

    protected void showContent() {
        contentShown = true;
        applyState();
    }

    protected void showLoading() {
        loading = true;
        applyState();
    }

    protected void hideLoading() {
        loading = false;
        applyState();
    }

    protected void hideActionBar() {
        actionBarHidden = true;
        applyState();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token closes the keyboard whichever field has focus.
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The pixel height of the area below the action bar.
     */
    public int getContentHeight() {
        // Returns 0 until the first layout pass has measured the view.
        return contentContainer.getHeight();
    }

    protected FragmentManager getSupportChildFragmentManager() {
        return getChildFragmentManager();
    }
}
