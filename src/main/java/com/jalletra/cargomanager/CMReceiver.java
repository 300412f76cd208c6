/*
 * Turns JPush broadcasts into app events and local notifications. For a custom message or an
 * opened notification, openNotification parses the push's extra JSON, looks its "action" up in
 * productActions, and passes the matching PushEvent and a model of the JSON to PushManager. It
 * goes further only when PushManager.process returns false and the push is a custom message rather
 * than an opened notification. In that case it picks a screen from targets, builds an intent for
 * the right host activity, and posts it through showNotification. The two static tables are filled
 * once when the class loads, and every receiver instance reads them.
 */
package com.jalletra.cargomanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alverel.core.ContextProvider;
import com.alverel.json.JSONModel;
import com.alverel.json.JSONModelMapper;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.ViewController;
import com.jalletra.cargomanager.dialog.CargoLoadErrorDialog;
import com.jalletra.cargomanager.fragment.CargoManagementDetailEditFragment;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.cargomanager.fragment.ValidationFragment;
import com.jalletra.common.manager.PushEvent;
import com.jalletra.common.manager.PushManager;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.ui.DialogActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class CMReceiver extends BroadcastReceiver {
	/**
	 * Baseline for notification ids: showNotification subtracts it from the current time, so an id
	 * is the number of milliseconds since this receiver instance was created.
	 */
	long start = System.currentTimeMillis();

	/**
	 * Push "action" strings mapped to the event given to PushManager; openNotification ignores any
	 * action that is not a key here.
	 */
	static HashMap<String, PushEvent> productActions = new HashMap<String, PushEvent>();
	/**
	 * Screen to open for each action. Actions with no entry fall back to
	 * CargoManagementDetailEditFragment, and the two error actions are sent to
	 * CargoLoadErrorDialog instead.
	 */
	static HashMap<String, Class> targets = new HashMap<String, Class>();

	static {
		productActions.put("cargo_check_pass", PushEvent.CargoCheckPass);
		productActions.put("order_load_error", PushEvent.CargoUpdate);
		productActions.put("order_unload_error", PushEvent.CargoUpdate);
		productActions.put("cargo_check_fail", PushEvent.CargoUpdate);
		productActions.put("order_store", PushEvent.CargoUpdate);
		productActions.put("driver_close_order", PushEvent.CargoUpdate);

		productActions.put("order_load_consent", PushEvent.CargoUpdate);
		productActions.put("order_unload_consent", PushEvent.CargoUpdate);

		productActions.put("share_cargo", PushEvent.CargoUpdate);

		productActions.put("cargo_complete", PushEvent.CargoUpdate);
		productActions.put("cargo_unload_complete", PushEvent.CargoUpdate); // 卸货

		// All four verification results, whether pass or fail, raise the same OnValidationChange
		// event.
		productActions.put("ownerauth_pass", PushEvent.OnValidationChange);
		productActions.put("ownerauth_fail", PushEvent.OnValidationChange);
		productActions.put("company_pass", PushEvent.OnValidationChange);
		productActions.put("company_fail", PushEvent.OnValidationChange);

		targets.put("cargo_check_pass", HomeFragment.class);
		targets.put("cargo_check_fail", HomeFragment.class);
		targets.put("ownerauth_pass", ValidationFragment.class);
		targets.put("ownerauth_fail", ValidationFragment.class);
		targets.put("company_pass", ValidationFragment.class);
		targets.put("company_fail", ValidationFragment.class);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.e("xx", "onReceive" + intent.getAction());

		// Registration and notification-received broadcasts do nothing. Only custom messages and
		// opened notifications reach openNotification, and the open flag tells them apart.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {

			// open is false here, so an event PushManager does not handle ends in a local
			// notification.
			openNotification(context, bundle, false);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			// open is true here: PushManager still gets the event, but no new notification is
			// posted.
			openNotification(context, bundle, true);
		}
	}

	private void openNotification(Context context, Bundle bundle, boolean open) {
		Log.e("xx", bundle + "");
		for (Iterator it = bundle.keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			Log.e("xx", ":" + k);
		}

		// A missing extra becomes "{}". That parses, but getString("action") then throws
		// JSONException, which is caught below, so the push is dropped.
		String props = bundle.getString(JPushInterface.EXTRA_EXTRA, "{}");
		try {
			JSONObject jobj = new JSONObject(props);

			// action, content and tid are all required. If any of them is missing, getString
			// throws and nothing after this point runs.
			String action = jobj.getString("action");
			String content = jobj.getString("content");
			String tid = jobj.getString("tid");

			PushEvent event = productActions.get(action);

			if (event != null) {
				for (Iterator it = bundle.keySet().iterator(); it.hasNext();) {
					String k = (String) it.next();
					Log.e("xx", "k:" + k + "val:" + bundle.get(k));
				}
				// The whole extra JSON, not just the three fields read above, goes into the model
				// that PushManager receives.
				JSONModel pm = new JSONModel();
				JSONModelMapper.mapObject(jobj, pm);

				String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				// A true result from process means PushManager consumed the event, and no
				// notification is built.
				if (!PushManager.getInstance().process(event, pm) && !open) {
					Class target = targets.get(action);
					boolean isDialog = false;
					// These two actions have no entry in targets, so they are redirected here and
					// flagged to use the dialog host.
					if (action.equals("order_load_error")) {// 装货失败
						target = CargoLoadErrorDialog.class;
						isDialog = true;
					} else if (action.equals("order_unload_error")) {
						target = CargoLoadErrorDialog.class;
						isDialog = true;
					}

					if (target == null) {
						target = CargoManagementDetailEditFragment.class;
					}

					Intent intent;
					// ViewController subclasses run in DialogActivity or ContainerActivity under
					// "viewControllerClass". Any other class is passed to
					// FragmentContainerActivity under "key.FragmentClass".
					if (ViewController.class.isAssignableFrom(target)) {
						if (isDialog) {
							intent = new Intent(ContextProvider.getContext(),
									DialogActivity.class);
						} else {
							intent = new Intent(ContextProvider.getContext(),
									ContainerActivity.class);
						}
						intent.putExtra("viewControllerClass", target);
					} else {
						intent = new Intent(ContextProvider.getContext(),
								FragmentContainerActivity.class);
						intent.putExtra("key.FragmentClass",
								target);
					}

					// "content" goes to every target as "id", and "isLoad" tells CargoLoadErrorDialog
					// a load error from an unload error. "tid" is added only for the detail edit
					// screen, and HomeFragment also gets selection "1".
					intent.putExtra("id", content);
					// Every action except order_unload_error puts true here, including actions
					// that are not errors.
					intent.putExtra(CargoLoadErrorDialog.KEY_IS_LOAD, !action.equals("order_unload_error"));
					if (target == CargoManagementDetailEditFragment.class) {
						intent.putExtra(
								"key.cargo.id",
								tid);
					}

					if (target == HomeFragment.class) {
						intent.putExtra("selection", "1");// 货源
					}

					// EXTRA_MESSAGE is used as both the title and the text of the notification.
					showNotification(msg, intent);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void showNotification(String text, Intent intent) {
		// NEW_TASK belongs on the intent. CANCEL_CURRENT is the flag its bit stood for here, and
		// API 31+ requires IMMUTABLE.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id is the request code too, so each notification keeps its own intent.
		int id = (int) (System.currentTimeMillis() - start);
		// The PendingIntent targets the intent built in openNotification, so tapping the
		// notification opens the chosen host activity.
		PendingIntent pIntent = PendingIntent.getActivity(
				ContextProvider.getContext(), id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The launcher icon is decoded again for every notification and used as the large icon.
		Bitmap icon = BitmapFactory.decodeResource(ContextProvider
				.getContext().getResources(), R.drawable.ic_launcher);

		// DEFAULT_ALL sets every default flag (sound, vibration, lights).
		Notification n = new NotificationCompat.Builder(
				ContextProvider.getContext()).setAutoCancel(true)
				.setContentTitle(text)
				.setContentText(text)
				.setDefaults(Notification.DEFAULT_ALL)
				.setLargeIcon(icon)
				.setContentIntent(pIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.build();

		NotificationManager mNotificationManager = (NotificationManager) ContextProvider
				.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// If two pushes arrive in the same millisecond they get the same id, and the second
		// notification replaces the first.
		mNotificationManager.notify(id, n);
	}
}
