/*
 * Robolectric tests for screens that are opened here directly, either inside a
 * FragmentContainerActivity host or as dialogs and sheets shown on the fragment manager of an
 * activity that is already running. Each test builds its screen, waits for any reply it needs, and
 * then checks the views, drawables, toasts or the listener result that the screen produces.
 * Several tests start ShareCargoFragment only to get a live FragmentManager to show dialogs on.
 * Title checks go through shown, so a text counts only when it is actually visible on screen.
 */
package com.jalletra.cargomanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.alverel.http.volley.VolleyDispatcher;
import com.alverel.ui.ActionSheet;
import com.alverel.ui.FragmentContainerActivity;
import com.android.volley.RequestQueue;
import com.jalletra.cargomanager.fragment.PersonalInfoFragment;
import com.jalletra.cargomanager.fragment.ShareCargoFragment;
import com.jalletra.common.fragment.AboutFragment;
import com.jalletra.common.fragment.NotifyDialog;
import com.jalletra.common.fragment.ShareFragment;
import com.jalletra.common.model.VehicleTypeModel;
import com.jalletra.common.ui.ConfirmDialog;
import com.jalletra.common.ui.SelectVehicleTypeViewController;

/** Issue 16: screens no class opens, each through the host its type implies. */
public class UnopenedScreensTest extends AppTestCase {

	/** How many shown text views read the text. */
	private static int shown(FragmentActivity a, String text) {
		// Searches the whole decor view; isShown is false when the view or any ancestor is not
		// visible, so hidden copies of the same text are not counted.
		return all(a.getWindow().getDecorView(), TextView.class, t -> t.isShown() && t.getText().toString().equals(text)).size();
	}

	@Test
	public void personalInfoShowsMyinfoAndItsBadge() {
		// loginValidated returns the mobile number it logged in with, and the phone field is
		// expected to show exactly that.
		String mobile = loginValidated();
		FragmentActivity a = startFragment(PersonalInfoFragment.class);
		// The status text is filled in from a reply, so the other fields are read only after it
		// shows the validated state.
		waitFor(() -> text(a, R.id.status_text_view).equals("已通过"));
		assertEquals("张三", text(a, R.id.name_text_view));
		assertEquals(mobile, text(a, R.id.phone_text_view));
		// The shadow records which drawable resource the image was built from, so the badge is
		// checked by resource id rather than by comparing pixels.
		assertEquals(R.drawable.badge_validattion_passed,
				shadowOf(((ImageView) a.findViewById(R.id.status_image_view)).getDrawable()).getCreatedFromResId());
		// Once validated, the validate button is removed from the layout, not just disabled.
		assertEquals(View.GONE, a.findViewById(R.id.validate_button).getVisibility());
		assertEquals(1, shown(a, "个人信息"));
	}

	@Test
	public void personalInfoLeftBeforeItsReplyDoesNotCrash() {
		loginValidated();
		// Stopping the shared queue holds the fragment's request back until the screen has already
		// been destroyed.
		RequestQueue queue = VolleyDispatcher.getInstance().getRequestQueue();
		queue.stop();
		// The host builds whichever fragment class the "key.FragmentClass" extra names; the
		// activity is set up and then torn down through its full lifecycle.
		Robolectric.buildActivity(FragmentContainerActivity.class, intent(FragmentContainerActivity.class)
				.putExtra("key.FragmentClass", PersonalInfoFragment.class)).setup().pause().stop().destroy();
		// Restarting the queue and waiting for replies delivers the held reply to a destroyed
		// fragment; the test passes if nothing throws.
		queue.start();
		waitForReplies();
	}

	@Test
	public void staticPagesShowTheirContent() {
		// The title is expected to be visible twice on this page, but the app name only once on
		// the about page.
		assertEquals(2, shown(startFragment(ShareCargoFragment.class), "共享货单"));
		FragmentActivity about = startFragment(AboutFragment.class);
		assertEquals(2, shown(about, "关于我们"));
		assertEquals(1, shown(about, about.getString(R.string.app_name)));
	}

