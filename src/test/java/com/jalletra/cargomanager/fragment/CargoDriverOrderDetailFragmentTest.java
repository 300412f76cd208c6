/*
 * Tests the driver order detail, opened from the left button of a row in the cargo detail's tabs.
 * An order that has applied can be accepted or refused, and both actions close the detail and
 * change the tab lists. An unloaded order shows its weights and totals without the action buttons.
 * The failure and early-exit cases check that the detail stays open on a refused request, and that
 * an accept sent just before leaving still reaches the list.
 */
package com.jalletra.cargomanager.fragment;

import static com.jalletra.cargomanager.fragment.CargoManagementDetailEditFragmentTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.alverel.json.JSONModel;
import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;

/**
 * Each test publishes a cargo, adds orders with a given status, and opens the detail from the tab
 * that holds that status.
 */
public class CargoDriverOrderDetailFragmentTest extends AppTestCase {

	/** The driver order detail opened from a row of the cargo detail's tab, once it has loaded. */
	static FragmentActivity detail(FragmentActivity a, int page, int position) {
		// The left button starts the detail; nextStarted captures the intent and open builds the
		// activity from it.
		row(a, page, position).findViewById(R.id.cargo_status_left_button).performClick();
		FragmentActivity d = open(nextStarted());
		// Every order in these tests is expected to show the same driver name, so seeing it means
		// the detail has loaded.
		waitFor(() -> text(d, R.id.name).equals("赵师傅"));
		return d;
	}

	static int visibility(FragmentActivity d, int id) {
		return d.findViewById(id).getVisibility();
	}

	@Test
	public void appliedDriverIsAcceptedOrRefused() {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 1, "");
		order(cargo, 1, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_one_button, "待装载2");
		FragmentActivity d = detail(a, 0, 0);
		assertEquals("闽B12345", text(d, R.id.number));
		// An applied order shows the accept and refuse bar, while all weight and total sections
		// stay hidden.
		assertEquals(View.VISIBLE, visibility(d, R.id.bottom_layout));
		assertEquals(View.GONE, visibility(d, R.id.weight_total_layout));
		assertEquals(View.GONE, visibility(d, R.id.unload_suttle_layout));
		assertEquals(View.GONE, visibility(d, R.id.loss_weight_layout));
		assertEquals(View.GONE, visibility(d, R.id.transport_total_layout));
		d.findViewById(R.id.okay_button).performClick();
		waitFor(d::isFinishing);
		// An accepted order stays on the 待装载 page, but with order.status 2, and the list still has
		// both rows.
		waitFor(() -> list(a, 0).getCount() == 2
				&& ((JSONModel) list(a, 0).getAdapter().getItem(0)).getKeyPath("order.status", Integer.class) == 2);

		FragmentActivity refused = detail(a, 0, 1);
		refused.findViewById(R.id.cancel_button).performClick();
		waitFor(refused::isFinishing);
		// Refusing removes the second order, so the tab count drops from 2 to 1.
		waitFor(() -> label(a, R.id.status_one_button).equals("待装载1"));

		// Weighed on one side only, the accepted order has no net yet.
		post("/order/" + orderId(list(a, 0), 0) + "/load", "tare", "10", "total_weight", "");
		assertEquals(View.GONE, visibility(detail(a, 0, 0), R.id.weight_total_layout));
	}

	@Test
	public void acceptFailureShowsMessage() {
		loginValidated();
		int cargo = publishCargo();
		int o = order(cargo, 1, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_one_button, "待装载1");
		FragmentActivity d = detail(a, 0, 0);
		// Refusing on the server first makes the app's accept fail, and the detail must stay open.
		post("/order/" + o + "/refuse");
		d.findViewById(R.id.okay_button).performClick();
		waitForToast("订单状态已变更");
		assertFalse(d.isFinishing());
	}

	@Test
	public void leavingBeforeTheAcceptReplyKeepsTheAppRunning() {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 1, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_one_button, "待装载1");
		row(a, 0, 0).findViewById(R.id.cargo_status_left_button).performClick();
		// A controller is used so that the detail can be destroyed right after okay, before the
		// reply has arrived.
		ActivityController<FragmentContainerActivity> d = Robolectric.buildActivity(FragmentContainerActivity.class, nextStarted()).setup();
		waitFor(() -> text(d.get(), R.id.name).equals("赵师傅"));
		d.get().findViewById(R.id.okay_button).performClick();
		d.pause().stop().destroy();
		waitForReplies();
		// The accept still takes effect: after the replies, the first row of the cargo detail's
		// list has status 2.
		assertEquals(2, (int) ((JSONModel) list(a, 0).getAdapter().getItem(0)).getKeyPath("order.status", Integer.class));
	}

	@Test
	public void unloadedOrderShowsWeightsWithoutButtonsAndDialsOperator() {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 4, "");
		FragmentActivity a = cargoDetail(cargo, R.id.status_four_button, "已卸货1");
		FragmentActivity d = detail(a, 3, 0);
		// An unloaded order has no action bar, but shows its weights and the transport total.
		assertEquals(View.GONE, visibility(d, R.id.bottom_layout));
		assertEquals("30 吨", text(d, R.id.weight_total));
		assertEquals("30 吨", text(d, R.id.unload_suttle));
		assertEquals("1500 元", text(d, R.id.transport_total));
		assertEquals(View.VISIBLE, visibility(d, R.id.transport_total_layout));
		d.findViewById(R.id.operator_contact).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008005656", dial.getDataString());
	}
}
