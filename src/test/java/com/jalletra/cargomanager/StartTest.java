package com.jalletra.cargomanager;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.alverel.ui.FragmentContainerActivity;

public class StartTest extends AppTestCase {
	@Test
	public void launcherShowsSplashButtonsThenHomeAfterLogin() {
		FragmentContainerActivity splash = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
		login();
		assertTrue(nextStarted().getSerializableExtra("key.FragmentClass") == com.jalletra.cargomanager.fragment.HomeFragment.class);
	}
}
