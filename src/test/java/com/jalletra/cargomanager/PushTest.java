/*
 * Tests how the app handles push broadcasts. push() builds the extra JSON and sends the broadcast
 * on the main looper, and posted() returns the one pending notification's intent and then clears
 * the notification manager, so each check sees only what the latest push produced. The tests cover
 * the screen each action opens, the pushes that post nothing, notifications that keep their own
 * cargo, the load-error notice, and open screens that reload when a push arrives. The detail
 * screen also handles pushes for its own cargo without a notification and records its page for
 * analytics.
 */
package com.jalletra.cargomanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cn.jpush.android.api.JPushInterface;

import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.dialog.CargoLoadErrorDialog;
import com.jalletra.cargomanager.fragment.CargoManagementDetailEditFragment;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.cargomanager.fragment.ValidationFragment;
import com.jalletra.common.ui.ContainerActivity;
import com.umeng.analytics.MobclickAgent;

/** J3 push messages, J52 the load-error notice, and the analytics of a @Statistics page. */
public class PushTest extends AppTestCase {

	/** Sends the broadcast the push service sends for a custom message or an opened notification. */
	private static void push(String jpushAction, String action, String content, String tid) {
		// For example, push("order_store", "新的司机报名", "7") sends
		// {"action":"order_store","content":"新的司机报名","tid":"7"} as the extra.
		StringBuilder extra = new StringBuilder("{\"action\":\"" + action + "\",\"content\":\"" + content + "\"");
		// A null tid leaves the tid key out of the JSON altogether, which is the incomplete case
		// tested below.
		extra.append(tid == null ? "}" : ",\"tid\":\"" + tid + "\"}");
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(jpushAction);
		intent.addCategory(app.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, "货单消息");
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString());
		app.sendBroadcast(intent);
		// Lets the receiver run, so any notification it posts is there before the caller checks.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The custom-message form of push. Only the opened-notification test sends the other action.
	 */
	private static void push(String action, String content, String tid) {
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, action, content, tid);
	}

	/** The intent of the notification posted since the last call, null when none was; clears them. */
	private static Intent posted() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// A single push posts at most one notification, and the manager is cleared below, so more
		// than one here means a push posted twice.
		assertTrue(all.size() <= 1);
		Intent intent = all.isEmpty() ? null : shadowOf(all.get(0).contentIntent).getSavedIntent();
		// Clearing means the next call sees only notifications posted after this one.
		nm.cancelAll();
		return intent;
	}

	/** How many TextViews of the screen show 厦门, the destination of each cargo. */
	private static int cargoRows(View screen) {
		// The count goes up by one or more with each cargo a list shows, so a higher count means
		// the list was reloaded with the new cargo.
		return all(screen, TextView.class, t -> t.getText().toString().contains("厦门")).size();
	}

	@Test
	public void pushWithoutHandlerPostsNotificationOpeningTheActionsTarget() {
		push("cargo_check_pass", "您的货单已通过审核", "7");
		Intent home = posted();
		assertEquals(FragmentContainerActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(HomeFragment.class, fragmentOf(home));
		assertEquals("1", home.getStringExtra("selection"));
		// For this action the id extra carries the message content, not the tid.
		assertEquals("您的货单已通过审核", home.getStringExtra("id"));

		push("ownerauth_fail", "认证未通过", "7");
		assertEquals(ValidationFragment.class, fragmentOf(posted()));

		push("order_store", "新的司机报名", "7");
		Intent detail = posted();
		assertEquals(ContainerActivity.class.getName(), detail.getComponent().getClassName());
		// The tid becomes the key.cargo.id extra of the detail screen.
		assertEquals(CargoManagementDetailEditFragment.class, detail.getSerializableExtra("viewControllerClass"));
		assertEquals("7", detail.getStringExtra("key.cargo.id"));
	}

	@Test
	public void openedUnknownOrIncompletePushPostsNothing() {
		// The same order_store push that posts a notification as a custom message posts nothing
		// when it arrives as an opened notification.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "order_store", "新的司机报名", "7");
		assertNull(posted());
		push("driver_arrive", "未知消息", "7");
		assertNull(posted());
		push("order_store", "新的司机报名", null);
		assertNull(posted());
		Context app = RuntimeEnvironment.getApplication();
		// A message without EXTRA_EXTRA also posts nothing.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "货单消息"));
		ShadowLooper.idleMainLooper();
		assertNull(posted());
	}

	@Test
	public void eachOfTwoNotificationsOpensItsOwnCargo() throws Exception {
		push("order_store", "新的司机报名", "7");
		Thread.sleep(5);
		push("order_store", "新的司机报名", "8");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Set<String> opened = new HashSet<>();
		// Sending each notification's pending intent and reading the activity it starts checks
		// that the second notification did not take over the first one's cargo. The result must be
		// exactly {7, 8}.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			n.contentIntent.send();
			opened.add(nextStarted().getStringExtra("key.cargo.id"));
		}
		assertEquals(new HashSet<>(Arrays.asList("7", "8")), opened);
	}

	@Test
	public void loadErrorNotificationOpensNoticeWhoseOkayOpensTheCargo() {
		// The content here is the cargo number shown in the notice. The tid is "12".
		push("order_load_error", "2030010100012", "12");
		Intent notice = posted();
		assertEquals(CargoLoadErrorDialog.class, fragmentOf(notice));
		Activity activity = open(notice);
		assertEquals("您的货单(2030010100012)发货重量，已被司机驳回，请重新填写！", text(activity, R.id.content_text_view));
		View okay = activity.findViewById(R.id.okay_button);
		assertEquals(View.VISIBLE, okay.getVisibility());
		okay.performClick();
		Intent cargo = nextStarted();
		assertEquals(CargoManagementDetailEditFragment.class, cargo.getSerializableExtra("viewControllerClass"));
		// The okay button opens the cargo from the content number, not from the tid.
		assertEquals("2030010100012", cargo.getStringExtra("key.cargo.id"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cargoContainerReloadsOnAnyPushAndLeavesTheNotification() {
		// The server accepts cargo only from validated owners.
		loginValidated();
		int first = publishCargo();
		push("cargo_check_pass", "您的货单已通过审核", "" + first);
		Activity home = open(posted());
		waitForReplies();
		View screen = home.getWindow().getDecorView();
		int rows = cargoRows(screen);
		assertTrue(rows > 0);

		publishCargo();
		push("cargo_check_fail", "您的货单未通过审核", "" + first);
		// A second cargo plus a push with a different action must make the open home list reload
		// and grow.
		waitFor(() -> cargoRows(screen) > rows);
		// The home container reloads but still lets the notification be posted.
		assertEquals(HomeFragment.class, fragmentOf(posted()));
	}

	@Test
	public void cargoDetailConsumesItsCargoPushReloadsAndRecordsItsPage() {
		loginValidated();
		int cargo = publishCargo();
		ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, intent(
				ContainerActivity.class, "viewControllerClass", CargoManagementDetailEditFragment.class, "key.cargo.id", "" + cargo)).setup();
		TextView waiting = controller.get().findViewById(R.id.status_one_button);
		// The (?s) flag lets \s* match the line break between the label and its count.
		waitFor(() -> waiting.getText().toString().matches("(?s)待装载\\s*0"));
		assertEquals("货源详情", MobclickAgent.startedPages.get(MobclickAgent.startedPages.size() - 1));

		// Tab 1 means the driver has applied and no later order step is posted, so the waiting
		// count should become 1.
		order(cargo, 1, "");
		push("order_store", "新的司机报名", "" + cargo);
		// A push about the cargo this screen shows is handled by the screen, so no notification is
		// posted.
		assertNull(posted());
		waitFor(() -> waiting.getText().toString().matches("(?s)待装载\\s*1"));

		// A cargo id 1000 higher than the one shown is not this screen's cargo, so its push still
		// notifies.
		push("order_store", "新的司机报名", "" + (cargo + 1000));
		assertNotNull(posted());

		// Tearing down the activity records the end of the page.
		controller.pause().stop().destroy();
		assertEquals("货源详情", MobclickAgent.endedPages.get(MobclickAgent.endedPages.size() - 1));
	}
}
