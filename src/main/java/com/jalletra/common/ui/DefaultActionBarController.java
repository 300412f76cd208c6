/*
 * Default action bar that inflates ab_title_right, whose root view must be a Toolbar, fills in the
 * title from the ActionBar annotation, and optionally shows a back icon that finishes the
 * activity. setTitle and setRightButton work only after configure has run with a non-null
 * annotation, since only then are the views looked up.
 */
package com.jalletra.common.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.alverel.ui.ActionBar;
import com.alverel.ui.ActionBarController;

import meituobang.com.common.R;

public class DefaultActionBarController extends ActionBarController {

    @Override
    public int getLayoutId() {
        return R.layout.ab_title_right;
    }

    private Toolbar toolbar;
    private TextView titleTextView;
    private TextView rightButton;

    @Override
    public void configure(ActionBar ab,View view){
        if(ab != null){
            toolbar = (Toolbar) view;
            titleTextView = (TextView) view.findViewById(R.id.ab_title_text_view);
            titleTextView.setText(ab.title());
            if(ab.showNavigationIcon()) {
                toolbar.setNavigationIcon(R.drawable.ab_back);
                toolbar.setNavigationOnClickListener(backButtonListener);
            }

            // The right button is looked up here but left as the layout declares until
            // setRightButton makes it visible and gives it text and a listener.
            rightButton = (TextView) view.findViewById(R.id.ab_right_button);
        }
    }

    private View.OnClickListener backButtonListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    public void setTitle(String title){
        titleTextView.setText(title);
    }

    public void setRightButton(String title, View.OnClickListener rightButtonListener){
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(title);
        rightButton.setOnClickListener(rightButtonListener);
    }

    @Override
    public void setNavigationButtonListener(View.OnClickListener listener) {

    }
}
