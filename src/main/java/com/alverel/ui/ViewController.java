package com.alverel.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A plain controller of one view, hosted by an activity, an ActionSheet or a ViewControllerAdapter
 * page. The layout comes from @Layout unless a subclass constructor calls setLayoutId.
 */
public class ViewController {

    private int layoutId;
    private View view;
    private FragmentActivity activity;
    private Fragment fragment;

    public ViewController() {
        Layout layout = getClass().getAnnotation(Layout.class);
        if (layout != null) {
            layoutId = layout.id();
        }
    }

    protected void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    protected int getLayoutId() {
        return layoutId;
    }

    protected void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        setView(inflater.inflate(getLayoutId(), container, false));
        onConfigureView();
    }

    protected void onConfigureView() {
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Falls back to the fragment's activity for controllers that were only given a fragment.
     */
    public FragmentActivity getActivity() {
        if (activity == null && fragment != null) {
            return fragment.getActivity();
        }
        return activity;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void destroyView() {
        onDestroyView();
        view = null;
    }

    protected void onDestroyView() {
    }

    public void resume() {
    }

    public void pause() {
    }
}
