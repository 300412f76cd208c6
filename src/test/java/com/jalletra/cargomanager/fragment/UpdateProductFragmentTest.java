/*
 * Covers the cargo publish and edit screen together with the my-cargo list that shows its results.
 * New cargo starts from the empty cargo page's button with no model JSON; edits start from a
 * rejected row or from an intent carrying the cargo's JSON under KEY_MODEL_JSON. Each test drives
 * the form by typing and picking, then checks the toast, whether the screen finished, and the
 * record read back from the server. The delete and edit tests put cargo into the rejected state
 * with server.reviewCargo before they open any list.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.ui.FragmentContainerActivity;
import com.android.volley.RequestQueue;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.common.region.RegionModel;

/** J28 the standalone publish and edit screen, J23 my cargo, J24 resubmit, J25 delete, J29 back and whole region. */
public class UpdateProductFragmentTest extends AppTestCase {
	@Test
	public void publishNewCargoThenMyCargoLists() {
		loginValidated();
		View empty = CargoListsTest.cargoPage(0);
		// The submit button only becomes visible once the empty page has loaded, so it cannot be
		// clicked sooner.
		waitFor(() -> empty.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);
		empty.findViewById(R.id.submit_button).performClick();
		Intent intent = nextStarted();
		// A missing model JSON is what opens the form in publish mode rather than edit mode.
		assertNull(intent.getStringExtra(UpdateProductFragment.KEY_MODEL_JSON));
		FragmentActivity a = open(intent);
		View f = a.getWindow().getDecorView();
		LocalDate start = LocalDate.now();
		pickDate(f, R.id.linear_start_time, start);
		pickDate(f, R.id.end_time, start.plusDays(3));
		// J29: back one level at a time, then the whole-region entry ends the pick at a city
		GridView regions = pick(f, R.id.send_province_city_county, R.id.regions_grid_view, "福建", "莆田");
		// The back button is a view tagged return_button inside the region sheet, not a separate
		// id.
		View back = sheet().findViewWithTag("return_button");
		// At city level the first entry is 全境; one back shows Fujian's cities again and a second
		// shows the province list, where back is hidden.
		assertEquals("全境", ((RegionModel) regions.getItemAtPosition(0)).getName());
		back.performClick();
		assertEquals("福州", ((RegionModel) regions.getItemAtPosition(0)).getName());
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals("北京", ((RegionModel) regions.getItemAtPosition(0)).getName());
		assertEquals(View.INVISIBLE, back.getVisibility());
		tapGrid(regions, "福建");
		tapGrid(regions, "莆田");
		tapGrid(regions, "全境");
		// Picking 全境 ends the choice at the city, and the field reads province, city and 全境
		// joined.
		assertEquals("福建莆田全境", text(f, R.id.send_province_city_county));
		pick(f, R.id.take_province_city_county, R.id.regions_grid_view, "广东", "深圳", "南山");
		type(f, R.id.send_address, "港口路");
		type(f, R.id.send_consignor, "李四");
		type(f, R.id.send_consignor_mobile, "13900000001");
		type(f, R.id.take_address, "科技园");
		type(f, R.id.take_consignee, "王五");
		type(f, R.id.take_consignee_mobile, "13900000002");
		pick(f, R.id.cargo_name, R.id.vehicle_types_grid_vew, "食品");
		// The same value 3 fills all five numeric fields.
		for (int id : new int[] {R.id.cargo_weight, R.id.transport_price, R.id.vehicle_required, R.id.load_price,
				R.id.unload_price}) {
			type(f, id, "3");
		}
		click(f, R.id.submit_button);
		waitForToast("发布成功，等待审核");
		assertTrue(a.isFinishing());
		// The newest pending cargo is the last entry in the server's list, which is the one just
		// published.
		int id = server.pendingCargo().get(server.pendingCargo().size() - 1);
		String stored = read("/cargo/edit?id=" + id);
		// A whole-region pick is stored with county id 0 while the city id is still set.
		assertTrue(stored, stored.contains("\"send_county_id\":0") && stored.contains("\"send_city_id\":350300"));
		assertTrue(stored, stored.contains("\"type\":8"));

		// J23
		FragmentActivity mine = open(nextStarted());
		ListView list = CargoListsTest.loaded(mine.getWindow().getDecorView(), 1);
		assertTrue(CargoListsTest.rowText(list, 0, R.id.send_province_city_county).contains("港口路"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping a pending row only shows a toast rather than opening the cargo.
		assertEquals("待审核", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resubmitARejectedCargo() {
		loginValidated();
		int id = storeCargo("秀屿港3号", "weight", "47.25", "transport_price", "88.5", "unload_price", "9.5");
		server.reviewCargo(id, false);
		ListView list = CargoListsTest.loaded(CargoListsTest.cargoPage(1), 1);
		list.getChildAt(0).findViewById(R.id.cargo_edit_repeat_submit).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = nextStarted();
		// Two screens opened from the same intent hold the same rejected cargo, so the second can
		// replay the edit after the first has gone through.
		FragmentActivity a = open(intent), again = open(intent);
		View f = a.getWindow().getDecorView();
		assertEquals("王发货", text(f, R.id.send_consignor));
		// The start time field shows today's date.
		assertEquals(LocalDate.now().toString(), text(f, R.id.start_time));
		assertEquals("煤炭", text(f, R.id.cargo_name));
		assertEquals("47.25", text(f, R.id.cargo_weight));
		assertEquals("88.5", text(f, R.id.transport_price));
		assertEquals("9.5", text(f, R.id.unload_price));
		assertTrue(text(f, R.id.send_province_city_county).startsWith("福建莆田秀屿"));
		type(f, R.id.take_consignee, "赵六");
		click(f, R.id.submit_button);
		waitForToast("修改成功，等待审核");
		assertTrue(a.isFinishing());
		// A successful edit finishes the screen without starting another one.
		assertNull(nextStarted());
		assertTrue(server.pendingCargo().contains(id));
		String stored = read("/cargo/edit?id=" + id);
		assertTrue(stored, stored.contains("\"consignee\":\"赵六\"") && stored.contains("\"weight\":47.25")
				&& stored.contains("\"transport_price\":88.5") && stored.contains("\"unload_price\":9.5"));
		// the same edit sent again finds the cargo no longer rejected
		click(again.getWindow().getDecorView(), R.id.submit_button);
		waitForToast("只能修改未通过审核的货单");
	}

	@Test
	public void deleteARejectedCargo() {
		loginValidated();
		int deleted = storeCargo("a"), gone = storeCargo("b");
		server.reviewCargo(deleted, false);
		server.reviewCargo(gone, false);
		View page = CargoListsTest.cargoPage(1);
		ListView list = CargoListsTest.loaded(page, 2);
		// The second row is deleted through the confirm sheet, and the list reloads down to the
		// one row left.
		click(list.getChildAt(1), R.id.cargo_edit_delete);
		View sheet = sheet();
		assertEquals("您确定要删除当前货物信息吗", text(sheet, R.id.state_content));
		click(sheet, R.id.okay_button);
		ListView left = CargoListsTest.loaded(page, 1);
		assertTrue(CargoListsTest.rowText(left, 0, R.id.send_province_city_county).contains("b"));
		assertTrue(read("/cargo/edit?id=" + deleted).contains("货单不存在"));

		// a cargo already gone: neither the delete nor the re-edit finds it
		post("/cargo/destroy", "id", String.valueOf(gone));
		click(left.getChildAt(0), R.id.cargo_edit_delete);
		click(sheet(), R.id.okay_button);
		waitForToast("货单不存在");
		// A failed delete leaves the row in place.
		assertEquals(1, left.getCount());
		// Clearing the toast history makes the next wait see a new 货单不存在 instead of the one
		// already shown.
		ShadowToast.reset();
		click(left.getChildAt(0), R.id.cargo_edit_repeat_submit);
		waitForToast("货单不存在");
		assertNull(nextStarted());
	}

	@Test
	public void editLeftBeforeItsReplyIsStillSaved() throws Exception {
		loginValidated();
		int id = storeCargo("秀屿港4号");
		server.reviewCargo(id, false);
		// The edit screen takes the cargo object from the reply's data field, as a rejected row
		// would pass it.
		String cargo = new JSONObject(read("/cargo/edit?id=" + id)).getJSONObject("data").toString();
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class,
				intent(FragmentContainerActivity.class, UpdateProductFragment.KEY_MODEL_JSON, cargo)
						.putExtra("key.FragmentClass", UpdateProductFragment.class)).setup();
		// The screen's own loads finish before the queue is stopped, so only the submit is held
		// back.
		waitForReplies();
		RequestQueue queue = VolleyDispatcher.getInstance().getRequestQueue();
		queue.stop();
		click(c.get().getWindow().getDecorView(), R.id.submit_button);
		c.pause().stop().destroy();
		queue.start();
		waitForToast("修改成功，等待审核");
	}
}
