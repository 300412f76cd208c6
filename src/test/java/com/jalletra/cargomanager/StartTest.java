package com.jalletra.cargomanager;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.alverel.ui.FragmentContainerActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsSplashButtons() {
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class, new Intent()).setup();
		ShadowLooper.idleMainLooper();
		View v = c.get().findViewById(R.id.login_button);
		assertNotNull(v);
		assertEquals(View.VISIBLE, v.getVisibility());
	}
}
