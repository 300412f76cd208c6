/*
 * Hosts one BaseViewController per activity, instantiated from the class passed in the intent
 * extra KEY_VIEW_CONTROLLER_CLASS, and uses the controller's view as the whole content view.
 * Resume and pause are forwarded to the controller, and destroyView runs in onDestroy. When the
 * controller class carries a Statistics annotation, its page name is reported to the Umeng
 * MobclickAgent as a page start on creation and a page end on destruction.
 */
package com.jalletra.common.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.alverel.ui.Statistics;
import com.umeng.analytics.MobclickAgent;

public class ContainerActivity extends FragmentActivity{

    public static final String KEY_VIEW_CONTROLLER_CLASS = "viewControllerClass";

    private BaseViewController mViewController;
    private Statistics mStatistics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must hold the Class object of a BaseViewController subclass with an accessible
        // no-argument constructor, because newInstance creates the controller.
        Class<? extends BaseViewController> viewControllerClass = (Class<? extends BaseViewController>) getIntent().getSerializableExtra(KEY_VIEW_CONTROLLER_CLASS);

        try {
            mViewController = viewControllerClass.newInstance();
            mViewController.setActivity(this);
            mStatistics = viewControllerClass.getAnnotation(Statistics.class);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        // The controller builds its view with the activity's inflater and no parent, and that root
        // view becomes the activity's content view.
        mViewController.onCreateView(getLayoutInflater(), null);
        View contentView = mViewController.getView();
        setContentView(contentView);

        if(mStatistics != null){
            MobclickAgent.onPageStart(mStatistics.page());
            Log.e("xx", "onPageStart:" + mStatistics.page());
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down and its reference cleared before super.onDestroy; the page
        // end is reported after that.
        mViewController.destroyView();
        mViewController = null;

        super.onDestroy();
        if(mStatistics != null){
            MobclickAgent.onPageEnd(mStatistics.page());
            Log.e("xx", "onPageEnd:" + mStatistics.page());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && mViewController != null
                && mViewController instanceof BaseViewController){
            BaseViewController viewController = mViewController;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {

        super.onResume();

        if(mViewController != null && mViewController instanceof BaseViewController){
            mViewController.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mViewController != null && mViewController instanceof BaseViewController){
            mViewController.pause();
        }
    }
}
