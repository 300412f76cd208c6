/*
 * Tests the load screen that records tare and total weights for an order, plus the separate load
 * notice. The screen is reached from a row button in the cargo detail or started directly with the
 * extras that row gives. Except for the notice, each test publishes a cargo, makes an order and
 * consents to it through the server before opening the screen. The screens get their URL from
 * extras pointing at the test server, so a submit goes to that order's /load path.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.model.OrderParametersModel;

/** J45 the load weights entered from the 待装载 tab, J45b the load notice. */
public class LoadWeighingTest extends AppTestCase {

	@Test
	public void loadRowSendsWeightsAndOrderGoesInTransit() {
		loginValidated();
		int cargo = publishCargo();
		// The consent lets the order row show its load button.
		post("/order/" + order(cargo, 1, "") + "/consent");
		View detail = openController(CargoManagementDetailEditFragment.class, "key.cargo.id", "" + cargo).getWindow().getDecorView();
		// find yields null until a matching row is drawn, so this wait holds until the cargo
		// detail has loaded its orders.
		waitFor(() -> button(detail, "发货") != null);
		button(detail, "发货").performClick();
		Intent next = nextStarted();
		assertEquals(CargoOrderPublishShowFragment.class, fragmentOf(next));
		FragmentActivity load = open(next);
		type(load, R.id.weight_tare, "10");
		type(load, R.id.weight_total, "40.5");
		// Net is total minus tare: 40.5 − 10 = 30.50, shown with two decimals.
		assertEquals("净重 30.50 吨", text(load, R.id.weight_calculate));
		load.findViewById(R.id.submit_button).performClick();
		waitFor(load::isFinishing);
		assertEquals("已装货", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadChecksThenOneFieldAloneIsSent() {
		loginValidated();
		int order = order(publishCargo(), 1, "");
		post("/order/" + order + "/consent");
		FragmentActivity a = loadScreen(order, "10", "40");
		// The fields start with the extras, as the tare check shows.
		EditText tare = a.findViewById(R.id.weight_tare), total = a.findViewById(R.id.weight_total);
		assertEquals("10", tare.getText().toString());
		// Each case is typed and submitted on the same screen: both fields empty, a zero tare, an
		// empty total, and a tare above the total each give their own toast.
		String[][] cases = {{"", "", "请输入正确的数据"}, {"0", "40", "皮重有称重，必须大于0"},
				{"10", "", "总重有称重，必须大于0"}, {"40", "30", "请输入正确的数据"}};
		for (String[] c : cases) {
			tare.setText(c[0]);
			total.setText(c[1]);
			a.findViewById(R.id.submit_button).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// Opened with both extras "0", a tare alone passes the checks that refused it above, and
		// the reply toast differs from a full load's.
		FragmentActivity first = loadScreen(order, "0", "0");
		type(first, R.id.weight_tare, "10");
		first.findViewById(R.id.submit_button).performClick();
		waitFor(first::isFinishing);
		assertEquals("称重已记录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lonePointShowsHintAndLeavingBeforeTheReplyKeepsTheAppRunning() {
		loginValidated();
		int order = order(publishCargo(), 1, "");
		post("/order/" + order + "/consent");
		// A controller is built by hand so the activity can be paused, stopped and destroyed. No
		// weight extras are given, so both fields start empty.
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class, intent(FragmentContainerActivity.class,
				"key.FragmentClass", CargoOrderPublishShowFragment.class, "order.load.url", server.baseUrl() + "/order/" + order + "/load",
				"order.parameters", new OrderParametersModel())).setup();
		type(c.get(), R.id.weight_tare, "10");
		type(c.get(), R.id.weight_total, ".");
		// A total of just "." yields this hint in the net label instead of a weight.
		assertEquals("总重必须大于皮重", text(c.get(), R.id.weight_calculate));
		type(c.get(), R.id.weight_total, "");
		c.get().findViewById(R.id.submit_button).performClick();
		// The activity is destroyed before the reply arrives. The toast seen after waitForReplies
		// shows the reply is still handled without the screen.
		c.pause().stop().destroy();
		waitForReplies();
		assertEquals("称重已记录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadNoticeShowsFailure() {
		loginValidated();
		int order = order(publishCargo(), 2, "");
		// Here the order is not consented, and the notice answers with a failure toast.
		startFragment(CargoOrderLoadFragment.class, "order.load.url", server.baseUrl() + "/order/" + order + "/load");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("订单状态已变更", ShadowToast.getTextOfLatestToast());
	}

	/** The 发货 screen with the extras the 待装载 row gives. */
	private static FragmentActivity loadScreen(int order, String tare, String total) {
		// Passing "0" for both weights changes which entries the checks accept, as
		// loadChecksThenOneFieldAloneIsSent shows.
		return startFragment(CargoOrderPublishShowFragment.class, "order.load.url", server.baseUrl() + "/order/" + order + "/load",
				"order.parameters", new OrderParametersModel(), "key.load.Tare", tare, "key.load.Total", total);
	}

	/** The first button of an order row with the text. */
	static View button(View root, String text) {
		return find(root, TextView.class, v -> v.getId() == R.id.cargo_status_one_button && text.equals(v.getText().toString()));
	}
}
