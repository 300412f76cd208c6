/*
 * Tests the settings screen and the screens it leads to under Robolectric: change password, logout
 * and feedback. Each test logs in first through the shared base case. Rows and buttons are clicked
 * by position or id, and results are read from toasts, UserManager and the intents started next.
 * Steps that depend on a server reply are awaited before any assertion.
 */
package com.jalletra.common.fragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.cargomanager.fragment.SplashFragment;
import com.jalletra.common.user.UserManager;

import meituobang.com.common.R;

public class SettingFragmentTest extends AppTestCase {
	@Test
	public void rowsAndChangePasswordOpenTheirScreens() {
		login();
		FragmentActivity settings = startFragment(SettingFragment.class);
		ListView list = settings.findViewById(R.id.listview);
		// The row's view is passed as null and the id equals the position. Rows 0 and 2 answer
		// with a toast, rows 1 and 3 start a screen.
		list.performItemClick(null, 0, 0);
		assertEquals("清理成功！", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 1, 1);
		assertEquals(FeedbackFragment.class, fragmentOf(nextStarted()));
		list.performItemClick(null, 2, 2);
		assertEquals("最新版本", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 3, 3);
		Intent about = nextStarted();
		assertEquals(WebViewFragment.class, fragmentOf(about));
		// The about row opens the general WebViewFragment with its address and title given as the
		// "url" and "title" extras.
		assertEquals("http://www.app.example/about_owner.shtml", about.getStringExtra("url"));
		assertEquals("关于我们", about.getStringExtra("title"));
		settings.findViewById(R.id.change_password).performClick();
		assertEquals(ChangePasswordFragment.class, fragmentOf(nextStarted()));
	}

	@Test
	public void changePasswordNeedsMatchingRepeatAndShowsServerMessageForWrongOldPassword() {
		String mobile = login();
		FragmentActivity change = startFragment(ChangePasswordFragment.class);
		TextView old = change.findViewById(R.id.old_password_edit_text);
		old.setText("000000");
		((TextView) change.findViewById(R.id.new_password_edit_text)).setText("abcdef");
		TextView repeat = change.findViewById(R.id.repeat_password_edit_text);
		repeat.setText("abcdef");
		// A wrong old password passes every on-device check, so the error toast can only come from
		// the server reply.
		change.findViewById(R.id.submit_button).performClick();
		waitForToast("原密码错误");
		old.setText("123456");
		repeat.setText("abcdeg");
		change.findViewById(R.id.submit_button).performClick();
		// The mismatch toast is asserted only after waiting for replies. The test therefore holds
		// whether this check runs on the device or after a request.
		waitForReplies();
		assertEquals("密码与确认密码不一致！", ShadowToast.getTextOfLatestToast());
		repeat.setText("abcdef");
		change.findViewById(R.id.submit_button).performClick();
		waitForToast("修改成功！");
		// After a successful change the screen stays open.
		assertFalse(change.isFinishing());
		UserManager.getInstance().logout();
		// The logout request has to finish before the new login, or the two replies could
		// interleave.
		waitForReplies();
		// Logging back in with "abcdef" is what proves that the server stored the new password.
		UserManager.getInstance().login(mobile, "abcdef");
		waitFor(() -> UserManager.getInstance().isLogin());
	}

	@Test
	public void logoutClearsUserAndHomeOpensSplash() {
		login();
		FragmentActivity home = startFragment(HomeFragment.class);
		// Home's startup requests finish first, so the home screen is fully set up before logout.
		waitForReplies();
		FragmentActivity settings = startFragment(SettingFragment.class);
		settings.findViewById(R.id.logout).performClick();
		// Logout clears the user and finishes the settings screen at once. Home finishes later,
		// and it is home that opens the splash screen.
		assertFalse(UserManager.getInstance().isLogin());
		assertTrue(settings.isFinishing());
		waitFor(home::isFinishing);
		assertEquals(SplashFragment.class, fragmentOf(nextStarted()));
	}

	@Test
	public void feedbackNeedsFiveCharactersThenIsSent() {
		login();
		FragmentActivity feedback = startFragment(FeedbackFragment.class);
		TextView content = feedback.findViewById(R.id.content_edit_text);
		content.setText("太慢了");
		feedback.findViewById(R.id.submit_button).performClick();
		// Three characters are rejected on the device. The six-character text below is accepted
		// and sent, and the screen closes after the server's toast.
		assertEquals("请写点东西吧！", ShadowToast.getTextOfLatestToast());
		content.setText("装货太慢了！");
		feedback.findViewById(R.id.submit_button).performClick();
		waitForToast("提交成功！");
		assertTrue(feedback.isFinishing());
	}
}
