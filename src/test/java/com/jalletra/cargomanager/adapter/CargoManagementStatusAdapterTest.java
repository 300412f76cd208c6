/*
 * Tests for the buttons on order rows shown in the pager tabs of a cargo's detail: confirming
 * arrival, the route map, calling the driver, dialling the operator and listing operation records.
 * Orders are created with order(cargo, status, mobile), and the status decides the tab, so status
 * 2 rows are read on page 1 and status 4 rows on page 3 of an owned cargo. Rows are drawn with the
 * row and list helpers imported from the detail edit test. Failure cases first change the order on
 * the server with post, so the app's own request is refused.
 */
package com.jalletra.cargomanager.adapter;

import static com.jalletra.cargomanager.fragment.CargoManagementDetailEditFragmentTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.alverel.json.JSONModel;
import com.alverel.location.ui.MapFragment;
import com.alverel.ui.ActionSheet;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.CargoOrderOperatorListFragment;

/** The buttons of the order rows in the cargo detail's tabs. */
public class CargoManagementStatusAdapterTest extends AppTestCase {

	/**
	 * The main looper has to be idled so the sheet's fragment transaction commits before it is
	 * looked up by tag; if no sheet is shown, the lookup returns null.
	 */
	static ActionSheet click(FragmentActivity a, View row, int button, String sheet) {
		row.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return (ActionSheet) a.getSupportFragmentManager().findFragmentByTag(sheet);
	}

	@Test
	public void confirmArrivalMovesOrderToArrivedTab() {
		loginValidated();
		// Two cargos are used, so the same flow can be run once on an owned cargo and once on a
		// shared one.
		int cargo = publishCargo(), shared = publishCargo();
		order(cargo, 2, "");
		order(shared, 2, "");
		// For an owned cargo, 运输中 is page 1 and 已达到 is page 2.
		confirmArrival(cargo, 1, 2);
		// A shared cargo's detail has no 待装载 page: 运输中 is the first page and 已达到 the second.
		shareWithNewOwner(shared);
		confirmArrival(shared, 0, 1);
	}

