/*
 * Tests for the three cargo lists in Home's cargo pager (ongoing, all, and shared with me),
 * together with sharing through contacts and deleting. Lists are paged by eight: reaching the last
 * row of a full page asks for the next page, and the queued list of request URLs is counted to
 * prove how many pages were requested. cargoPage opens Home and returns one pager page, and loaded
 * waits for the expected row count. Other tests check empty prompts, the effect of a row tap for
 * each cargo status, and that refreshes and empty pages do not drop rows wrongly.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.common.fragment.ContactsListFragment;

/** J20 ongoing, J21 all, J22 shared-with-me cargo lists; J24 resubmit, J25 delete, J26 share. */
public class CargoListsTest extends AppTestCase {
	/** A page of the cargo container in Home: 0 ongoing, 1 all, 2 shared with me. */
	static View cargoPage(int position) {
		// The all-cargo page is reached by opening Home with SELECTION set to "1"; the other pages
		// use the default Home.
		FragmentActivity home = position == 1 ? HomeFragmentTest.home(HomeFragment.SELECTION, "1") : HomeFragmentTest.home();
		View page = page(HomeFragmentTest.cargoPager(home), position);
		// the all-cargo list loads 3 s after it opens
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return page;
	}

	static ListView loaded(View page, int rows) {
		// Waits on the list's item count, which includes rows not yet laid out.
		ListView list = (ListView) page.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == rows);
		return rows(page);
	}

	static String rowText(ListView list, int row, int id) {
		return text(list.getChildAt(row), id);
	}

	@Test
	public void ongoingCargoIsPagedByEightAndRefreshes() throws Exception {
		loginValidated();
		int ninth = 0;
		for (int i = 1; i <= 9; i++) {
			// Stored cargo is listed newest first, so 码头9号 is row 0 and the ninth id is the one
			// kept.
			ninth = storeCargo("码头" + i + "号");
		}
		View page = cargoPage(0);
		ListView list = loaded(page, 8);
		assertTrue(rowText(list, 0, R.id.send_province_city_county).contains("码头9号"));
		assertEquals("共需 3 车", rowText(list, 0, R.id.vehicle_required));
		// showing the last row of a full page asks for page 2, and the last row of a short page for nothing
		loaded(page, 9);
		waitForReplies();
		// Exactly two manage requests: page 1 with 8 rows, and page 2 with the ninth row, which is
		// short, so no page 3 is asked for.
		assertEquals(2, queued.stream().filter(url -> url.contains("/cargo/manage?")).count());
		storeCargo("码头10号");
		// The refresh reloads only the first page: 8 rows, with the new 码头10号 on top.
		pullToRefresh(page);
		waitFor(() -> !((SwipeRefreshLayout) page.findViewById(R.id.refresh_layout)).isRefreshing());
		list = loaded(page, 8);
		assertTrue(rowText(list, 0, R.id.send_province_city_county).contains("码头10号"));
		// After the refresh, row 1 is 码头9号, so tapping it must open the detail for the ninth id.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = nextStarted();
		assertEquals(CargoManagementDetailEditFragment.class, next.getSerializableExtra("viewControllerClass"));
		assertEquals(String.valueOf(ninth), next.getStringExtra("key.cargo.id"));
	}

	@Test
	public void emptyListsShowTheirPrompts() {
		// A plain login is not validated, so the publish button only asks for validation and opens
		// ValidationFragment.
		login();
		View ongoing = cargoPage(0);
		waitFor(() -> ongoing.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		// The prompt is matched on its ending, including the trailing space.
		assertTrue(text(ongoing, R.id.empty_title).endsWith("请先发布！ "));
		View submit = ongoing.findViewById(R.id.submit_button);
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		assertEquals("个人信息未认证，需要验证", ShadowToast.getTextOfLatestToast());
		assertEquals(ValidationFragment.class, fragmentOf(nextStarted()));

		View shared = cargoPage(2);
		waitFor(() -> shared.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertEquals("您还没有好友分享过来的订单", text(shared, R.id.empty_title));
	}

	@Test
	public void allCargoRowTapGoesByStatus() {
		loginValidated();
		storeCargo("a");
		int rejected = storeCargo("b");
		int ongoing = storeCargo("c");
		int ended = storeCargo("d");
		// Cargo a stays waiting for review; b is rejected; c and d are approved, and d is then
		// closed.
		server.reviewCargo(rejected, false);
		server.reviewCargo(ongoing, true);
		server.reviewCargo(ended, true);
		post("/cargo/close", "id", String.valueOf(ended));
		ListView list = loaded(cargoPage(1), 4);
		// newest first: ended, ongoing, rejected, waiting
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("已结束", ShadowToast.getTextOfLatestToast());
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("审核未通过", ShadowToast.getTextOfLatestToast());
		// A rejected cargo's row shows its edit control.
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.cargo_edit).getVisibility());
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals("待审核", ShadowToast.getTextOfLatestToast());
		// None of the ended, rejected or waiting taps has started a screen.
		assertNull(nextStarted());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Only an ongoing cargo opens its detail, carrying its id.
		assertEquals(String.valueOf(ongoing), nextStarted().getStringExtra("key.cargo.id"));
	}

	@Test
	public void cargoSharedWithMeIsListed() {
		loginValidated();
		int id = publishCargo();
		shareWithNewOwner(id);
		ListView list = loaded(cargoPage(2), 1);
		assertTrue(rowText(list, 0, R.id.send_province_city_county).contains("港口路1号"));
		// A cargo shared with me has no share button of its own.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.share_cargo_button).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(String.valueOf(id), nextStarted().getStringExtra("key.cargo.id"));
	}

	@Test
	public void shareWithAContact() {
		// register returns the new user's mobile, and that mobile is used for the contact.
		String friend = register();
		loginValidated();
		int id = storeCargo("a");
		post("/contact/store", "name", "老赵", "mobile", friend);
		// The contacts list is opened in share mode, with the cargo id to share.
		FragmentActivity contacts = startFragment(ContactsListFragment.class, "key.share.id", "" + id, "key.is.share", true);
		ListView list = loaded(contacts.getWindow().getDecorView(), 1);
		// The share button is the fourth child of the contact's row.
		View share = ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(3);
		assertEquals("共享", ((TextView) share).getText());
		// a cargo waiting for review cannot be shared yet
		share.performClick();
		waitForToast("只能分享进行中的货单");
		// A refused share leaves the contacts screen open, and a successful one closes it.
		assertFalse(contacts.isFinishing());
		server.reviewCargo(id, true);
		share.performClick();
		waitForToast("分享成功");
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void refreshToNoCargoEmptiesTheListAndAnEmptyLastPageKeepsTheRows() throws Exception {
		loginValidated();
		int id = storeCargo("a");
		View ongoing = cargoPage(0), all = cargoPage(1);
		loaded(ongoing, 1);
		loaded(all, 1);
		post("/cargo/destroy", "id", "" + id);
		for (View page : new View[] {ongoing, all}) {
			pullToRefresh(page);
			// Idling 3 s again lets the delayed all-cargo load run after the pull.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			waitFor(() -> !((SwipeRefreshLayout) page.findViewById(R.id.refresh_layout)).isRefreshing());
			assertEquals(0, ((ListView) page.findViewById(R.id.listview)).getCount());
			assertEquals(View.VISIBLE, page.findViewById(R.id.empty_layout).getVisibility());
		}
		// eight cargo shared with me: the second page asked for is empty
		String taker = register();
		for (int i = 0; i < 8; i++) {
			post("/cargo/share", "id", "" + publishCargo(), "mobile", taker);
		}
		// Logging in as the taker makes the shared list show the eight cargos.
		post("/login", "mobile", taker, "password", "123456");
		// Earlier requests are cleared, so only this list's requests are counted.
		queued.clear();
		View shared = cargoPage(2);
		loaded(shared, 8);
		waitForReplies();
		// The full first page asks for page 2, which comes back empty; its empty reply must
		// neither clear the 8 rows nor show the empty prompt.
		assertEquals(2, queued.stream().filter(url -> url.contains("/cargo/sharemanage?")).count());
		assertEquals(8, rows(shared).getCount());
		assertEquals(View.GONE, shared.findViewById(R.id.empty_layout).getVisibility());
	}
}
