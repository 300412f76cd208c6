/*
 * Tests the publish form on page 2 of the home pager. It covers the validation gate, each field
 * check in the order the submit reports them, the region and cargo-type pickers, and the
 * saved-address sheet that fills both ends. It also checks what success and failure do to the
 * form. storeCargo puts cargo on the test server for the sheet to list, and pendingCargo counts
 * cargo that publishing adds. The success path ends on the all-cargo list, reached through helpers
 * in HomeFragmentTest and CargoListsTest.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alverel.location.LocationManager;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.common.region.RegionModel;

/** J27 publishing from the Home tab, with J29 the region and J30 the cargo-type pickers, and J28b. */
public class PublishProductFragmentTest extends AppTestCase {
	static View form(FragmentActivity home) {
		return page((ViewPager) home.findViewById(R.id.viewpager), 2);
	}

	/** Opens the saved addresses, the sheet made before the /cargo/template reply is handled, as on a device. */
	static View addresses(FragmentActivity home, View f) {
		f.findViewById(R.id.commont_address).performClick();
		// Running the first fragment's pending child transactions makes the sheet exist before it
		// is read.
		home.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().executePendingTransactions();
		return sheet();
	}

	@Test
	public void validationGate() {
		login();
		click(form(HomeFragmentTest.home()), R.id.submit_button);
		assertEquals("个人信息未认证，需要验证", ShadowToast.getTextOfLatestToast());
		assertEquals(ValidationFragment.class, fragmentOf(nextStarted()));
	}

	@Test
	public void everyCheckInOrderThenPublishAndJumpToAllCargo() {
		loginValidated();
		FragmentActivity home = HomeFragmentTest.home();
		View f = form(home);
		LocalDate start = LocalDate.now().plusDays(1);
		// steps and toasts are parallel, 19 each: submit i must show toast i, and step i then
		// fixes that field. So each check is reached only when all checks before it pass.
		Runnable[] steps = {
				() -> pickDate(f, R.id.linear_start_time, start),
				() -> {
					// After the province and city are picked, the county grid lists 城厢 first, and
					// 秀屿 is then tapped.
					GridView towns = pick(f, R.id.send_province_city_county, R.id.regions_grid_view, "福建", "莆田");
					assertEquals("城厢", ((RegionModel) towns.getItemAtPosition(0)).getName());
					tapGrid(towns, "秀屿");
				},
				() -> type(f, R.id.send_address, "秀屿港1号"),
				() -> type(f, R.id.send_consignor, "李四"),
				() -> type(f, R.id.send_consignor_mobile, "1390000"),
				() -> type(f, R.id.send_consignor_mobile, "13900000001"),
				() -> pick(f, R.id.take_province_city_county, R.id.regions_grid_view, "福建", "福州", "鼓楼"),
				() -> type(f, R.id.take_address, "五一路1号"),
				() -> type(f, R.id.take_consignee, "王五"),
				() -> type(f, R.id.take_consignee_mobile, "12900000002"),
				() -> type(f, R.id.take_consignee_mobile, "13900000002"),
				() -> pickDate(f, R.id.end_time, start.plusDays(2)),
				() -> pickDate(f, R.id.end_time, start.plusDays(3)),
				() -> pick(f, R.id.cargo_name, R.id.vehicle_types_grid_vew, "钢铁"),
				() -> type(f, R.id.cargo_weight, "30.5"),
				() -> type(f, R.id.transport_price, "100"),
				() -> type(f, R.id.vehicle_required, "2"),
				() -> type(f, R.id.load_price, "5"),
				() -> type(f, R.id.unload_price, "6")};
		// Some fields first get a value the next check refuses: a seven-digit send mobile, a take
		// mobile starting with 12, and an end date two days after the start. Each is followed by a
		// valid value.
		String[] toasts = {"请选择装车日期", "请选择发货地", "请输入详细发货地址", "请填写发货联系人姓名", "请输入发货人手机号码",
				"发货人手机号码无效", "请选择收货地", "请输入详细收货地址", "请填写收货联系人姓名", "请输入收货人手机号码", "收货人手机号码无效",
				"请选择装车有效期", "有效日期必须大于装车日期", "请选择货物类型", "请输入总重量", "请输入运费", "请输入所需车辆", "请输入装车费",
				"请输入卸车费"};
		for (int i = 0; i < steps.length; i++) {
			click(f, R.id.submit_button);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			steps[i].run();
		}
		// The start-date label joins year, month and day with dashes, without zero padding.
		assertEquals(start.getYear() + "-" + start.getMonthValue() + "-" + start.getDayOfMonth(), text(f, R.id.start_time));
		assertEquals("福建莆田秀屿", text(f, R.id.send_province_city_county));
		assertEquals("钢铁", text(f, R.id.cargo_name));
		// The expected distance comes from LocationManager.distance on fixed coordinates, so it
		// matches the app's own computation exactly.
		assertEquals("大约： " + LocationManager.distance(119.092607, 25.316141, 119.29929, 26.082284) + "公里",
				text(f, R.id.location_long));

		int before = server.pendingCargo().size();
		f.findViewById(R.id.submit_button).performClick();
		// The button stays disabled while the request is in flight and is enabled again after the
		// reply.
		assertFalse(f.findViewById(R.id.submit_button).isEnabled());
		waitFor(() -> server.pendingCargo().size() == before + 1 && f.findViewById(R.id.submit_button).isEnabled());
		View sheet = sheet();
		assertEquals("您的货物信息已提交，平台管理员审核通过后将会出现在司机端的货物大厅里，供更多司机报名抢单", text(sheet, R.id.state_content));
		// After success the form is emptied.
		assertEquals("", text(f, R.id.send_address));
		// The dates and the type are emptied too: a new submit asks for them again.
		assertEquals("", text(f, R.id.cargo_name));
		click(f, R.id.submit_button);
		assertEquals("请选择装车日期", ShadowToast.getTextOfLatestToast());
		// The new cargo is the one added past the earlier count. Its stored JSON must hold the
		// picked region ids, type 2, the weight, the start date and the take mobile.
		int id = server.pendingCargo().get(before);
		String stored = read("/cargo/edit?id=" + id);
		for (String field : new String[] {"\"send_county_id\":350305", "\"take_city_id\":350100", "\"type\":2",
				"\"weight\":30.5", "\"start_time\":\"" + start + "\"", "\"consignee_mobile\":\"13900000002\""}) {
			assertTrue(stored, stored.contains(field));
		}

		click(sheet, R.id.okay_button);
		// OK returns to home tab 0 with the cargo pager on the all-cargo page (1).
		assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(1, HomeFragmentTest.cargoPager(home).getCurrentItem());
		// Three seconds of main-looper time pass before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ListView all = CargoListsTest.loaded(page(HomeFragmentTest.cargoPager(home), 1), 1);
		assertTrue(CargoListsTest.rowText(all, 0, R.id.send_province_city_county).contains("秀屿港1号"));
	}

