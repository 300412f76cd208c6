/*
 * Tests for a cargo's detail screen: the route, the four order tabs with their counts, the rows of
 * each tab, the empty state and pull to reload, and the QR code and its sheet. list, row and
 * orderId are public or package static helpers, and the other order and detail test classes import
 * them. row draws a new view through the adapter with no recycled view, so a row can be checked
 * even when its ListView has not laid it out. Tab labels are read with label, and waits are keyed
 * on a tab count reaching its expected value.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import com.alverel.json.JSONModel;
import com.alverel.ui.ActionSheet;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.event.CargoStatusEvent;
import com.jalletra.cargomanager.manage.CargoStatusManager;

/** J31 the cargo detail, J32 its order tabs, J39 its QR code. */
public class CargoManagementDetailEditFragmentTest extends AppTestCase {

	/** The list of the pager's page. */
	public static ListView list(FragmentActivity a, int page) {
		// Takes the pager child at the page index, so it assumes every page has been created and
		// children are kept in page order.
		return (ListView) ((ViewPager) a.findViewById(R.id.viewpager)).getChildAt(page).findViewById(R.id.listview);
	}

	/** A row of the page's list, drawn by its adapter. */
	public static View row(FragmentActivity a, int page, int position) {
		ListView list = list(a, page);
		return list.getAdapter().getView(position, null, list);
	}

	static int orderId(ListView list, int row) {
		// Reads the nested order.id from the row's JSON item.
		return ((JSONModel) list.getAdapter().getItem(row)).getKeyPath("order.id", Integer.class);
	}

	@Test
	public void ownCargoShowsFourTabsWithCountsAndTapReversesList() {
		loginValidated();
		int cargo = publishCargo();
		// Two status-1 orders, one status-2 and one status-4 give counts 2, 1, 0 and 1 for the
		// four tabs.
		int first = order(cargo, 1, ""), second = order(cargo, 1, "");
		order(cargo, 2, "");
		order(cargo, 4, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_four_button, "已卸货1");
		assertEquals("莆田", label(a, R.id.send_city));
		assertEquals("厦门", label(a, R.id.take_city));
		assertEquals("待装载2", label(a, R.id.status_one_button));
		assertEquals("运输中1", label(a, R.id.status_two_button));
		assertEquals("已达到0", label(a, R.id.status_three_button));
		assertEquals(View.VISIBLE, a.findViewById(R.id.status_one_button).getVisibility());
		// Before the tap, the oldest order is first; after the tap, the order is reversed and
		// second leads.
		assertEquals(first, orderId(list(a, 0), 0));
		a.findViewById(R.id.status_one_button).performClick();
		assertEquals(second, orderId(list(a, 0), 0));
		assertEquals(first, orderId(list(a, 0), 1));
	}

	@Test
	public void sharedCargoOpenedByCidShowsThreeTabs() {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 3, "");
		shareWithNewOwner(cargo);
		FragmentActivity a = openController(CargoManagementDetailEditFragment.class, "key.cargo.cid",
				LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", cargo));
		waitFor(() -> label(a, R.id.status_three_button).equals("已达到1"));
		// A shared cargo has no 待装载 tab, so page 1 is 已达到, holding the status-3 order.
		assertEquals(View.GONE, a.findViewById(R.id.status_one_button).getVisibility());
		assertEquals("运输中0", label(a, R.id.status_two_button));
		assertEquals("已卸货0", label(a, R.id.status_four_button));
		View row = row(a, 1, 0);
		assertEquals("卸货", text(row, R.id.cargo_status_one_button));
		// On an arrived row, the second button is invisible but keeps its space.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cargo_status_two_button).getVisibility());
		ViewPager pager = a.findViewById(R.id.viewpager);
		pager.setCurrentItem(2);
		// Jumping to the second status selects pager item 0, which is 运输中 on a shared cargo.
		CargoStatusManager.getInstance().setCargoStatus(CargoStatusEvent.JUMP_STATUS_TWO, "");
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void tabsListOrdersShowEmptyStateAndReloadOnPull() throws Exception {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 2, "");
		order(cargo, 4, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_four_button, "已卸货1");
		View transit = row(a, 1, 0), unloaded = row(a, 3, 0);
		assertEquals("确认到达", text(transit, R.id.cargo_status_one_button));
		assertEquals("在途查询", text(transit, R.id.cargo_status_two_button));
		assertEquals("联系司机", text(transit, R.id.cargo_status_three_button));
		assertEquals("平台调度", text(transit, R.id.cargo_status_right_button));
		assertEquals("闽B12345", text(transit, R.id.car_license));
		assertEquals("1500\n元", text(unloaded, R.id.cargo_status_one_button));
		assertEquals("经办记录", text(unloaded, R.id.cargo_status_two_button));
		View page = ((ViewPager) a.findViewById(R.id.viewpager)).getChildAt(0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.empty_layout).getVisibility());
		// No status-1 orders exist, so the first page shows its empty prompt.
		assertEquals("目前还没有待装载的车辆！", text(page, R.id.empty_title));

