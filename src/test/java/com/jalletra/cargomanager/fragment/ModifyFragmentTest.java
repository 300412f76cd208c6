/*
 * Tests the screen that edits a cargo's contacts: it loads the stored values as hints, sends
 * changed fields to /cargo/alter and closes with a toast. It is reached from the cargo show page,
 * or started directly by cargo id or by cid. The tests also listen on the Volley request queue to
 * read the sent body. They stop the queue to keep a save in flight while the screen is destroyed.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.ui.FragmentContainerActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;

public class ModifyFragmentTest extends AppTestCase {

	static EditText field(FragmentActivity m, int id) {
		return (EditText) m.findViewById(id);
	}

	static void waitForHints(FragmentActivity m) {
		// The stored consignor name appearing as a hint marks the end of loading, so tests wait
		// for it before typing.
		waitFor(() -> "王发货".equals(String.valueOf(field(m, R.id.send_consignor).getHint())));
	}

	@Test
	public void changedContactsAreSavedAndShown() {
		loginValidated();
		FragmentActivity s = CargoManagementDetailShowFragmentTest.show(openController(CargoManagementDetailEditFragment.class,
				"key.cargo.id", "" + publishCargo()));
		s.findViewById(R.id.cargo_edit).performClick();
		FragmentActivity m = open(nextStarted());
		waitForHints(m);
		// Stored values are shown as hints, not text.
		assertEquals("13900000002", field(m, R.id.take_consignee_mobile).getHint().toString());
		field(m, R.id.send_consignor).setText("陈新");
		field(m, R.id.take_consignee_mobile).setText("13911112222");
		m.findViewById(R.id.submit_button).performClick();
		waitFor(m::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The show page refreshes after the save: the unedited send mobile keeps its stored value
		// while the edited take mobile changes.
		waitFor(() -> label(s, R.id.send_name).equals("发货人:陈新"));
		assertEquals("13900000001", label(s, R.id.send_mobile).trim());
		assertEquals("13911112222", label(s, R.id.take_mobile).trim());
	}

	@Test
	public void invalidMobileIsRefusedAndCancelCloses() {
		loginValidated();
		FragmentActivity m = startFragment(ModifyFragment.class, "key.cargo.id", "" + publishCargo());
		waitForHints(m);
		// Three digits are refused as a mobile, so the screen stays open, and cancel then closes
		// it with its own toast.
		field(m, R.id.send_consignor_mobile).setText("123");
		m.findViewById(R.id.submit_button).performClick();
		waitForToast("发货人信息无效");
		assertFalse(m.isFinishing());
		m.findViewById(R.id.cancel_button).performClick();
		assertEquals("取消", ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
	}

	@Test
	public void openedByCidSavesByTheCargoIdAndAMissingValueIsSentEmpty() {
		loginValidated();
		int id = publishCargo();
		// The server drops the backup mobile from this cargo so the screen meets a missing value.
		server.dropCargoField(id, "consignor_mobile_bak");
		// The cid is pulled out of the show reply's JSON text with a regex.
		String cid = read("/cargo/show?id=" + id).replaceAll(".*\"cid\":(\\d+).*", "$1");
		List<String> sent = new ArrayList<>();
		// The listener records the body of each /cargo/alter request when it is queued. getBody
		// can throw the checked AuthFailureError, which the lambda cannot throw, so it is rethrown
		// unchecked.
		VolleyDispatcher.getInstance().getRequestQueue().addRequestEventListener((r, e) -> {
			try {
				if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().endsWith("/cargo/alter")) {
					sent.add(new String(r.getBody(), StandardCharsets.UTF_8));
				}
			} catch (AuthFailureError x) {
				throw new RuntimeException(x);
			}
		});
		FragmentActivity m = startFragment(ModifyFragment.class, "key.cargo.cid", cid);
		waitForHints(m);
		// A missing field gets no hint.
		assertNull(field(m, R.id.send_consignor_mobile_bak).getHint());
		field(m, R.id.send_consignor).setText("陈新");
		m.findViewById(R.id.submit_button).performClick();
		waitFor(m::isFinishing);
		// Though the screen was opened by cid, the body starts with the numeric cargo id. It then
		// holds the typed name percent-encoded as UTF-8, the stored mobile unchanged and an empty
		// backup mobile.
		assertTrue(sent.get(0), sent.get(0).startsWith("id=" + id + "&consignor=%E9%99%88%E6%96%B0&consignor_mobile=13900000001&consignor_mobile_bak=&"));
	}

	@Test
	public void leftBeforeTheSaveRepliesIsStillSaved() {
		loginValidated();
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class,
				intent(FragmentContainerActivity.class, "key.cargo.id", "" + publishCargo())
						.putExtra("key.FragmentClass", ModifyFragment.class)).setup();
		waitForHints(c.get());
		RequestQueue queue = VolleyDispatcher.getInstance().getRequestQueue();
		// Stopping the queue holds the save request unsent while the activity is torn down.
		// Starting the queue again sends it, and the success toast still appears.
		queue.stop();
		c.get().findViewById(R.id.submit_button).performClick();
		c.pause().stop().destroy();
		queue.start();
		waitForToast("修改成功");
	}
}
