package com.jalletra.cargomanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.alverel.http.util.ImageLoader;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.util.SingletonFactory;
import com.jalletra.common.ui.ContainerActivity;
import com.jalletra.common.user.UserManager;
import com.android.volley.RequestQueue;

import cargoapi.CargoServer;

/**
 * Runs the app under Robolectric against the replacement server, which one test class shares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static CargoServer server;
	private static int mobiles;
	private static final Set<Object> inFlight = Collections.synchronizedSet(new HashSet<>());

	@BeforeClass
	public static void startServer() throws IOException {
		server = CargoServer.start(0);
		System.setProperty("cargo.baseUrl", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Singletons outlive one test's Application in the sandbox: the next test starts without them. */
	@After
	public void clearSingletons() throws Exception {
		Field instances = SingletonFactory.class.getDeclaredField("sInstances");
		instances.setAccessible(true);
		((Map<?, ?>) instances.get(null)).clear();
	}

	/** Counts the requests the app queues from here on, for waitForReplies. */
	@Before
	public void countRequests() {
		inFlight.clear();
		VolleyDispatcher.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
				inFlight.add(request);
			} else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
				inFlight.remove(request);
			}
		});
	}

	/** Runs the main looper until each request the app queued during the test has had its reply handled. */
	protected static void waitForReplies() {
		waitFor(inFlight::isEmpty);
	}

	/** ImageLoader keeps a Volley loader on the cleared dispatcher's queue in a static: the next test builds its own. */
	@After
	public void clearImageLoader() throws Exception {
		Field loader = ImageLoader.class.getDeclaredField("sLoader");
		loader.setAccessible(true);
		loader.set(null, null);
	}

	/** Runs the main looper, where replies arrive, until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A mobile number no earlier test of this run has used. */
	protected static String newMobile() {
		return String.format("138%08d", ++mobiles);
	}

	/** Registers a new owner on the server as RegisterFragment does, and logs in through UserManager. */
	protected static String login() {
		String mobile = newMobile();
		post("/getcode", "mobile", mobile, "op", "1");
		post("/register", "mobile", mobile, "password", "123456", "code", server.lastSmsCode(mobile), "identity", "1");
		UserManager.getInstance().login(mobile, "123456");
		waitFor(() -> UserManager.getInstance().isLogin());
		return mobile;
	}

	/** A form POST to the server outside the app, for the setup of a test. */
	protected static void post(String path, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			c.getInputStream().readAllBytes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens a BaseFragment as the app does: FragmentContainerActivity with key.FragmentClass. */
	protected static FragmentActivity startFragment(Class<?> fragment, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class);
		intent.putExtra("key.FragmentClass", fragment);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
	}

	/** Opens a view controller as the app does: ContainerActivity with viewControllerClass. */
	protected static FragmentActivity openController(Class<?> controller, Bundle extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
		intent.putExtra("viewControllerClass", controller);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** login() for an owner whose identity the reviewer passed: the server takes cargo only from such owners. */
	protected static String loginValidated() {
		String mobile = login();
		try {
			String b = "----t11", body = "";
			for (String[] f : new String[][] {{"realname", "张三"}, {"idcard", "35030219900101123X"}}) {
				body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
			}
			body += "--" + b + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"id.jpg\"\r\n\r\njpg\r\n--" + b + "--\r\n";
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/owner/auth").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			c.getInputStream().readAllBytes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		server.reviewOwner(mobile, true, "");
		return mobile;
	}

	/** The logged-in owner publishes a cargo from 莆田 to 厦门 (3 vehicles, 50 元/t) and the reviewer passes it; returns its id. */
	protected static int publishCargo() {
		post("/cargo/store", "send_city_id", "350300", "send_county_id", "350305", "send_address", "港口路1号",
				"send_lng", "119.0", "send_lat", "25.4", "consignor", "王发货", "consignor_mobile", "13900000001",
				"consignor_mobile_bak", "", "take_city_id", "350200", "take_county_id", "350203", "take_address", "湖滨路2号",
				"take_lng", "118.1", "take_lat", "24.5", "consignee", "李收货", "consignee_mobile", "13900000002",
				"consignee_mobile_bak", "", "start_time", LocalDate.now().toString(),
				"end_time", LocalDate.now().plusDays(3).toString(), "type", "1", "weight", "90", "transport_price", "50",
				"vehicle_required", "3", "load_price", "5", "unload_price", "5", "remark", "");
		List<Integer> pending = server.pendingCargo();
		int id = pending.get(pending.size() - 1);
		server.reviewCargo(id, true);
		return id;
	}

	/**
	 * A new driver (backup mobile as given) applies for the cargo and the owner moves the order on to the
	 * /order/manage tab: 1 待装载 (applied), 2 运输中 (loaded 10/40 t), 3 已达到, 4 已卸货 (unloaded 10/40 t).
	 */
	protected static int order(int cargoId, int tab, String mobileBak) {
		int id = server.driverApply(server.addDriver("赵师傅", newMobile(), mobileBak, "闽B12345", "厢式货车", "9.6", "2.5",
				"30"), cargoId, "30");
		String[] steps = {"consent", "load", "arrive", "unload"};
		for (int i = 0; i < (tab == 1 ? 0 : tab); i++) {
			post("/order/" + id + "/" + steps[i], "tare", "10", "total_weight", "40");
		}
		return id;
	}

	/** The first view of the type under root that matches, or null. */
	protected static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
		if (type.isInstance(root) && match.test(type.cast(root))) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view of the sheet or dialog fragment shown under the tag, null when none is. */
	protected static View sheet(FragmentManager manager, String tag) {
		ShadowLooper.idleMainLooper();
		Fragment sheet = manager.findFragmentByTag(tag);
		return sheet == null ? null : sheet.getView();
	}

	/** Writes a small JPEG, as a camera, gallery or crop would, and returns the file. */
	protected static File image(File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}
}
