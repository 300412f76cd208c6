/*
 * Drives the unload flow end to end against the test server: the weighing screen, then the loss
 * tons and price screens when the net falls short, then the settlement summary, whose submit marks
 * the order unloaded. Each test logs in, publishes a cargo and places an order in status 3, then
 * opens the unload screen either from the detail page's 卸货 button or directly through unloadScreen
 * with fixed load figures. Screens are chained by taking the next started intent and checking
 * which fragment it carries before opening it. Two tests destroy a screen before its request is
 * answered and check that the reply still lands.
 */
package com.jalletra.cargomanager.fragment;

import static com.jalletra.cargomanager.fragment.LoadWeighingTest.button;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.ui.FragmentContainerActivity;
import com.android.volley.RequestQueue;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.model.OrderParametersModel;

/** J41 the unload weights, J42 the loss, J43 the unit price, J44 the settlement; the order then shows in 已卸货. */
public class UnloadSettlementTest extends AppTestCase {

	@Test
	public void gainFromArrivedRowSettlesIntoUnloadedTab() {
		loginValidated();
		int cargo = publishCargo();
		order(cargo, 3, "");
		// The detail page loads the order rows itself, so the test waits for the 卸货 button before
		// it clicks.
		View root = openController(CargoManagementDetailEditFragment.class, "key.cargo.id", "" + cargo).getWindow().getDecorView();
		waitFor(() -> button(root, "卸货") != null);
		button(root, "卸货").performClick();
		FragmentActivity unload = open(nextStarted(), CargoOrderLoadShowFragment.class);
		// Tare 10 and total 42 give a net of 42 − 10 = 32 t, which the next assertion checks to
		// two decimals.
		weigh(unload, "10", "42");
		assertEquals("净重 32.00 吨", text(unload, R.id.weight_calculate));
		unload.findViewById(R.id.submit_button).performClick();
		Intent next = nextStarted();
		// A net above the loaded weight sends calculate.status 1, which the summary shows as 盈.
		assertEquals(1, next.getIntExtra("calculate.status", 0));
		FragmentActivity summary = open(next, CargoOrderLoadCalculateFragment.class);
		assertEquals("盈", text(summary, R.id.status_view));
		// A gain of 2 t means the loaded net was 30 t; the freight is the unloaded net times the
		// price, 32 × 50 = 1600 元.
		assertTrue(text(summary, R.id.status_content).contains("涨 2.00 吨； 每吨运费 50.00 元，合计总运费 1600.00 元"));
		summary.findViewById(R.id.submit_button).performClick();
		waitFor(summary::isFinishing);
		assertEquals("已卸货", ShadowToast.getTextOfLatestToast());
		// After settling, the detail page's row shows the freight total, with the unit on a second
		// line.
		waitFor(() -> button(root, "1600\n元") != null);
	}

	@Test
	public void unloadChecksEvenNetAndOneFieldAlone() {
		loginValidated();
		int cargo = publishCargo(), order = order(cargo, 3, "");
		FragmentActivity a = unloadScreen(order);
		// Total 30 below tare 40 is rejected as you type, without a submit.
		weigh(a, "40", "30");
		assertEquals("总重必须大于皮重", text(a, R.id.weight_calculate));
		weigh(a, "", "");
		a.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入数据", text(a, R.id.weight_calculate));
		// Equal weights give a net of zero, which is refused with a toast instead of the inline
		// message.
		weigh(a, "30", "30");
		a.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入正确的数据", ShadowToast.getTextOfLatestToast());
		// Tare 10 and total 40 give a net of 30, equal to the loaded 40 − 10 in unloadScreen, so
		// the summary shows 平.
		weigh(a, "10", "40");
		a.findViewById(R.id.submit_button).performClick();
		assertEquals("平", text(open(nextStarted(), CargoOrderLoadCalculateFragment.class), R.id.status_view));

		// A second screen for the same order checks that one field alone is saved as a bare
		// weighing record and does not settle.
		FragmentActivity b = unloadScreen(order);
		weigh(b, "10", "");
		b.findViewById(R.id.submit_button).performClick();
		waitFor(b::isFinishing);
		assertEquals("称重已记录", ShadowToast.getTextOfLatestToast());
		String row = read("/order/manage?cargo_status=3&cargo_id=" + cargo);
		// The empty total is stored as "0" beside the given tare.
		assertTrue(row, row.contains("\"unload_tare\":\"10\",\"unload_total\":\"0\""));
	}

