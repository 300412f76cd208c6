/*
 * Tests the contacts list and its three sheets: add by hand, import from the phone, and the
 * success and failure results, each sheet found by its tag. Contacts are seeded through the
 * server's store endpoint; phone contacts come from a provider registered under the contacts
 * authority. open starts the screen into the shared screen field, which the sheet helper reads,
 * and waits for the expected row count. The tests cover the empty state, select-all delete,
 * duplicate refusals and a session that ends before a delete.
 */
package com.jalletra.common.fragment;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.jalletra.cargomanager.AppTestCase;

import meituobang.com.common.R;

/** J51 the contacts list, J51a add a contact, J51b import one from the phone. */
public class ContactsListFragmentTest extends AppTestCase {
	private FragmentActivity screen;

	/** The phone's contacts, one row per number, as the contacts provider serves them. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns the same two rows whatever it asks for; their values follow the
			// caller's column order, so the projection must have exactly four columns or addRow
			// throws.
			MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[] {"王五", "13911112222", 0, 1});
			rows.addRow(new Object[] {"客服", "10086", 0, 2});
			return rows;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the list and waits until it shows the given number of contacts. */
	private ListView open(int contacts) {
		screen = startFragment(ContactsListFragment.class);
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// With zero contacts there are no rows to count, so the wait is on the empty layout
		// showing instead.
		waitFor(() -> contacts == 0 ? screen.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
				: list.getChildCount() == contacts);
		return list;
	}

	private View sheet(String tag) {
		return sheet(screen.getSupportFragmentManager(), tag);
	}

	/** Ticks the box of the row that shows the name. */
	private static void tick(ListView list, String name) {
		// Finds the checkbox whose parent row holds a text view showing exactly the given name,
		// and clicks it.
		find(list, CheckBox.class, box -> find((View) box.getParent(), TextView.class,
				t -> name.equals(t.getText().toString())) != null).performClick();
	}

	@Test
	public void listShowsEmptyStateThenContactsAndDeletesAllSelected() {
		login();
		open(0);
		assertTrue(text(screen.getWindow().getDecorView(), R.id.empty_title).contains("请先去添加！"));
		// The edit button is hidden while the list is empty.
		assertEquals(View.GONE, screen.findViewById(R.id.contacts_edit).getVisibility());

		post("/contact/store", "name", "王五", "mobile", "13911112222");
		post("/contact/store", "name", "赵六", "mobile", "13933334444");
		ListView list = open(2);
		assertNotNull(find(list, TextView.class, t -> t.getText().toString().equals("赵六")));
		// Edit mode shows the down and contacts_cancel views.
		screen.findViewById(R.id.contacts_edit).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.down).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.contacts_cancel).getVisibility());
		// all_add selects every row and cancel_button sends the delete; once done, the dsucc sheet
		// shows and the list is empty again.
		screen.findViewById(R.id.all_add).performClick();
		screen.findViewById(R.id.cancel_button).performClick();
		waitFor(() -> sheet("dsucc") != null && screen.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		// The up view shows again after the delete.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.up).getVisibility());
	}

	@Test
	public void deleteSendsNothingWithoutSelectionAndReportsFailure() {
		login();
		post("/contact/store", "name", "王五", "mobile", "13911112222");
		open(1);
		screen.findViewById(R.id.contacts_edit).performClick();
		screen.findViewById(R.id.cancel_button).performClick();
		// With nothing selected no request goes out, so neither result sheet appears.
		assertNull(sheet("dsucc"));
		assertNull(sheet("dfail"));

		screen.findViewById(R.id.contacts_edit).performClick();
		screen.findViewById(R.id.all_add).performClick();
		post("/logout"); // the session ends before the delete arrives
		screen.findViewById(R.id.cancel_button).performClick();
		waitFor(() -> sheet("dfail") != null);
		assertNull(sheet("dsucc"));
	}

	/** Adds 王五 13911112222 in the add sheet. */
	private void addByHand() {
		screen.findViewById(R.id.mobile_add_contacts).performClick();
		View form = sheet("add");
		type(form, R.id.name, "王五");
		type(form, R.id.mobile, "13911112222");
		form.findViewById(R.id.submit_button).performClick();
	}

	@Test
	public void contactIsAddedByHand() {
		login();
		open(0);
		addByHand();
		waitFor(() -> sheet("succ") != null);
		// The success sheet repeats the name and number that were added.
		assertEquals("王五", text(sheet("succ"), R.id.name));
		assertEquals("13911112222", text(sheet("succ"), R.id.mobile));
		// The add sheet closes on success; on refusal it stays open, as the next test checks.
		assertNull(sheet("add"));
		ListView list = (ListView) screen.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 1);
	}

	@Test
	public void refusedContactShowsTheServersMessage() {
		login();
		post("/contact/store", "name", "王五", "mobile", "13911112222");
		open(1);
		addByHand();
		waitFor(() -> sheet("fail") != null);
		// A duplicate of a stored contact is refused, and the fail sheet shows the server's own
		// message.
		assertEquals("该联系人已存在", text(sheet("fail"), R.id.msg_text_view));
		assertNotNull(sheet("add"));
	}

	/** Opens the import sheet and returns its list once the phone's two numbers show. */
	private View openImport() {
		// The fake provider has to be registered before the screen opens, so the import sheet
		// reads its two rows.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		open(0);
		screen.findViewById(R.id.contact_add_contacts).performClick();
		View phones = sheet("list");
		ListView list = (ListView) phones.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 2);
		return phones;
	}

	@Test
	public void phoneContactIsImported() {
		login();
		View phones = openImport();
		tick((ListView) phones.findViewById(R.id.listview), "王五");
		phones.findViewById(R.id.mobile_add_contacts).performClick();
		waitFor(() -> sheet("succ") != null);
		assertEquals("王五", text(sheet("succ"), R.id.name));
		// A successful import closes the phone list sheet.
		assertNull(sheet("list"));
		ListView list = (ListView) screen.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 1);
	}

	@Test
	public void importedContactShowsEvenIfUntickedBeforeTheReply() {
		login();
		View phones = openImport();
		ListView choices = (ListView) phones.findViewById(R.id.listview);
		tick(choices, "王五");
		phones.findViewById(R.id.mobile_add_contacts).performClick();
		// The second tick clears the box before the reply; the success sheet still shows that
		// number, so the contact sent is the one ticked at the moment of submit.
		tick(choices, "王五");
		waitFor(() -> sheet("succ") != null);
		assertEquals("13911112222", text(sheet("succ"), R.id.mobile));
		ListView list = (ListView) screen.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 1);
	}

	@Test
	public void importNeedsAChoiceAndShowsARefusal() {
		login();
		View phones = openImport();
		phones.findViewById(R.id.mobile_add_contacts).performClick();
		// An import with nothing ticked shows a toast and sends no request.
		assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
		tick((ListView) phones.findViewById(R.id.listview), "客服");
		phones.findViewById(R.id.mobile_add_contacts).performClick();
		// The server refuses 客服 10086, so the fail sheet shows while the phone list sheet stays
		// open.
		waitFor(() -> sheet("fail") != null);
		assertNotNull(sheet("list"));
	}
}
