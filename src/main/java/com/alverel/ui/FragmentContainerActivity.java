package com.alverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts one BaseFragment, whose class comes from the "key.FragmentClass" extra. Without that
 * extra (the launcher's intent) the class comes from the FragmentContainerCallback.
 */
public class FragmentContainerActivity extends FragmentActivity {

    public interface FragmentContainerCallback {
        Class<? extends BaseFragment> onFirstActivityCreated(FragmentContainerActivity activity);
    }

    private static FragmentContainerCallback fragmentContainerCallback;

    private BaseFragment fragment;

    public static void setFragmentContainerCallback(FragmentContainerCallback callback) {
        fragmentContainerCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreate the fragment manager has restored the fragment; it only gets the hooks.
        Fragment restored = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (restored instanceof BaseFragment) {
            fragment = (BaseFragment) restored;
            fragment.onActivityCreated(this);
            fragment.willSetContentView(this);
            fragment.didSetContentView(this);
        } else {
            showFragment();
        }
    }

    private void showFragment() {
        Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra("key.FragmentClass");
        if (fragmentClass == null) {
            fragmentClass = fragmentContainerCallback.onFirstActivityCreated(this);
        }
        try {
            fragment = (BaseFragment) fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        fragment.onActivityCreated(this);
        fragment.willSetContentView(this);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        fragment.didSetContentView(this);
    }

    /**
     * A SINGLE_TOP start replaces the fragment with the one the new intent names.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (fragment != null) {
            fragment.onActivityDestroyed(this);
            fragment = null;
        }
        showFragment();
    }

    /**
     * Results of requests the activity itself started (request index 0), such as image picking
     * and cropping, are passed to the fragment; the fragment's own results arrive through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (fragment != null) {
            fragment.onActivityDestroyed(this);
        }
        super.onDestroy();
    }
}
