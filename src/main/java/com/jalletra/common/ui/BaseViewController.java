/*
 * Gives view controllers a shared frame: an action bar container plus a content container that
 * holds the layout named by getLayoutId. onCreateView builds that frame, then calls the
 * no-argument onConfigureView, which passes the root view to the overridable
 * onConfigureView(View), where subclasses add title bars and listeners. After that, if a subclass
 * returns an ActionBarController, its layout is appended to the same container and configured from
 * the class's ActionBar annotation.
 */
package com.jalletra.common.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;
import com.alverel.ui.ViewController;

import meituobang.com.common.R;

public class BaseViewController extends ViewController {

    private ViewGroup actionBarContainer;

    /**
     * Inflating with a null root means the layout's own layout_ attributes are not applied, and
     * the view is appended after any bar already present; onCreateView must have set
     * actionBarContainer first.
     */
    public View setActionBarLayout(int resId){
        View view = getLayoutInflater().inflate(resId, null);
        actionBarContainer.addView(view);
        return view;
    }

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = getLayoutInflater().inflate(R.layout.view_controller_base, container, false);
        FrameLayout contentContainer = (FrameLayout) view.findViewById(R.id.content_container);
        actionBarContainer = (ViewGroup) view.findViewById(R.id.action_bar_container);
        // The content view is inflated against contentContainer to get its layout params, then
        // attached by hand.
        View contentView = getLayoutInflater().inflate(getLayoutId(), contentContainer, false);
        contentContainer.addView(contentView);
        setView(view);
        // Runs before the controller block below, so a bar that a subclass adds in
        // onConfigureView(View) comes before the controller's bar in the container.
        onConfigureView();

        ActionBarController abc = getActionBarController();
        if (abc != null) {
            abc.setActivity(getActivity());

            View actionBarView = setActionBarLayout(abc.getLayoutId());
            ActionBar actionBar = getClass().getAnnotation(ActionBar.class);
            abc.configure(actionBar, actionBarView);
        }
    }

    protected ActionBarController getActionBarController(){
        return null;
    }

    /**
     * When present, the back button and the close button both finish the hosting activity.
     */
    protected void configureActionBar(View view){
        View backButton = view.findViewById(R.id.ab_back_button);
        if(backButton != null){
            backButton.setOnClickListener(backButtonListener);
        }

        View closeButton = view.findViewById(R.id.ab_close_button);
        if(closeButton != null){
            closeButton.setOnClickListener(backButtonListener);
        }
    }

    private View.OnClickListener backButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    public void setTitle(CharSequence title){
        // Needs a view with id ab_title_text_view in the action bar container; without one,
        // findViewById returns null and setText throws.
        TextView titleTextView = (TextView) actionBarContainer.findViewById(R.id.ab_title_text_view);

        titleTextView.setText(title);
    }

    private LayoutInflater getLayoutInflater() {
        return getActivity().getLayoutInflater();
    }

    @Override
    protected void onConfigureView() {
        super.onConfigureView();

        onConfigureView(getView());
    }

    protected void onConfigureView(View rootView) {

    }

    public void hideActionBar(){
        actionBarContainer.setVisibility(View.GONE);
    }
}