		order(cargo, 1, "");
		// After a status-1 order is added, pulling the empty page reloads both its rows and the
		// tab count.
		pullToRefresh(page);
		waitFor(() -> label(a, R.id.status_one_button).equals("待装载1"));
		assertEquals("发货", text(row(a, 0, 0), R.id.cargo_status_one_button));
	}

	@Test
	public void qrCodeDecodesToTheCidLinkAndOpensSheetWithCid() throws Exception {
		loginValidated();
		FragmentActivity a = cargoDetail(publishCargo(), R.id.cargo_cid, "货运号: 2");
		Bitmap code = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		// The bitmap's ARGB pixels are copied out so ZXing can binarize and decode them.
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		// substring(5) drops the five-character "货运号: " prefix, leaving only the cid that the link
		// must end with.
		assertEquals("http://m.freight.example/cargo?cid=" + label(a, R.id.cargo_cid).substring(5), link);

		a.findViewById(R.id.qrcode).performClick();
		ShadowLooper.idleMainLooper();
		ActionSheet sheet = (ActionSheet) a.getSupportFragmentManager().findFragmentByTag("qrcode");
		assertEquals(label(a, R.id.cargo_cid), text(sheet.getView(), R.id.cargo_cid));
		assertNotNull(((ImageView) sheet.getView().findViewById(R.id.qrcode)).getDrawable());
		sheet.getView().findViewById(R.id.close_button).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(sheet.isShowing());
	}

	@Test
	public void tabTapAfterAnEmptyReloadKeepsTheListEmpty() throws Exception {
		loginValidated();
		int cargo = publishCargo();
		int o = order(cargo, 2, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_two_button, "运输中1");
		ViewPager pager = a.findViewById(R.id.viewpager);
		// The order moves on the server, so the tabs change only on pull: 运输中 goes to 0 and 已达到 to
		// 1, and then unloading empties 已达到 too.
		post("/order/" + o + "/arrive");
		pullToRefresh(pager.getChildAt(1));
		pullToRefresh(pager.getChildAt(2));
		waitFor(() -> label(a, R.id.status_two_button).equals("运输中0") && label(a, R.id.status_three_button).equals("已达到1"));
		post("/order/" + o + "/unload", "tare", "10", "total_weight", "40");
		pullToRefresh(pager.getChildAt(2));
		waitFor(() -> label(a, R.id.status_three_button).equals("已达到0"));
		// a tap on the shown tab reverses its list
		for (int page = 1; page <= 2; page++) {
			// Each tab is tapped twice, so at least one tap lands on a tab that is already shown
			// and reverses its list, which is empty.
			a.findViewById(page == 1 ? R.id.status_two_button : R.id.status_three_button).performClick();
			a.findViewById(page == 1 ? R.id.status_two_button : R.id.status_three_button).performClick();
			assertEquals(0, list(a, page).getCount());
		}
	}
}