	private static void confirmArrival(int cargo, int transitPage, int arrivedPage) {
		// The first owner's screen, still open, reloads after the second arrival too, under the new session.
		ShadowToast.reset();
		FragmentActivity a = cargoDetail(cargo, R.id.status_two_button, "运输中1");
		ActionSheet sheet = click(a, row(a, transitPage, 0), R.id.cargo_status_one_button, "arrive");
		// The regular expression accepts whitespace around the plate number inside the brackets.
		assertTrue(text(sheet.getView(), R.id.state_content).matches("您确定当前车辆（\\s*闽B12345\\s*）的配送已经到达卸货地？"));
		sheet.getView().findViewById(R.id.okay_button).performClick();
		// Both tab counts must move, one order going from 运输中 to 已达到, before the result is
		// checked.
		waitFor(() -> label(a, R.id.status_three_button).equals("已达到1") && label(a, R.id.status_two_button).equals("运输中0"));
		waitForReplies();
		assertTrue(ShadowToast.showedToast("已到达"));
		assertFalse(sheet.isShowing());
		// After a successful arrival, the pager switches to the arrived page.
		assertEquals(arrivedPage, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void confirmArrivalFailureKeepsSheetOpen() {
		loginValidated();
		int cargo = publishCargo();
		int o = order(cargo, 2, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_two_button, "运输中1");
		ActionSheet sheet = click(a, row(a, 1, 0), R.id.cargo_status_one_button, "arrive");
		// Arriving the order directly first makes the app's own arrive request fail with a
		// status-changed reply.
		post("/order/" + o + "/arrive");
		View okay = sheet.getView().findViewById(R.id.okay_button);
		okay.performClick();
		waitForToast("订单状态已变更");
		// On failure the sheet stays open and okay is enabled again, so the user can retry.
		assertTrue(sheet.isShowing());
		assertTrue(okay.isEnabled());
	}

	@Test
	public void routeMapNeedsDriverLocationAndShowsDistance() {
		loginValidated();
		// Three transit orders are created: the first has no driver location, the second one at
		// 24.6, 118.2, and the third one at 0, 0. Rows follow that creation order.
		int cargo = publishCargo();
		order(cargo, 2, "");
		server.driverLocation(order(cargo, 2, ""), "24.6", "118.2");
		server.driverLocation(order(cargo, 2, ""), "0", "0");
		FragmentActivity a = cargoDetail(cargo, R.id.status_two_button, "运输中3");
		row(a, 1, 0).findViewById(R.id.cargo_status_two_button).performClick();
		// With no location, only a toast is shown and no screen is started.
		assertEquals("没有位置信息", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		row(a, 1, 1).findViewById(R.id.cargo_status_two_button).performClick();
		FragmentActivity map = open(nextStarted());
		// The distance to the destination is expected to fall between 10 and 19.9 kilometres.
		assertTrue(text(map, R.id.distance_text_view).matches("距离收货地大约有1\\d\\.\\d公里"));
		// The first map overlay is the driver's marker, placed at the reported coordinates.
		MarkerOptions marker = (MarkerOptions) ((MapView) map.findViewById(R.id.map_view)).getMap().overlays.get(0);
		assertEquals(24.6, marker.position.latitude, 0.0001);
		assertEquals(118.2, marker.position.longitude, 0.0001);

		// A 0, 0 location still opens the map, but the distance is shown as unknown.
		row(a, 1, 2).findViewById(R.id.cargo_status_two_button).performClick();
		Intent unknown = nextStarted();
		assertEquals(MapFragment.class, fragmentOf(unknown));
		map = open(unknown);
		assertEquals("距离未知", text(map, R.id.distance_text_view));
	}

	@Test
	public void callDriverDialsDriverOrBackupAndHidesEmptyBackup() {
		loginValidated();
		int cargo = publishCargo();
		// The third argument becomes the number behind driver_mobile_bar; the second order leaves
		// it empty.
		order(cargo, 2, "13700000000");
		order(cargo, 2, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_two_button, "运输中2");
		ActionSheet sheet = click(a, row(a, 1, 0), R.id.cargo_status_three_button, "call");
		waitForReplies();
		sheet.getView().findViewById(R.id.driver_mobile_bar).performClick();
		assertEquals("tel:13700000000", nextStarted().getDataString());
		// Idling lets the dismissal commit before the sheet's state is read.
		ShadowLooper.idleMainLooper();
		assertFalse(sheet.isShowing());

		ListView list = list(a, 1);
		// The driver's own number is read from adapter item 1, so the dial below can be checked
		// against it.
		String mobile = ((JSONModel) list.getAdapter().getItem(1)).getKeyPath("user.mobile", String.class);
		sheet = click(a, row(a, 1, 1), R.id.cargo_status_three_button, "call");
		waitForReplies();
		// An empty backup number hides its bar, and the driver's own number is dialled through
		// ACTION_DIAL instead.
		assertEquals(View.GONE, sheet.getView().findViewById(R.id.driver_mobile_bar).getVisibility());
		sheet.getView().findViewById(R.id.driver_mobile).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + mobile, dial.getDataString());
	}

	@Test
	public void operatorButtonDialsOperator() {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 4, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_four_button, "已卸货1");
		// On an unloaded row, the right button dials the fixed operator line.
		row(a, 3, 0).findViewById(R.id.cargo_status_right_button).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008005656", dial.getDataString());
	}

	@Test
	public void recordsButtonListsOperationRecords() {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 4, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_four_button, "已卸货1");
		row(a, 3, 0).findViewById(R.id.cargo_status_two_button).performClick();
		Intent intent = nextStarted();
		assertEquals(CargoOrderOperatorListFragment.class, fragmentOf(intent));
		FragmentActivity records = open(intent);
		ListView list = (ListView) records.findViewById(R.id.listview);
		// Six adapter items are expected; items 1 and 5 are drawn, as the first and last records,
		// and item 0 is not checked.
		waitFor(() -> list.getAdapter().getCount() == 6);
		View first = list.getAdapter().getView(1, null, list), last = list.getAdapter().getView(5, null, list);
		assertEquals("赵师傅", text(first, R.id.name));
		assertEquals("已报名", text(first, R.id.order_status));
		// The time is expected as a date, a newline and a space, then the clock time.
		assertTrue(text(first, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d\\n \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("已卸货", text(last, R.id.order_status));
	}
}
