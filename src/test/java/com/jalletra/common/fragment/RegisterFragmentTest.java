package com.jalletra.common.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.cargomanager.fragment.ValidationFragment;
import com.jalletra.common.user.UserManager;

import meituobang.com.common.R;

public class RegisterFragmentTest extends AppTestCase {
	private static FragmentActivity open(Intent intent) {
		return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
	}

	private static void fill(Activity a, String mobile, String password, String repeat, String code) {
		((TextView) a.findViewById(R.id.phone_edit_text)).setText(mobile);
		((TextView) a.findViewById(R.id.password_edit_text)).setText(password);
		((TextView) a.findViewById(R.id.repeat_password_edit_text)).setText(repeat);
		((TextView) a.findViewById(R.id.validation_code_edit_text)).setText(code);
		a.findViewById(R.id.submit_button).performClick();
	}

	@Test
	public void registerFromSplashLogsInAndOpensHomeThenValidation() {
		FragmentActivity splash = Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
		splash.findViewById(com.jalletra.cargomanager.R.id.register_button).performClick();
		FragmentActivity register = open(nextStarted());
		String mobile = newMobile();
		((TextView) register.findViewById(R.id.phone_edit_text)).setText(mobile);
		TextView getCode = register.findViewById(R.id.get_validation_code_button);
		getCode.performClick();
		waitFor(() -> "发送成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(getCode.isEnabled());
		assertEquals("重新获取(60)", getCode.getText().toString());

		((CheckBox) register.findViewById(R.id.agreement_check_box)).setChecked(true);
		fill(register, mobile, "123456", "123456", server.lastSmsCode(mobile));
		waitFor(register::isFinishing);
		assertEquals(mobile, UserManager.getInstance().getCurrentUser().getPhone());
		// nextStarted() takes the latest first: Validation was started on top of Home.
		assertEquals(ValidationFragment.class, nextStarted().getSerializableExtra("key.FragmentClass"));
		assertEquals(HomeFragment.class, nextStarted().getSerializableExtra("key.FragmentClass"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void registerChecksTheFormInOrderThenShowsServerMessage() {
		FragmentActivity register = startFragment(RegisterFragment.class, null);
		((TextView) register.findViewById(R.id.phone_edit_text)).setText("1380000");
		register.findViewById(R.id.get_validation_code_button).performClick();
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		fill(register, "1380000", "12345", "123456", "123");
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		String mobile = newMobile();
		fill(register, mobile, "12345", "123456", "123");
		assertEquals("密码不能小于6位数！", ShadowToast.getTextOfLatestToast());
		fill(register, mobile, "123456", "654321", "123");
		assertEquals("密码与确认密码不一致！", ShadowToast.getTextOfLatestToast());
		fill(register, mobile, "123456", "123456", "123");
		assertEquals("请输入有效的验证码！", ShadowToast.getTextOfLatestToast());
		fill(register, mobile, "123456", "123456", "1234");
		assertEquals("勾选同意《服务协议》以继续！", ShadowToast.getTextOfLatestToast());
		((CheckBox) register.findViewById(R.id.agreement_check_box)).setChecked(true);
		fill(register, mobile, "123456", "123456", "1234");
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserManager.getInstance().isLogin());
	}

	@Test
	public void agreementOpensInWebViewWithItsTitle() {
		startFragment(RegisterFragment.class, null).findViewById(R.id.agreement_button).performClick();
		FragmentActivity page = open(nextStarted());
		WebView web = page.findViewById(R.id.web_view);
		assertEquals("http://www.service-terms.example/agreement.shtml", shadowOf(web).getLastLoadedUrl());
		assertEquals("用户协议", ((TextView) page.findViewById(R.id.ab_title_text_view)).getText().toString());
	}
}