	@Test
	public void failedPublishShowsTheFailureSheet() {
		loginValidated();
		storeCargo("秀屿港2号");
		FragmentActivity home = HomeFragmentTest.home();
		View f = form(home);
		// J28b: the saved address fills both ends; closing with nothing picked changes nothing
		click(addresses(home, f), R.id.submit_button);
		assertEquals("", text(f, R.id.send_address));
		View sheet = addresses(home, f);
		// One saved address is listed. Checking it and submitting fills the send and take ends and
		// the distance label.
		ListView addresses = CargoListsTest.loaded(sheet, 1);
		((CheckBox) addresses.getChildAt(0).findViewById(R.id.selection_checkbox)).setChecked(true);
		click(sheet, R.id.submit_button);
		assertEquals("秀屿港2号", text(f, R.id.send_address));
		assertEquals("李收货", text(f, R.id.take_consignee));
		assertEquals("福建厦门思明", text(f, R.id.take_province_city_county));
		assertTrue(text(f, R.id.location_long).startsWith("大约： "));

		LocalDate start = LocalDate.now();
		pickDate(f, R.id.linear_start_time, start);
		pickDate(f, R.id.end_time, start.plusDays(3));
		pick(f, R.id.cargo_name, R.id.vehicle_types_grid_vew, "其他类型");
		for (int id : new int[] {R.id.cargo_weight, R.id.transport_price, R.id.load_price, R.id.unload_price}) {
			type(f, id, "1");
		}
		// the server wants at least one vehicle
		type(f, R.id.vehicle_required, "0");
		int before = server.pendingCargo().size();
		click(f, R.id.submit_button);
		// Failure shows the sheet with its failure text. No cargo is added, and the form keeps its
		// values.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& "您发布的货物信息提交失败".equals(text(sheet(), R.id.state_content)));
		assertEquals(before, server.pendingCargo().size());
		assertEquals("秀屿港2号", text(f, R.id.send_address));
	}

	@Test
	public void savedAddressesKeepTheLastCheckedRow() {
		loginValidated();
		storeCargo("a");
		// a cargo whose send city the server keeps as 北京, a region without a parent
		storeCargo("b", "send_city_id", "110000", "send_county_id", "0");
		FragmentActivity home = HomeFragmentTest.home();
		View f = form(home);
		View sheet = addresses(home, f);
		ListView addresses = CargoListsTest.loaded(sheet, 2);
		// The cargo stored second is listed first.
		assertEquals("北京", CargoListsTest.rowText(addresses, 0, R.id.send_province_city_county));
		((CheckBox) addresses.getChildAt(0).findViewById(R.id.selection_checkbox)).setChecked(true);
		((CheckBox) addresses.getChildAt(1).findViewById(R.id.selection_checkbox)).setChecked(true);
		rows(sheet);
		click(sheet, R.id.submit_button);
		// Both rows are checked, and the address of row 1, checked last, is the one applied.
		assertEquals("a", text(f, R.id.send_address));
	}
}
