package com.jalletra.cargomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.alverel.http.HttpRequest;
import com.alverel.http.URLConnectionDispatcher;
import com.alverel.http.util.ImageLoader;
import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.ui.FragmentContainerActivity;
import com.alverel.ui.ViewController;
import com.alverel.ui.ViewControllerAdapter;
import com.alverel.util.SingletonFactory;
import com.jalletra.cargomanager.fragment.CargoManagementDetailEditFragment;
import com.jalletra.common.model.VehicleTypeModel;
import com.jalletra.common.region.RegionModel;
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
	/** The URLs of the requests the app queued during the test. */
	protected static final List<String> queued = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startServer() throws IOException {
		server = CargoServer.start(0);
		System.setProperty("cargo.baseUrl", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Singletons and the default cookie store outlive one test's Application in the sandbox: the next test starts without them. */
	@After
	public void clearSingletons() throws Exception {
		CookieHandler.setDefault(null);
		Field instances = SingletonFactory.class.getDeclaredField("sInstances");
		instances.setAccessible(true);
		((Map<?, ?>) instances.get(null)).clear();
	}

	/** Counts the requests the app queues from here on, for waitForReplies. */
	@Before
	public void countRequests() {
		inFlight.clear();
		queued.clear();
		VolleyDispatcher.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
				inFlight.add(request);
				queued.add(request.getUrl());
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

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A mobile number no earlier test of this run has used. */
	protected static String newMobile() {
		return String.format("138%08d", ++mobiles);
	}

	/** A new owner registered on the server as RegisterFragment does, not logged in. */
	protected static String register() {
		String mobile = newMobile();
		post("/getcode", "mobile", mobile, "op", "1");
		post("/register", "mobile", mobile, "password", "123456", "code", server.lastSmsCode(mobile), "identity", "1");
		return mobile;
	}

	/** Registers a new owner and logs in through UserManager. */
	protected static String login() {
		String mobile = register();
		UserManager.getInstance().login(mobile, "123456");
		waitFor(() -> UserManager.getInstance().isLogin());
		return mobile;
	}

	/** The logged-in owner sends an identity, the reviewer passes it, and the app's user is refreshed. */
	protected static void validate(String mobile) {
		boolean[] sent = {false};
		HttpRequest<String> auth = new HttpRequest<>(server.baseUrl() + "/owner/auth", (r, reply) -> sent[0] = true);
		auth.setMethod(HttpRequest.POST);
		auth.addParam("realname", "张三");
		auth.addParam("idcard", "11010119900307123X");
		auth.addFile("image", image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "id")));
		auth.setParser(raw -> raw);
		URLConnectionDispatcher.getInstance().dispatch(auth);
		waitFor(() -> sent[0]);
		server.reviewOwner(mobile, true, "");
		UserManager.getInstance().getUserInfo();
		waitFor(() -> UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status") == 4);
	}

	/** login() for an owner whose identity the reviewer passed: the server takes cargo only from such owners. */
	protected static String loginValidated() {
		String mobile = login();
		validate(mobile);
		return mobile;
	}

	/** A form POST to the server outside the app (with the app's session cookie), for the setup of a test. */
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

	/** The body of a GET outside the app (with the app's session cookie), by path or whole URL. */
	protected static String read(String url) {
		try {
			return new String(new URL(new URL(server.baseUrl()), url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The logged-in owner publishes a cargo from 莆田秀屿 to 厦门思明 (3 vehicles, 90 t at 50 元/t, or the values changed as key, value pairs), left for review; returns its id. */
	protected static int storeCargo(String sendAddress, String... changes) {
		List<String> params = new ArrayList<>(Arrays.asList("send_city_id", "350300", "send_county_id", "350305", "send_address", sendAddress,
				"send_lng", "119.0", "send_lat", "25.4", "consignor", "王发货", "consignor_mobile", "13900000001",
				"consignor_mobile_bak", "", "take_city_id", "350200", "take_county_id", "350203", "take_address", "湖滨路2号",
				"take_lng", "118.1", "take_lat", "24.5", "consignee", "李收货", "consignee_mobile", "13900000002",
				"consignee_mobile_bak", "", "start_time", LocalDate.now().toString(),
				"end_time", LocalDate.now().plusDays(3).toString(), "type", "1", "weight", "90", "transport_price", "50",
				"vehicle_required", "3", "load_price", "5", "unload_price", "5", "remark", ""));
		for (int i = 0; i < changes.length; i += 2) {
			params.set(params.indexOf(changes[i]) + 1, changes[i + 1]);
		}
		post("/cargo/store", params.toArray(new String[0]));
		List<Integer> pending = server.pendingCargo();
		return pending.get(pending.size() - 1);
	}

	/** storeCargo, passed by the reviewer. */
	protected static int publishCargo() {
		int id = storeCargo("港口路1号");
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

	/** Registers another owner, shares the cargo with them and takes over their session. */
	protected static void shareWithNewOwner(int cargo) {
		String taker = register();
		post("/cargo/share", "id", String.valueOf(cargo), "mobile", taker);
		post("/login", "mobile", taker, "password", "123456");
	}

	/** An intent for the activity with the extras given as key, value pairs. */
	protected static Intent intent(Class<?> activity, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
		}
		return intent;
	}

	/** The launcher activity. */
	protected static FragmentActivity launch() {
		return Robolectric.buildActivity(FragmentContainerActivity.class).setup().get();
	}

	/** Opens the intent's fragment in FragmentContainerActivity. */
	protected static FragmentActivity open(Intent intent) {
		return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
	}

	/** Opens a BaseFragment as the app does: FragmentContainerActivity with key.FragmentClass. */
	protected static FragmentActivity startFragment(Class<?> fragment, Object... extras) {
		return open(intent(FragmentContainerActivity.class, extras).putExtra("key.FragmentClass", fragment));
	}

	/** Opens a view controller as the app does: ContainerActivity with viewControllerClass. */
	protected static FragmentActivity openController(Class<?> controller, Object... extras) {
		Intent intent = intent(ContainerActivity.class, extras).putExtra("viewControllerClass", controller);
		return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
	}

	/** The cargo detail as the lists open it (key.cargo.id), once the label of the view starts with the text. */
	protected static FragmentActivity cargoDetail(int cargo, int id, String text) {
		FragmentActivity a = openController(CargoManagementDetailEditFragment.class, "key.cargo.id", "" + cargo);
		waitFor(() -> label(a, id).startsWith(text));
		waitForReplies();
		return a;
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static Object fragmentOf(Intent intent) {
		return intent.getSerializableExtra("key.FragmentClass");
	}

	/** The views of the type under root that match, depth first. */
	protected static <T extends View> List<T> all(View root, Class<T> type, Predicate<T> match) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && match.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(all(((ViewGroup) root).getChildAt(i), type, match));
		}
		return found;
	}

	/** The first view of the type under root that matches, or null. */
	protected static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
		List<T> found = all(root, type, match);
		return found.isEmpty() ? null : found.get(0);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of a tab label or a multi-line row, read as one line. */
	protected static String label(Activity a, int id) {
		return text(a, id).replace("\n", "");
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static void type(Activity a, int id, String text) {
		type(a.getWindow().getDecorView(), id, text);
	}

	protected static void click(View root, int id) {
		ShadowLooper.idleMainLooper();
		root.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The view of the sheet or dialog fragment shown under the tag, null when none is. */
	protected static View sheet(FragmentManager manager, String tag) {
		ShadowLooper.idleMainLooper();
		Fragment sheet = manager.findFragmentByTag(tag);
		return sheet == null ? null : sheet.getView();
	}

	/** The view of the sheet or dialog shown last, once shown. */
	protected static View sheet() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The view of a pager's page, by position. */
	@SuppressWarnings("unchecked")
	protected static View page(ViewPager pager, int position) {
		try {
			Field f = ViewControllerAdapter.class.getDeclaredField("viewControllers");
			f.setAccessible(true);
			return ((List<ViewController>) f.get(pager.getAdapter())).get(position).getView();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The list of a list page, with its rows laid out. */
	protected static ListView rows(View page) {
		ListView list = (ListView) page.findViewById(R.id.listview);
		shadowOf(list).populateItems();
		return list;
	}

	/** Pulls the page's list down, as a finger does. */
	protected static void pullToRefresh(View page) throws ReflectiveOperationException {
		SwipeRefreshLayout layout = (SwipeRefreshLayout) page.findViewById(R.id.refresh_layout);
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
	}

	/** Picks a date in the picker the view opens. */
	protected static void pickDate(View form, int id, LocalDate date) {
		click(form, id);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the named entries of the grid in the sheet the view opens; returns the grid. */
	protected static GridView pick(View form, int id, int grid, String... names) {
		click(form, id);
		GridView g = (GridView) sheet().findViewById(grid);
		for (String name : names) {
			tapGrid(g, name);
		}
		return g;
	}

	protected static void tapGrid(GridView g, String name) {
		for (int i = 0; i < g.getCount(); i++) {
			Object item = g.getItemAtPosition(i);
			String n = item instanceof RegionModel ? ((RegionModel) item).getName() : ((VehicleTypeModel) item).getName();
			if (n.equals(name)) {
				g.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no " + name);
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

	/** Taps the view, takes a photo with the camera or from the gallery in the sheet it opens; returns the crop then started. */
	protected static Intent photo(FragmentActivity a, FragmentManager sheets, View tap, boolean camera) {
		tap.performClick();
		sheet(sheets, "").findViewById(camera ? R.id.camera_button : R.id.gallery_button).performClick();
		ShadowActivity activity = shadowOf(a);
		Intent pick = activity.getNextStartedActivityForResult().intent;
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = camera ? pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
				: Uri.fromFile(new File(a.getExternalCacheDir(), "gallery"));
		image(new File(picked.getPath()));
		activity.receiveResult(pick, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
		Intent crop = activity.getNextStartedActivityForResult().intent;
		assertEquals(picked, crop.getData());
		return crop;
	}

	/** Ends the crop with its output holding an image, or left empty as a failed crop leaves it. */
	protected static void crop(FragmentActivity a, Intent crop, boolean written) throws IOException {
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (written) {
			image(new File(out.getPath()));
		} else {
			Files.write(new File(out.getPath()).toPath(), new byte[0]);
		}
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
	}
}
