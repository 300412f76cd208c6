/*
 * Tests the information screen opened by 货源详情 from a cargo's detail. It shows the cargo fields and
 * the default remark, exposes edit and share for one's own cargo, and hides them for a cargo
 * shared to someone else. Closing the cargo from its sheet finishes both the information screen
 * and the detail and returns Home to its middle tab, while a refused close leaves everything open.
 * ownCargo returns the detail at index 0 and the information screen at index 1.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.alverel.ui.ActionSheet;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;

/**
 * Each test publishes its cargo through publishCargo, and these checks are based on the fields
 * that cargo is given.
 */
public class CargoManagementDetailShowFragmentTest extends AppTestCase {

	/** The information screen opened by 货源详情 of the cargo detail, once it has loaded. */
	public static FragmentActivity show(FragmentActivity detail) {
		detail.findViewById(R.id.cargo_show).performClick();
		FragmentActivity s = open(nextStarted());
		// The cargo name is filled from a reply, so it marks the screen as loaded.
		waitFor(() -> label(s, R.id.cargo_name).equals("煤炭"));
		return s;
	}

	/** The detail of a new cargo of the logged-in owner, and its information screen. */
	static FragmentActivity[] ownCargo() {
		FragmentActivity a = cargoDetail(publishCargo(), R.id.cargo_cid, "货运号: 2");
		return new FragmentActivity[] {a, show(a)};
	}

	@Test
	public void ownCargoShowsInformationWithDefaultRemark() {
		loginValidated();
		FragmentActivity[] screens = ownCargo();
		FragmentActivity s = screens[1];
		assertEquals(label(screens[0], R.id.cargo_cid), label(s, R.id.cargo_cid));
		assertEquals("90 /吨", label(s, R.id.cargo_weight));
		assertEquals("发货人:王发货", label(s, R.id.send_name));
		// The mobile is trimmed because the field may pad it.
		assertEquals("13900000001", label(s, R.id.send_mobile).trim());
		assertEquals("收货人:李收货", label(s, R.id.take_name));
		// The regular expressions allow any separators between province, city, district and
		// street.
		assertTrue(label(s, R.id.send_address).matches("福建.*莆田.*秀屿.*港口路1号"));
		assertTrue(label(s, R.id.take_address).matches("福建.*厦门.*思明.*湖滨路2号"));
		assertEquals("3 车", label(s, R.id.vehicle_required));
		assertEquals("50 元/吨", label(s, R.id.transport_price));
		// The validity is today through today plus three days, in LocalDate's default yyyy-MM-dd
		// form.
		assertEquals("有效期: " + LocalDate.now() + "-" + LocalDate.now().plusDays(3), label(s, R.id.time));
		assertEquals("电话沟通请说明消息来自大运来！", label(s, R.id.remark));
		assertEquals(View.VISIBLE, s.findViewById(R.id.share_layout).getVisibility());
	}

	@Test
	public void cargoOpenedByCidShowsAndEditsAndSharesIt() {
		loginValidated();
		int cargo = publishCargo();
		FragmentActivity a = openController(CargoManagementDetailEditFragment.class, "key.cargo.cid",
				LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", cargo));
		waitFor(() -> label(a, R.id.cargo_cid).startsWith("货运号: 2"));
		FragmentActivity s = show(a);
		s.findViewById(R.id.cargo_edit).performClick();
		// Edit and share both carry the cargo id, under different extra keys.
		assertEquals("" + cargo, nextStarted().getStringExtra("key.cargo.id"));
		s.findViewById(R.id.cargo_share).performClick();
		assertEquals("" + cargo, nextStarted().getStringExtra("key.share.id"));
	}

	@Test
	public void sharedCargoHidesEditCloseAndShare() {
		loginValidated();
		int cargo = publishCargo();
		shareWithNewOwner(cargo);
		// Opened directly by id; after sharing, its edit, close and share bar is gone.
		FragmentActivity s = startFragment(CargoManagementDetailShowFragment.class, "key.cargo.id", "" + cargo);
		waitFor(() -> label(s, R.id.cargo_name).equals("煤炭"));
		assertEquals(View.GONE, s.findViewById(R.id.share_layout).getVisibility());
	}

	@Test
	public void closeCargoClosesItsScreens() {
		loginValidated();
		// Home is started first, so the test can check that it moves to the middle tab after the
		// close.
		FragmentActivity home = startFragment(HomeFragment.class);
		FragmentActivity[] screens = ownCargo();
		FragmentActivity s = screens[1];
		s.findViewById(R.id.cargo_close).performClick();
		ShadowLooper.idleMainLooper();
		ActionSheet sheet = (ActionSheet) s.getSupportFragmentManager().findFragmentByTag("close");
		assertEquals("莆田", text(sheet.getView(), R.id.send_city));
		assertEquals("厦门", text(sheet.getView(), R.id.take_city));
		// The close sheet repeats the route and the cid so the user can confirm which cargo is
		// being closed.
		assertEquals(label(s, R.id.cargo_cid), text(sheet.getView(), R.id.cargo_cid));
		sheet.getView().findViewById(R.id.okay_button).performClick();
		waitFor(s::isFinishing);
		assertEquals("货单已关闭", ShadowToast.getTextOfLatestToast());
		// Closing also finishes the detail screen that opened the information screen.
		assertTrue(screens[0].isFinishing());
		waitFor(() -> ((RadioButton) home.findViewById(R.id.middle_button)).isChecked());
	}

	@Test
	public void closeFailureKeepsSheetOpen() {
		loginValidated();
		FragmentActivity s = ownCargo()[1];
		s.findViewById(R.id.cargo_close).performClick();
		ShadowLooper.idleMainLooper();
		ActionSheet sheet = (ActionSheet) s.getSupportFragmentManager().findFragmentByTag("close");
		// Closing on the server first makes the app's own close fail with a cargo-already-ended
		// reply.
		post("/cargo/close", "id", s.getIntent().getStringExtra("key.cargo.id"));
		sheet.getView().findViewById(R.id.okay_button).performClick();
		waitForToast("货单已结束");
		assertTrue(sheet.isShowing());
		assertFalse(s.isFinishing());
	}
}
