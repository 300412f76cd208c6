/*
 * Tests the login screen and the two-step password retrieval screen under Robolectric, against the
 * test server the shared base case provides. Each test first registers a fresh mobile, drives the
 * views by id, and checks the outcome through the latest toast, UserManager state and the intents
 * started next. Input checks made on the device show their toast as soon as the click runs, so
 * those are asserted at once. Outcomes that need a server reply are waited for with waitFor,
 * waitForToast or waitForReplies before anything is asserted.
 */
package com.jalletra.common.fragment;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.CargoLoginHandler;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.common.user.UserManager;

import meituobang.com.common.R;

public class LoginFragmentTest extends AppTestCase {
	/** LoginFragment with the extras SplashFragment's login button gives it. */
	private static FragmentActivity openLogin() {
		// The pair after the fragment class is passed on as the "loginHandler" extra. The first
		// test expects HomeFragment to open after login, so it depends on CargoLoginHandler being
		// passed here.
		return startFragment(LoginFragment.class, "loginHandler", CargoLoginHandler.class);
	}

	/**
	 * Both fields are typed on every call, so a later call fully replaces what an earlier one
	 * left. Only the click triggers validation.
	 */
	private static void submit(Activity a, String mobile, String password) {
		type(a, R.id.phone_edit_text, mobile);
		type(a, R.id.password_edit_text, password);
		a.findViewById(R.id.submit_button).performClick();
	}

	@Test
	public void loginLoadsMyInfoAndOpensHome() {
		// Logging in below with "123456" succeeds only if the account register() creates uses that
		// password.
		String mobile = register();
		FragmentActivity login = openLogin();
		submit(login, mobile, "123456");
		// Login finishes the activity only after the server has replied. Reading the current user
		// before that point could still find no user.
		waitFor(login::isFinishing);
		assertEquals(mobile, UserManager.getInstance().getCurrentUser().getPhone());
		assertEquals(HomeFragment.class, fragmentOf(nextStarted()));
	}

	@Test
	public void loginChecksMobileAndPasswordThenShowsServerMessage() {
		String mobile = register();
		FragmentActivity login = openLogin();
		// A seven-digit mobile is rejected on the device, so the toast is already there and no
		// request goes out.
		submit(login, "1380000", "123456");
		assertEquals("输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		// A valid mobile with an empty password gets past the mobile check and stops at the
		// password check.
		submit(login, mobile, "");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		// Both inputs pass the on-device checks here. The rejection comes from the server reply,
		// so its toast has to be awaited.
		submit(login, mobile, "654321");
		waitForToast("手机号或密码错误");
		assertFalse(UserManager.getInstance().isLogin());
		// After a failed login the screen stays open, so the user can try again.
		assertFalse(login.isFinishing());
	}

	@Test
	public void retrievePasswordInTwoStepsThenLogsInWithTheNewOne() {
		String mobile = register();
		openLogin().findViewById(R.id.retrieve_password_button).performClick();
		Intent opened = nextStarted();
		assertEquals(RetrievePasswordFragment.class, fragmentOf(opened));
		FragmentActivity retrieve = open(opened);
		type(retrieve, R.id.top_edit_text, mobile);
		retrieve.findViewById(R.id.get_validation_code_button).performClick();
		// The test server holds a code for the mobile only once the code request has been handled.
		// Without this wait, lastSmsCode can give null.
		waitForReplies();
		type(retrieve, R.id.second_edit_text, server.lastSmsCode(mobile));
		retrieve.findViewById(R.id.action_button).performClick();
		// These are the same views as in step one, now holding the new password and its repeat.
		type(retrieve, R.id.top_edit_text, "abcdef");
		type(retrieve, R.id.second_edit_text, "abcdef");
		retrieve.findViewById(R.id.action_button).performClick();
		// A successful reset ends with the user logged in, which is why the test waits on isLogin
		// and not on the toast.
		waitFor(() -> UserManager.getInstance().isLogin());
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(retrieve.isFinishing());
		assertEquals(mobile, UserManager.getInstance().getCurrentUser().getPhone());
	}

	@Test
	public void retrievePasswordLeftBeforeTheReplyStillLogsIn() {
		String mobile = register();
		// The container activity is built here with the fragment class under "key.FragmentClass",
		// not through startFragment. That way the test keeps the controller it needs to drive the
		// lifecycle afterwards.
		ActivityController<FragmentContainerActivity> screen = Robolectric.buildActivity(FragmentContainerActivity.class,
				intent(FragmentContainerActivity.class, "key.FragmentClass", RetrievePasswordFragment.class)).setup();
		FragmentActivity retrieve = screen.get();
		type(retrieve, R.id.top_edit_text, mobile);
		retrieve.findViewById(R.id.get_validation_code_button).performClick();
		waitForReplies();
		type(retrieve, R.id.second_edit_text, server.lastSmsCode(mobile));
		retrieve.findViewById(R.id.action_button).performClick();
		type(retrieve, R.id.top_edit_text, "abcdef");
		type(retrieve, R.id.second_edit_text, "abcdef");
		retrieve.findViewById(R.id.action_button).performClick();
		// Pause, stop and destroy are run in lifecycle order, as when the user leaves the screen.
		screen.pause().stop().destroy();
		waitFor(() -> UserManager.getInstance().isLogin());
	}

	@Test
	public void retrievePasswordChecksCodeAndPasswordsAndReturnsToStepOneOnRejection() {
		String mobile = register();
		FragmentActivity retrieve = startFragment(RetrievePasswordFragment.class);
		TextView top = retrieve.findViewById(R.id.top_edit_text);
		TextView second = retrieve.findViewById(R.id.second_edit_text);
		top.setText("1380000");
		retrieve.findViewById(R.id.get_validation_code_button).performClick();
		// The mobile is checked on the device before the code request is sent.
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		top.setText(mobile);
		retrieve.findViewById(R.id.get_validation_code_button).performClick();
		waitForReplies();
		second.setText("123");
		retrieve.findViewById(R.id.action_button).performClick();
		// A three-digit code fails on the device. The seven-digit code set next passes that check,
		// even though it is not the code that was sent.
		assertEquals("输入正确的验证码！", ShadowToast.getTextOfLatestToast());
		second.setText("0000000");
		// With a code that merely looks valid, the screen moves on to step two. The server only
		// sees the code with the final submit.
		retrieve.findViewById(R.id.action_button).performClick();
		top.setText("abcde");
		second.setText("abcde");
		retrieve.findViewById(R.id.action_button).performClick();
		// "abcde" has five characters, one below the minimum of six.
		assertEquals("密码不能小于6位数！", ShadowToast.getTextOfLatestToast());
		top.setText("abcdef");
		second.setText("abcdeg");
		retrieve.findViewById(R.id.action_button).performClick();
		assertEquals("两次密码必须一致！", ShadowToast.getTextOfLatestToast());
		second.setText("abcdef");
		retrieve.findViewById(R.id.action_button).performClick();
		// The server rejects the code only now, after both passwords have been checked on the
		// device.
		waitForToast("验证码错误");
		// Back in step one, the same views again hold the mobile and the rejected code. This lets
		// the user correct only the code.
		assertEquals(mobile, top.getText().toString());
		assertEquals("0000000", second.getText().toString());
	}
}
