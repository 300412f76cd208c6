/*
 * Checks the home screen's tab bar against its ViewPager, the nested cargo pager with three
 * sub-tabs, the selection extra that opens a sub-tab, and the publish button's validation gate.
 * home and cargoPager are reused by other test classes to reach the cargo lists and the publish
 * form.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.umeng.analytics.MobclickAgent;

public class HomeFragmentTest extends AppTestCase {
	/**
	 * Idling the main looper after the start lets the pagers create their pages before callers
	 * look inside them.
	 */
	static FragmentActivity home(Object... extras) {
		FragmentActivity home = startFragment(HomeFragment.class, extras);
		ShadowLooper.idleMainLooper();
		return home;
	}

	static ViewPager cargoPager(FragmentActivity home) {
		// The cargo pager is the inner viewpager on page 0 of the home pager.
		return (ViewPager) page((ViewPager) home.findViewById(R.id.viewpager), 0).findViewById(R.id.viewpager);
	}

	@Test
	public void fourTabsFollowThePagerAndThePageIsCounted() {
		login();
		// Clearing the recorded pages first makes index 0 the page this start reports.
		MobclickAgent.startedPages.clear();
		FragmentActivity home = home();
		assertEquals("主页", MobclickAgent.startedPages.get(0));
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(0, pager.getCurrentItem());
		int[] tabs = {R.id.cargomanagement, R.id.historycargo, R.id.publishproduct, R.id.personalcenter};
		// Clicking out of order (1, 3, 2, 0) shows that each tab sets its own index rather than
		// stepping.
		for (int i : new int[] {1, 3, 2, 0}) {
			home.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
		}
		for (int i : new int[] {3, 1}) {
			pager.setCurrentItem(i);
			assertTrue(((RadioButton) home.findViewById(tabs[i])).isChecked());
		}
		// the cargo container's three sub-tabs
		ViewPager cargo = cargoPager(home);
		assertEquals("正在进行", ((RadioButton) home.findViewById(R.id.right_button)).getText());
		// Sub-tabs map right to page 0, middle to 1 and left to 2.
		int[] subTabs = {R.id.right_button, R.id.middle_button, R.id.left_button};
		for (int i : new int[] {2, 1, 0}) {
			home.findViewById(subTabs[i]).performClick();
			assertEquals(i, cargo.getCurrentItem());
		}
		cargo.setCurrentItem(2);
		assertTrue(((RadioButton) home.findViewById(R.id.left_button)).isChecked());
	}

	@Test
	public void selectionOpensAllCargo() {
		login();
		// The selection extra "1" opens the cargo pager on its middle page.
		FragmentActivity home = home(HomeFragment.SELECTION, "1");
		assertEquals(1, cargoPager(home).getCurrentItem());
		assertTrue(((RadioButton) home.findViewById(R.id.middle_button)).isChecked());
	}

	@Test
	public void publishButtonAsksForValidation() {
		login();
		FragmentActivity home = home();
		// An unvalidated user gets a toast and the validation screen. A validated one instead
		// lands on tab 2, as the next test shows.
		click(home.getWindow().getDecorView(), R.id.publish_button);
		assertEquals("个人信息未认证，需要验证", ShadowToast.getTextOfLatestToast());
		assertEquals(ValidationFragment.class, fragmentOf(nextStarted()));
	}

	@Test
	public void publishButtonOpensThePublishTab() {
		loginValidated();
		FragmentActivity home = home();
		click(home.getWindow().getDecorView(), R.id.publish_button);
		assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
	}
}
