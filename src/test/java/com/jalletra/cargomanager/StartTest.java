/*
 * Tests app start-up: the splash screen without a stored user, registering the push id first for
 * the device and then for the user, a stored session that survives a simulated process restart
 * with home opening after three seconds, the customer service dial from both screens, and a
 * session ended on the server sending the app back to splash.
 */
package com.jalletra.cargomanager;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.jalletra.cargomanager.adapter.PersonalCenterAdapter;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.common.user.UserManager;

import cn.jpush.android.api.JPushInterface;

public class StartTest extends AppTestCase {
	@Test
	public void launcherShowsSplashButtonsThenHomeAfterLogin() {
		FragmentActivity splash = launch();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
		login();
		// Logging in from the splash starts home.
		assertEquals(HomeFragment.class, fragmentOf(nextStarted()));
	}

	@Test
	public void pushIdIsRegisteredAtStartAndAgainForTheLoggedInUser() {
		String id = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
		// The id must be on the server before login, so the second wait checks that the mapping
		// was updated to the user.
		waitFor(() -> server.pushUser(id) != null);
		login();
		String uid = UserManager.getInstance().getCurrentUser().getUserID();
		waitFor(() -> uid.equals(String.valueOf(server.pushUser(id))));
	}

	@Test
	public void storedUserAndSessionOutliveTheProcessAndHomeOpensAfterThreeSeconds() throws Exception {
		String mobile = login();
		// The process ends: a new Application makes new dispatchers, which read the session cookie back from storage.
		clearSingletons();
		clearImageLoader();
		RuntimeEnvironment.getApplication().onCreate();
		// The dispatchers were cleared, so the request listener from @Before is on the old queue.
		// This registers it on the new one.
		countRequests();
		FragmentActivity splash = launch();
		assertEquals(View.GONE, splash.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.contact_service_button).getVisibility());
		// At 2.9 s nothing has started yet, and the next 100 ms reach the 3 s mark when home
		// opens.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(nextStarted());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent home = nextStarted();
		assertEquals(HomeFragment.class, fragmentOf(home));
		assertTrue(splash.isFinishing());

		FragmentActivity homeActivity = open(home);
		homeActivity.findViewById(R.id.personalcenter).performClick();
		waitForReplies();
		assertTrue(queued.stream().anyMatch(url -> url.endsWith("/myinfo")));
		// The shared cookie store also proves the restored session is valid on the server.
		assertTrue(read("/myinfo").contains("\"code\":0"));
		// The personal centre list is found by its adapter type.
		ListView centre = find(homeActivity.getWindow().getDecorView(), ListView.class, l -> l.getAdapter() instanceof PersonalCenterAdapter);
		waitFor(() -> centre.getChildCount() > 0);
		assertEquals(mobile, text(centre.getChildAt(0), R.id.mobile));
		// A valid restored session causes no return to splash.
		assertNull(nextStarted());
	}

	@Test
	public void splashAndHomeDialCustomerService() {
		FragmentActivity splash = launch();
		splash.findViewById(R.id.contact_service_button).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(splash.getString(R.string.call_service), dial.getDataString());
		assertTrue(dial.getDataString().startsWith("tel:"));

		login();
		// Discards the home start that login triggers, so the next check sees only the dial.
		nextStarted();
		FragmentActivity home = startFragment(HomeFragment.class);
		home.findViewById(R.id.moblie).performClick();
		// Both screens must build the same dial intent.
		assertEquals(dial.toUri(0), nextStarted().toUri(0));
	}

	@Test
	public void expiredSessionClearsStoredUserAndReturnsToSplash() {
		login();
		FragmentActivity home = startFragment(HomeFragment.class);
		waitForReplies();
		// The test's connections share the app's cookie store: this ends the app's session on the server.
		post("/logout");
		UserManager.getInstance().getUserInfo();
		// The refresh of the user info finds the server session gone, and the app logs out.
		waitFor(() -> !UserManager.getInstance().isLogin());
		assertNull(UserManager.getInstance().getCurrentUser());
		waitFor(home::isFinishing);
		// The stored user is cleared and home is replaced by splash.
		assertEquals(SplashFragment.class, fragmentOf(nextStarted()));
	}
}