	@Test
	public void shareRowsToastTheirChannel() {
		FragmentActivity a = startFragment(ShareFragment.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Four children are drawn; child 0 is skipped and rows 1 to 3 map to channels[row - 1], so
		// row 2 must read and toast the second channel.
		waitFor(() -> list.getChildCount() == 4);
		String[] channels = {"微信", "短信", "朋友圈"};
		for (int row = 1; row <= 3; row++) {
			assertEquals(channels[row - 1], text(list.getChildAt(row), R.id.name));
			// The same number is passed as both the position and the id of the clicked row.
			list.performItemClick(list.getChildAt(row), row, row);
			assertEquals(channels[row - 1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void notifyDialogShowsItsMessageFullScreenUntilOkay() {
		// A controller is kept, rather than a started activity, so that the activity can be
		// recreated later in this test.
		ActivityController<FragmentContainerActivity> screen = Robolectric.buildActivity(FragmentContainerActivity.class,
				intent(FragmentContainerActivity.class, "key.FragmentClass", ShareCargoFragment.class)).setup();
		NotifyDialog dialog = new NotifyDialog();
		dialog.setMessage("货单已关闭");
		dialog.show(screen.get().getSupportFragmentManager(), "notify");
		sheet(screen.get().getSupportFragmentManager(), "notify");
		// A non-zero AND with FLAG_FULLSCREEN means the dialog's window has the fullscreen bit
		// set.
		assertNotEquals(0, dialog.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Recreation destroys the activity; the dialog has to come back from saved fragment state
		// with its message, which is why the fragment manager is fetched again from the new
		// activity.
		screen.recreate();
		FragmentManager fm = screen.get().getSupportFragmentManager();
		View view = sheet(fm, "notify");
		assertEquals("货单已关闭", text(view, R.id.message_text_view));
		view.findViewById(R.id.okay_button).performClick();
		// After okay, nothing is found under the tag any more, so the dialog has dismissed itself.
		assertNull(sheet(fm, "notify"));
	}

	@Test
	public void confirmDialogRunsTheActionOnlyOnOkay() {
		FragmentManager fm = startFragment(ShareCargoFragment.class).getSupportFragmentManager();
		// A one-element array gives the lambda a counter it can change.
		int[] confirmed = {0};
		ConfirmDialog dialog = new ConfirmDialog();
		dialog.setPositiveButtonListener(v -> confirmed[0]++);
		// The same dialog is shown twice, cancelled first and then confirmed; the count ending at
		// 1 proves that cancel does not run the action and okay runs it once.
		for (String button : new String[] {"cancel_button", "okay_button"}) {
			dialog.show(fm);
			// The buttons are found by their view tag strings, not by their ids.
			sheet(fm, "").findViewWithTag(button).performClick();
			assertNull(sheet(fm, ""));
		}
		assertEquals(1, confirmed[0]);
	}

	@Test
	public void vehicleTypePickerReportsThePickedType() {
		FragmentManager fm = startFragment(ShareCargoFragment.class).getSupportFragmentManager();
		// Holds whatever the picker's listener reports, so it can be read after the click.
		VehicleTypeModel[] picked = {null};
		ActionSheet sheet = new ActionSheet();
		SelectVehicleTypeViewController picker = new SelectVehicleTypeViewController();
		picker.setActionSheet(sheet);
		picker.setOnSelectVehicleTypeListener(type -> picked[0] = type);
		sheet.setViewController(picker);
		sheet.show(fm, "vehicle");
		// The first GridView inside the sheet's view is taken, with no filter.
		GridView grid = find(sheet(fm, "vehicle"), GridView.class, g -> true);
		// Seven cells load, and the last one (index 6) is the catch-all type.
		waitFor(() -> grid.getChildCount() == 7);
		assertEquals("其他车型", ((TextView) grid.getChildAt(6)).getText().toString());
		// Picking grid position 1 has to report the type with id 2, and the picker must also close
		// its sheet.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(2, picked[0].getId());
		assertEquals("高栏车", picked[0].getName());
		assertNull(sheet(fm, "vehicle"));
	}
}
