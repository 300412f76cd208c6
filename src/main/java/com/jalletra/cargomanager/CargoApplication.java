/*
 * Sets up process-wide services once, when the application starts. It initialises ContextProvider
 * and its base URL, sets the user and app types, and tells FragmentContainerActivity to start with
 * SplashFragment. It then registers for push and requests a location.
 */
package com.jalletra.cargomanager;

import android.app.Application;

import com.alverel.core.ContextProvider;
import com.alverel.location.LocationManager;
import com.alverel.ui.BaseFragment;
import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.user.UserManager;

public class CargoApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// CMReceiver and the adapters get their context from ContextProvider, so this runs before
		// anything else.
		ContextProvider.init(this);
		// The system property "cargo.baseUrl" overrides the default host; request paths such as
		// "/cargo/edit" are appended to this value.
		ContextProvider
		.setBaseURL(System.getProperty("cargo.baseUrl", "https://cargoapi.example"));

		UserManager.getInstance().setUserType(1);
		
		FragmentContainerActivity.setFragmentContainerCallback(new FragmentContainerActivity.FragmentContainerCallback(){

			@Override
			public Class<? extends BaseFragment> onFirstActivityCreated(
					FragmentContainerActivity activity) {
				
				// The same SplashFragment class is returned for whatever activity is passed in.
				return SplashFragment.class;
			}
		
		});

		PushManager.getInstance().setAppType("1");
		// The app type is set first, so it is in place when registration runs.
		PushManager.getInstance().registerPush();

        // The argument is 10 * 1000L, which is 10,000 milliseconds.
        LocationManager.getInstance().requestLocation(10 * 1000L);
	}
}
