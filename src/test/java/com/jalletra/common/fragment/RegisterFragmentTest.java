/*
 * Tests registration under Robolectric, both reached from the splash screen and started directly,
 * and the agreement link on the register screen. The form is filled by view id. On-device checks
 * are asserted straight after the click, one failing field at a time. Server outcomes are awaited,
 * and the user is then checked in UserManager. After a successful registration, the intents
 * started next show which screens opened.
 */
package com.jalletra.common.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.cargomanager.fragment.ValidationFragment;
import com.jalletra.common.user.UserManager;

import meituobang.com.common.R;

public class RegisterFragmentTest extends AppTestCase {
	/**
	 * All four fields are typed before the click, so each call fully replaces the earlier form.
	 * The agreement box is not touched here; callers check it themselves.
	 */
	private static void fill(Activity a, String mobile, String password, String repeat, String code) {
		type(a, R.id.phone_edit_text, mobile);
		type(a, R.id.password_edit_text, password);
		type(a, R.id.repeat_password_edit_text, repeat);
		type(a, R.id.validation_code_edit_text, code);
		a.findViewById(R.id.submit_button).performClick();
	}

	@Test
	public void registerFromSplashLogsInAndOpensHomeThenValidation() {
		FragmentActivity splash = launch();
		splash.findViewById(com.jalletra.cargomanager.R.id.register_button).performClick();
		FragmentActivity register = open(nextStarted());
		String mobile = newMobile();
		type(register, R.id.phone_edit_text, mobile);
		TextView getCode = register.findViewById(R.id.get_validation_code_button);
		getCode.performClick();
		// The toast is awaited because it follows the code request's reply. The countdown checks
		// below need that reply too.
		waitForToast("发送成功!");
		assertFalse(getCode.isEnabled());
		// Right after a successful send, the button is disabled and its countdown starts at 60.
		assertEquals("重新获取(60)", getCode.getText().toString());

		((CheckBox) register.findViewById(R.id.agreement_check_box)).setChecked(true);
		// The code comes from the test server, which only has it after the send above succeeded.
		fill(register, mobile, "123456", "123456", server.lastSmsCode(mobile));
		waitFor(register::isFinishing);
		assertEquals(mobile, UserManager.getInstance().getCurrentUser().getPhone());
		// nextStarted() takes the latest first: Validation was started on top of Home.
		assertEquals(ValidationFragment.class, fragmentOf(nextStarted()));
		assertEquals(HomeFragment.class, fragmentOf(nextStarted()));
		// A successful registration also finishes the splash screen that started it, not only the
		// register screen.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void registerChecksTheFormInOrderThenShowsServerMessage() {
		FragmentActivity register = startFragment(RegisterFragment.class);
		type(register, R.id.phone_edit_text, "1380000");
		// The get-code button runs the mobile check too, before any request is made.
		register.findViewById(R.id.get_validation_code_button).performClick();
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		fill(register, "1380000", "12345", "123456", "123");
		// The password is also too short here, but the mobile message wins, so the mobile is
		// checked first.
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		String mobile = newMobile();
		fill(register, mobile, "12345", "123456", "123");
		assertEquals("密码不能小于6位数！", ShadowToast.getTextOfLatestToast());
		fill(register, mobile, "123456", "654321", "123");
		assertEquals("密码与确认密码不一致！", ShadowToast.getTextOfLatestToast());
		fill(register, mobile, "123456", "123456", "123");
		// "123" fails the code check. "1234" gets past it below, so four digits pass the on-device
		// check.
		assertEquals("请输入有效的验证码！", ShadowToast.getTextOfLatestToast());
		fill(register, mobile, "123456", "123456", "1234");
		assertEquals("勾选同意《服务协议》以继续！", ShadowToast.getTextOfLatestToast());
		((CheckBox) register.findViewById(R.id.agreement_check_box)).setChecked(true);
		// Every on-device check passes now, but "1234" was never sent, so the rejection comes from
		// the server and leaves no one logged in.
		fill(register, mobile, "123456", "123456", "1234");
		waitForToast("验证码错误");
		assertFalse(UserManager.getInstance().isLogin());
	}

	@Test
	public void agreementOpensInWebViewWithItsTitle() {
		startFragment(RegisterFragment.class).findViewById(R.id.agreement_button).performClick();
		FragmentActivity page = open(nextStarted());
		WebView web = page.findViewById(R.id.web_view);
		// Both the loaded address and the title bar text are taken from what the agreement button
		// passes to the web view screen.
		assertEquals("http://www.service-terms.example/agreement.shtml", shadowOf(web).getLastLoadedUrl());
		assertEquals("用户协议", text(page, R.id.ab_title_text_view));
	}
}
