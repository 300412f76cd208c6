/*
 * Reacts to HTTP results with code 911 by reopening FragmentContainerActivity on the splash
 * fragment class and finishing the current activity; results with any other code are ignored. The
 * two handleError overloads differ only in whether the activity comes from a fragment or from a
 * view controller.
 */
package com.jalletra.common.ui;

import android.content.Intent;

import com.alverel.http.HttpResult;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.ViewController;

public class ErrorHandler {

    /**
     * Static, so a value set through any instance applies to every ErrorHandler; it stays null
     * until setSplashFragment is called.
     */
    private static Class<?> splashFragment;

    public void setSplashFragment(Class<? extends BaseFragment> fragment){
        splashFragment = fragment;
    }

    public void handleError(BaseFragment fragment,HttpResult<?> httpResult){
        if (httpResult.getCode() == 911) {
            Intent intent = new Intent(fragment.getActivity(), FragmentContainerActivity.class);
            // Combined with SINGLE_TOP, CLEAR_TOP reuses an existing FragmentContainerActivity in
            // the task and clears the activities above it, instead of stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_SINGLE_TOP will call onNewIntent
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("key.FragmentClass", splashFragment);
            fragment.getActivity().startActivity(intent);
            fragment.getActivity().finish();
        }
    }

    public void handleError(ViewController viewController,HttpResult<?> httpResult){
        if (httpResult.getCode() == 911) {
            Intent intent = new Intent(viewController.getActivity(), FragmentContainerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_SINGLE_TOP will call onNewIntent
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("key.FragmentClass", splashFragment);
            viewController.getActivity().startActivity(intent);
            viewController.getActivity().finish();
        }
    }
}