	@Test
	public void lossAsksTonsAndPriceThenSettlesWithLossFields() {
		loginValidated();
		int order = order(publishCargo(), 3, "");
		FragmentActivity a = unloadScreen(order);
		// A net of 38 − 10 = 28 t against a loaded 30 t is a 2 t loss, so the loss screen opens
		// with 2.00 prefilled.
		weigh(a, "10", "38");
		a.findViewById(R.id.submit_button).performClick();
		Intent toLoss = nextStarted();
		FragmentActivity loss = open(toLoss, CargoOrderWeightCalculateFragment.class);
		assertTrue(text(loss, R.id.weight_calculate).contains("卸货净重为 28.00 吨，与运货吨数不符，共亏 2.00 吨"));
		EditText tons = loss.findViewById(R.id.weight_total);
		assertEquals("2.00", tons.getText().toString());
		tons.setText("");
		loss.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入正确数据", ShadowToast.getTextOfLatestToast());
		// Zero loss tons skips the price screen and sends calculate.status 2 straight on.
		tons.setText("0");
		loss.findViewById(R.id.submit_button).performClick();
		assertEquals(2, nextStarted().getIntExtra("calculate.status", 0));

		// The same loss intent is reopened, giving a fresh screen on which to follow the path with
		// a non-zero loss.
		loss = open(toLoss, CargoOrderWeightCalculateFragment.class);
		type(loss, R.id.weight_total, "2");
		loss.findViewById(R.id.submit_button).performClick();
		FragmentActivity price = open(nextStarted(), CargoOrderWeightPriceFragment.class);
		price.findViewById(R.id.submit_button).performClick();
		assertEquals("请输入正确数据", ShadowToast.getTextOfLatestToast());
		type(price, R.id.weight_total, "100");
		price.findViewById(R.id.submit_button).performClick();
		FragmentActivity summary = open(nextStarted(), CargoOrderLoadCalculateFragment.class);
		assertEquals("亏", text(summary, R.id.status_view));
		// 2 t at 100 元 is 200 元 of lost goods; the expected 1200 agrees with 28 × 50 = 1400 less
		// those 200.
		assertTrue(text(summary, R.id.status_content).contains("损失货物 2.00 吨, 每吨价格 100.00 元，共计 200.00 元； "
				+ "每吨运费 50.00 元，合计总运费 1200.00 元"));
		summary.findViewById(R.id.submit_button).performClick();
		waitFor(summary::isFinishing);
		assertEquals("已卸货", ShadowToast.getTextOfLatestToast());
		String detail = read("/order/" + order + "/detail");
		assertTrue(detail, detail.contains("\"loss_weight\":\"2\"") && detail.contains("\"transport_total\":\"1200\""));
	}

	@Test
	public void leavingBeforeTheUnloadReplyKeepsTheAppRunning() {
		loginValidated();
		int order = order(publishCargo(), 3, "");
		// The activity is built by hand rather than through startFragment so its controller can
		// take it through pause, stop and destroy.
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class, intent(FragmentContainerActivity.class,
				"key.FragmentClass", CargoOrderLoadShowFragment.class, "order.load.url", server.baseUrl() + "/order/" + order + "/unload",
				"order.parameters", new OrderParametersModel())).setup();
		weigh(c.get(), "10", "");
		c.get().findViewById(R.id.submit_button).performClick();
		// The screen is gone before the reply is handled, so the toast can only come from a
		// callback that survives the destroyed view.
		c.pause().stop().destroy();
		waitForReplies();
		assertEquals("称重已记录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settlementLeftBeforeItsReplyIsStillSettled() {
		loginValidated();
		int order = order(publishCargo(), 3, "");
		FragmentActivity unload = unloadScreen(order);
		weigh(unload, "10", "40");
		unload.findViewById(R.id.submit_button).performClick();
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class, nextStarted()).setup();
		RequestQueue queue = VolleyDispatcher.getInstance().getRequestQueue();
		// Stopping the shared Volley queue holds the settlement request until the screen is
		// destroyed; restarting it then delivers the reply.
		queue.stop();
		c.get().findViewById(R.id.submit_button).performClick();
		c.pause().stop().destroy();
		queue.start();
		waitForToast("已卸货");
	}

	/** The 卸货 screen with the extras the 已达到 row gives for an order loaded 10 / 40 t at 50 元/t. */
	private static FragmentActivity unloadScreen(int order) {
		// Loaded 10 / 40 t gives a loaded net of 30 t; the tests above compare every unloaded net
		// with it.
		OrderParametersModel p = new OrderParametersModel();
		p.setLoad_tare(10);
		p.setLoad_total(40);
		p.setTransport_price(50);
		return startFragment(CargoOrderLoadShowFragment.class, "order.load.url", server.baseUrl() + "/order/" + order + "/unload",
				"order.parameters", p);
	}

	private static FragmentActivity open(Intent intent, Class<?> fragment) {
		// Fails fast when the flow chained to a different screen than the test expects.
		assertEquals(fragment, fragmentOf(intent));
		return open(intent);
	}

	private static void weigh(FragmentActivity a, String tare, String total) {
		type(a, R.id.weight_tare, tare);
		type(a, R.id.weight_total, total);
	}
}
