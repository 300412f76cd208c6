/*
 * Drives the cargo-history screens inside the home page through Robolectric against the test
 * server that AppTestCase provides. It covers the tab and the personal-centre row that open
 * history, the send and receive lists with their date, type and sum controls, and the detail page
 * each row opens. The helpers ownUnloaded and sharedBy build the data first, so each list holds
 * one own row and one shared row, both dated today. detail reads the same history through the
 * server API and opens a row's detail directly. Tests log in before building data, since
 * ownUnloaded publishes as the current user.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonParser;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.HistoryCargoSendAdapter;
import com.jalletra.cargomanager.adapter.HistoryCargoTakeAdapter;
import com.jalletra.common.user.UserManager;

/** J46 the history container, J46a send and J46b receive history, J47 and J48 their details. */
public class HistoryCargoTest extends AppTestCase {

	@Test
	public void historyOpensFromTabAndPersonalCentreWithTwoPages() {
		login();
		FragmentActivity home = startFragment(HomeFragment.class);
		ViewPager pages = home.findViewById(R.id.viewpager);
		home.findViewById(R.id.historycargo).performClick();
		assertEquals(1, pages.getCurrentItem());
		// The history pager sits two levels above the send list. Its parent holds the radio
		// buttons that switch between the send page (0) and the receive page (1).
		ViewPager history = (ViewPager) list(home, HistoryCargoSendAdapter.class).getParent().getParent();
		View container = (View) history.getParent();
		container.findViewById(R.id.left_button).performClick();
		assertEquals(1, history.getCurrentItem());
		// Setting the page by hand must move the check back to the right button, so the buttons
		// follow the pager as well as drive it.
		history.setCurrentItem(0);
		assertTrue(((RadioButton) container.findViewById(R.id.right_button)).isChecked());
		home.findViewById(R.id.personalcenter).performClick();
		// The centre list is found two parents above the row with this text. Position 2 in it
		// switches the home pager to the history tab (1).
		ListView centre = (ListView) find(home.getWindow().getDecorView(), TextView.class,
				v -> "历史货单".equals(v.getText().toString())).getParent().getParent();
		centre.performItemClick(null, 2, 0);
		assertEquals(1, pages.getCurrentItem());
	}

	@Test
	public void sendHistoryChecksTotalsRowsAndSum() {
		String me = loginValidated();
		ownUnloaded();
		sharedBy(me);
		FragmentActivity home = startFragment(HomeFragment.class);
		home.findViewById(R.id.historycargo).performClick();
		ListView list = list(home, HistoryCargoSendAdapter.class);
		View header = list.getAdapter().getView(0, null, list);
		// The header is position 0 of the wrapped adapter. Submitting with nothing set walks the
		// checks in order: start date, then end date, then order type, each reached only once the
		// earlier field is filled.
		header.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入开始日期", ShadowToast.getTextOfLatestToast());
		pickDate(header, R.id.start_time_layout, LocalDate.now());
		header.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入截止日期", ShadowToast.getTextOfLatestToast());
		pickDate(header, R.id.end_time_layout, LocalDate.now());
		header.findViewById(R.id.submit_button).performClick();
		assertEquals("请选择您要查询的订单类型", ShadowToast.getTextOfLatestToast());
		// Both type boxes are ticked so the query covers own and shared cargo.
		header.findViewById(R.id.self_cargo).performClick();
		header.findViewById(R.id.share_cargo).performClick();
		header.findViewById(R.id.submit_button).performClick();
		// A count of 3 is the header plus the two rows.
		waitFor(() -> list.getAdapter().getCount() == 3);
		TextView summary = header.findViewById(R.id.self_content);
		// 60 t over 2 vehicles is the own order's 30 t net (40 − 10) plus the shared order's 30 t.
		assertTrue(summary.getText().toString().contains("发货量 60 吨，发货车数 2 辆"));
		shadowOf(list).populateItems();
		Set<Integer> shareIcons = new HashSet<>();
		// Children 1 and 2 are the two rows. As a set, the share icons must be one gone and one
		// visible, whichever row comes first.
		for (int i = 1; i < 3; i++) {
			shareIcons.add(list.getChildAt(i).findViewById(R.id.type_share).getVisibility());
		}
		assertEquals(Set.of(View.GONE, View.VISIBLE), shareIcons);

		// In sum mode only the ticked row 1 is added, so the total drops to one order's 30 t, now
		// printed with a decimal place.
		header.findViewById(R.id.self_sum).performClick();
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.selection_checkbox).performClick();
		((View) list.getParent()).findViewById(R.id.submit_all_button).performClick();
		assertTrue(summary.getText().toString().contains("发货量 30.0 吨，发货车数 1 辆"));

