package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.alverel.ui.ViewController;
import com.alverel.ui.ViewControllerAdapter;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.common.model.VehicleTypeModel;
import com.jalletra.common.region.RegionModel;
import com.jalletra.common.user.UserManager;

import static org.robolectric.Shadows.shadowOf;

/** Cargo set-ups shared by the tests of Home, the cargo lists and publishing. */
abstract class CargoTestCase extends AppTestCase {
	static final String START = LocalDate.now().plusDays(1).toString(), END = LocalDate.now().plusDays(5).toString();

	/** A new owner registered on the server as RegisterFragment does, not logged in here. */
	static String register() {
		String mobile = newMobile();
		post("/getcode", "mobile", mobile, "op", "1");
		post("/register", "mobile", mobile, "password", "123456", "code", server.lastSmsCode(mobile), "identity", "1");
		return mobile;
	}

	/** loginValidated(), with the app's user refreshed; the first login of the test. */
	static String validatedLogin() {
		String mobile = loginValidated();
		UserManager.getInstance().getUserInfo();
		waitFor(() -> UserManager.getInstance().getCurrentUser().getJsonModel().getInt("status") == 4);
		return mobile;
	}

	/** Publishes a cargo of the logged-in owner (Putian Xiuyu to Fuzhou Gulou); returns its id. */
	static int storeCargo(String sendAddress) {
		int before = server.pendingCargo().size();
		post("/cargo/store", "send_city_id", "350300", "send_county_id", "350305", "send_address", sendAddress,
				"send_lng", "119.09", "send_lat", "25.31", "consignor", "李四", "consignor_mobile", "13900000001",
				"consignor_mobile_bak", "", "take_city_id", "350100", "take_county_id", "350102", "take_address",
				"五一路1号", "take_lng", "119.29", "take_lat", "26.08", "consignee", "王五", "consignee_mobile",
				"13900000002", "consignee_mobile_bak", "", "start_time", START, "end_time", END, "type", "1",
				"weight", "30", "transport_price", "100", "vehicle_required", "2", "load_price", "5",
				"unload_price", "6", "remark", "");
		List<Integer> pending = server.pendingCargo();
		assertEquals(before + 1, pending.size());
		return pending.get(pending.size() - 1);
	}

	/** The view of a pager's page, by position. */
	@SuppressWarnings("unchecked")
	static View page(ViewPager pager, int position) {
		try {
			Field f = ViewControllerAdapter.class.getDeclaredField("viewControllers");
			f.setAccessible(true);
			return ((List<ViewController>) f.get(pager.getAdapter())).get(position).getView();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The list of a list page, with its rows laid out. */
	static ListView rows(View page) {
		ListView list = (ListView) page.findViewById(com.jalletra.cargomanager.R.id.listview);
		shadowOf(list).populateItems();
		return list;
	}

	/** The view of the sheet or dialog shown last, once shown. */
	static View sheet() {
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		return d.getWindow().getDecorView();
	}

	/** The body of a request to the server with the test's session, params in the query string. */
	static String fetch(String path, String... params) {
		StringBuilder query = new StringBuilder("?");
		for (int i = 0; i < params.length; i += 2) {
			query.append(params[i]).append('=').append(params[i + 1]).append('&');
		}
		try {
			return new String(new URL(server.baseUrl() + path + query).openStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(View form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** Picks a date in the picker the view opens. */
	static void pickDate(View form, int id, LocalDate date) {
		click(form, id);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the named entries of the grid in the sheet the view opens; returns the grid. */
	static GridView pick(View form, int id, int grid, String... names) {
		click(form, id);
		GridView g = (GridView) sheet().findViewById(grid);
		for (String name : names) {
			tapGrid(g, name);
		}
		return g;
	}

	static void tapGrid(GridView g, String name) {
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

	static void click(View root, int id) {
		ShadowLooper.idleMainLooper();
		root.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}
}
