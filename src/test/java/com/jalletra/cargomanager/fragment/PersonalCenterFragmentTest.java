/*
 * Tests the personal-centre tab of the home screen. It covers the header row with the stored user,
 * the rows that open other screens, avatar pick, crop and upload, and that a destroyed page stops
 * following user events. openCentre must run first, since it sets the home and list fields the
 * other helpers read. Child 0 of the list is the header.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.PersonalCenterAdapter;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.fragment.SettingFragment;
import com.jalletra.common.user.UserEvent;
import com.jalletra.common.user.UserManager;

/** J49 the personal centre (Home tab 3), J49a the avatar upload. */
public class PersonalCenterFragmentTest extends AppTestCase {
	private FragmentActivity home;
	private ListView list;

	private void openCentre() {
		home = startFragment(HomeFragment.class);
		home.findViewById(R.id.personalcenter).performClick();
		list = find(home.getWindow().getDecorView(), ListView.class, l -> l.getAdapter() instanceof PersonalCenterAdapter);
		// More than three children means the header and the rows have been drawn.
		waitFor(() -> list.getChildCount() > 3);
	}

	private String header(int id) {
		return text(list.getChildAt(0), id);
	}

	@Test
	public void headerShowsStoredUserAndRowsOpenTheirScreens() {
		String mobile = login();
		openCentre();
		assertEquals("姓名", header(R.id.name));
		assertEquals(mobile, header(R.id.mobile));
		// The validation text keeps its two leading spaces.
		assertEquals("  未实名认证", header(R.id.validation));

		Class<?>[] screens = {ValidationFragment.class, ContactsListFragment.class, null, SettingFragment.class};
		// Position 0 is the header, which opens validation. Position 2 opens no screen but turns
		// the home pager to the history tab (1), checked after the loop.
		for (int row = 0; row < screens.length; row++) {
			list.performItemClick(list.getChildAt(row), row, row);
			if (screens[row] != null) {
				assertEquals(screens[row], fragmentOf(nextStarted()));
			}
		}
		assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

		// The owner's identity passes: the header follows the next /myinfo.
		validate(mobile);
		waitFor(() -> header(R.id.validation).equals("  已实名认证"));
		assertEquals("张三", header(R.id.name));
	}

	/** Taps the avatar, picks from the gallery and ends the crop with an image, or an empty file. */
	private void pickAndCrop(boolean cropWritesImage) throws Exception {
		// photo returns the crop request made after the avatar tap. Its max_x extra must be 320.
		Intent crop = photo(home, home.getSupportFragmentManager(), list.getChildAt(0).findViewById(R.id.avatar), false);
		assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
		assertEquals(320, crop.getIntExtra("max_x", 0));
		crop(home, crop, cropWritesImage);
	}

	@Test
	public void avatarIsCroppedUploadedAndShown() throws Exception {
		login();
		openCentre();
		pickAndCrop(true);
		// The avatar URL is set once the upload reply arrives, and it points under the server's
		// /files/ path.
		waitFor(() -> !UserManager.getInstance().getCurrentUser().getAvatar().isEmpty());
		assertTrue(UserManager.getInstance().getCurrentUser().getAvatar().startsWith(server.baseUrl() + "/files/"));
		// Volley's image loader delivers after a delay: the clock has to move.
		waitFor(() -> {
			// Each check moves the clock 100 ms, so the loop ends once the image loader has put a
			// bitmap into the header avatar.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return ((ImageView) list.getChildAt(0).findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable;
		});
	}

	@Test
	public void failedUploadSaysSo() throws Exception {
		login();
		openCentre();
		pickAndCrop(false);
		waitForToast("上传头像失败！");
		// A failed upload leaves the avatar empty.
		assertEquals("", UserManager.getInstance().getCurrentUser().getAvatar());
	}

	@Test
	public void aDestroyedPageNoLongerFollowsTheUser() {
		login();
		openCentre();
		// A one-element array lets the anonymous observer count its calls.
		int[] redrawn = {0};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0]++;
			}
		});
		// The pager destroys its pages when its adapter goes.
		((ViewPager) home.findViewById(R.id.viewpager)).setAdapter(null);
		UserManager.getInstance().notifyEvent(UserEvent.UserInfoUpdate, null);
		// No redraw means the destroyed page stopped listening for user events.
		assertEquals(0, redrawn[0]);
	}
}