		// A row tap starts the send detail with a detail URL on the test server under the extra
		// key as spelled.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent detail = nextStarted();
		assertEquals(HistoryCargoSendDetailFragment.class, detail.getSerializableExtra("viewControllerClass"));
		assertTrue(detail.getStringExtra("key.history.detail.rul").startsWith(server.baseUrl()));
	}

	@Test
	public void takeHistoryShowsFiveTotalsAndSumsAllRows() {
		String me = loginValidated();
		ownUnloaded();
		sharedBy(me);
		FragmentActivity home = startFragment(HomeFragment.class);
		home.findViewById(R.id.historycargo).performClick();
		// left_button turns the history pager to the receive page.
		home.findViewById(R.id.left_button).performClick();
		ListView list = list(home, HistoryCargoTakeAdapter.class);
		View header = list.getAdapter().getView(0, null, list);
		pickDate(header, R.id.start_time_layout, LocalDate.now());
		pickDate(header, R.id.end_time_layout, LocalDate.now());
		header.findViewById(R.id.self_cargo).performClick();
		header.findViewById(R.id.share_cargo).performClick();
		header.findViewById(R.id.submit_button).performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		TextView summary = header.findViewById(R.id.self_content);
		assertTrue(summary.getText().toString(), summary.getText().toString()
				.contains("发货量 60 卸货量 58 吨，卸货货车数 2 辆，盈亏 -2.00 吨，运费 2700 元；"));
		header.findViewById(R.id.self_sum).performClick();
		// all_select ticks every row, so the sum matches the query totals, printed as decimals.
		header.findViewById(R.id.all_select).performClick();
		((View) list.getParent()).findViewById(R.id.submit_all_button).performClick();
		assertTrue(summary.getText().toString(), summary.getText().toString()
				.contains("发货量 60.0 卸货量 58.0 吨，卸货货车数 2 辆，盈亏 -2.00 吨，运费 2700.0 元；"));
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(HistoryCargoTakeDetailFragment.class, nextStarted().getSerializableExtra("viewControllerClass"));
	}

	@Test
	public void sendDetailShowsTotalsOrdersAndButtons() {
		loginValidated();
		ownUnloaded();
		FragmentActivity a = detail("send", HistoryCargoSendDetailFragment.class);
		String cid = text(a, R.id.cargo_cid);
		// The cid label is a three-character prefix, a colon and a space. That is why substring(5)
		// below leaves the bare number passed to the cargo page.
		assertTrue(cid.matches("货运号: \\d+"));
		assertEquals("发货净重30吨，共1车", text(a, R.id.self_content));
		ListView list = a.findViewById(R.id.listview);
		shadowOf(list).populateItems();
		assertEquals("30 吨", text(list.getChildAt(0), R.id.load_weight));
		// The third button of a send row opens the call sheet.
		list.getChildAt(0).findViewById(R.id.cargo_status_three_button).performClick();
		callsDriver();
		a.findViewById(R.id.cargo_show).performClick();
		Intent show = nextStarted();
		assertEquals(CargoManagementDetailShowFragment.class, fragmentOf(show));
		assertEquals(cid.substring(5), show.getStringExtra("key.cargo.cid"));
		a.findViewById(R.id.qrcode).performClick();
		// The QR sheet repeats the same cid label.
		assertEquals(cid, text(sheet(), R.id.cargo_cid));
	}

	@Test
	public void takeDetailShowsTotalsLossBadgeAndOrderButtons() {
		loginValidated();
		ownUnloaded();
		FragmentActivity a = detail("take", HistoryCargoTakeDetailFragment.class);
		// Only own cargo is listed (isshare=n), so the totals are the single order: 30 t sent, 28
		// t unloaded, 2 t lost.
		assertEquals("发货净重 30 吨，卸货净重 28 吨，亏 2 吨，共 1 车，总运费 1200 元；",
				text(a, R.id.self_content));
		assertEquals("亏", text(a, R.id.status_view));
		ListView list = a.findViewById(R.id.listview);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("2 吨", text(row, R.id.loss_weight));
		assertEquals("28 吨", text(row, R.id.unload_weight));
		// On a receive row the third button opens the order's operation records, and the second
		// opens the call sheet.
		row.findViewById(R.id.cargo_status_three_button).performClick();
		Intent records = nextStarted();
		assertEquals(CargoOrderOperatorListFragment.class, fragmentOf(records));
		assertTrue(records.getStringExtra("order.operator.url").endsWith("/record"));
		row.findViewById(R.id.cargo_status_two_button).performClick();
		callsDriver();
	}

	/** The logged-in owner's cargo with an order loaded 10 / 40 t, unloaded 10 / 38 t and settled with a 2 t loss at 100 元/t. */
	private static void ownUnloaded() {
		// Net weights are total minus tare: 40 − 10 = 30 t loaded and 38 − 10 = 28 t unloaded,
		// matching the 2 t loss sent with them.
		int order = order(publishCargo(), 3, "");
		post("/order/" + order + "/unload", "tare", "10", "total_weight", "38", "loss_weight", "2", "unit_price", "100");
	}

	/** Another owner shares a cargo with the owner, loaded and unloaded 10 / 40 t; then the owner logs in again. */
	private static void sharedBy(String mobile) {
		// The owner is logged out and pending replies are drained before another user logs in, so
		// no reply from the first session lands in the second.
		UserManager.getInstance().logout();
		waitForReplies();
		loginValidated();
		int cargo = publishCargo();
		// The new cargo is shared with the given mobile before its order is created.
		post("/cargo/share", "id", "" + cargo, "mobile", mobile);
		order(cargo, 4, "");
		UserManager.getInstance().logout();
		waitForReplies();
		// Logging back in with the given mobile and the fixed password restores the original
		// owner. The wait holds until the login has taken effect.
		UserManager.getInstance().login(mobile, "123456");
		waitFor(() -> UserManager.getInstance().isLogin());
	}

	/** The history detail of the owner's first row of today's history, opened as the list row does. */
	private static FragmentActivity detail(String type, Class<?> controller) {
		String today = LocalDate.now().toString();
		// The history-total reply gives self_list, a URL whose reply lists the rows. The first
		// row's detail_url is what the list row would pass.
		String list = JsonParser.parseString(read("/cargo/historytotal?type=" + type + "&stime="
				+ today + "&etime=" + today + "&isself=y&isshare=n")).getAsJsonObject().getAsJsonObject("data")
				.get("self_list").getAsString();
		FragmentActivity a = openController(controller, "key.history.detail.rul", JsonParser.parseString(read(list))
				.getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("detail_url").getAsString());
		// Waiting for replies lets the detail page load its totals and orders before the caller
		// reads them.
		waitForReplies();
		return a;
	}

	/** The call sheet is shown and dials the driver's number from the order's contact URL. */
	private static void callsDriver() {
		// Idling the looper shows the sheet, and waiting for replies lets it fetch the contact.
		// The tap then dials a tel: URI with an 11-digit number starting with 1.
		ShadowLooper.idleMainLooper();
		waitForReplies();
		sheet().findViewById(R.id.driver_mobile).performClick();
		assertTrue(nextStarted().getData().toString().matches("tel:1\\d{10}"));
	}

	/** The ListView of the history page whose adapter is of the class. */
	private static ListView list(FragmentActivity a, Class<?> adapter) {
		// Idling first lets the pager create its pages. The send and receive lists are told apart
		// by the adapter wrapped inside their HeaderViewListAdapter.
		ShadowLooper.idleMainLooper();
		return find(a.getWindow().getDecorView(), ListView.class, v -> v.getAdapter() instanceof HeaderViewListAdapter
				&& adapter.isInstance(((HeaderViewListAdapter) v.getAdapter()).getWrappedAdapter()));
	}
}
