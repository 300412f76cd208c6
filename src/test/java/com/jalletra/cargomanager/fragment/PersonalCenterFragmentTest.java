package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.alverel.http.HttpRequest;
import com.alverel.http.URLConnectionDispatcher;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.adapter.PersonalCenterAdapter;
import com.jalletra.common.fragment.ContactsListFragment;
import com.jalletra.common.fragment.SettingFragment;
import com.jalletra.common.user.UserManager;

/** J49 the personal centre (Home tab 3), J49a the avatar upload. */
public class PersonalCenterFragmentTest extends AppTestCase {
	private FragmentActivity home;
	private ListView list;

	private void openCentre() {
		home = startFragment(HomeFragment.class, null);
		home.findViewById(R.id.personalcenter).performClick();
		list = find(home.getWindow().getDecorView(), ListView.class, l -> l.getAdapter() instanceof PersonalCenterAdapter);
		waitFor(() -> list.getChildCount() > 3);
	}

	private String header(int id) {
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void headerShowsStoredUserAndRowsOpenTheirScreens() {
		String mobile = login();
		openCentre();
		assertEquals("姓名", header(R.id.name));
		assertEquals(mobile, header(R.id.mobile));
		assertEquals("  未实名认证", header(R.id.validation));

		Class<?>[] screens = {ValidationFragment.class, ContactsListFragment.class, null, SettingFragment.class};
		for (int row = 0; row < screens.length; row++) {
			list.performItemClick(list.getChildAt(row), row, row);
			if (screens[row] != null) {
				assertEquals(screens[row], nextStarted().getSerializableExtra("key.FragmentClass"));
			}
		}
		assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

		// The owner sends an identity and the reviewer passes it: the header follows the next /myinfo.
		boolean[] sent = {false};
		HttpRequest<String> auth = new HttpRequest<>(server.baseUrl() + "/owner/auth", (r, reply) -> sent[0] = true);
		auth.setMethod(HttpRequest.POST);
		auth.addParam("realname", "张三");
		auth.addParam("idcard", "11010119900307123X");
		auth.addFile("image", image(new File(home.getCacheDir(), "id")));
		auth.setParser(raw -> raw);
		URLConnectionDispatcher.getInstance().dispatch(auth);
		waitFor(() -> sent[0]);
		server.reviewOwner(mobile, true, "");
		UserManager.getInstance().getUserInfo();
		waitFor(() -> header(R.id.validation).equals("  已实名认证"));
		assertEquals("张三", header(R.id.name));
	}

	/** Taps the avatar, picks from the gallery and returns the crop's result: an image, or an empty file. */
	private void pickAndCrop(boolean cropWritesImage) throws Exception {
		list.getChildAt(0).findViewById(R.id.avatar).performClick();
		sheet(home.getSupportFragmentManager(), "").findViewById(meituobang.com.common.R.id.gallery_button).performClick();
		ShadowActivity activity = shadowOf(home);
		Intent pick = activity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = Uri.fromFile(image(new File(home.getExternalCacheDir(), "gallery")));
		activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		Intent crop = activity.getNextStartedActivityForResult().intent;
		assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
		assertEquals(picked, crop.getData());
		assertEquals(320, crop.getIntExtra("max_x", 0));
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File thumb = new File(out.getPath());
		if (cropWritesImage) {
			image(thumb);
		} else {
			Files.write(thumb.toPath(), new byte[0]);
		}
		activity.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
	}

	@Test
	public void avatarIsCroppedUploadedAndShown() throws Exception {
		login();
		openCentre();
		pickAndCrop(true);
		waitFor(() -> !UserManager.getInstance().getCurrentUser().getAvatar().isEmpty());
		assertTrue(UserManager.getInstance().getCurrentUser().getAvatar().startsWith(server.baseUrl() + "/files/"));
		// Volley's image loader delivers after a delay: the clock has to move.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return ((ImageView) list.getChildAt(0).findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable;
		});
	}

	@Test
	public void failedUploadSaysSo() throws Exception {
		login();
		openCentre();
		pickAndCrop(false);
		waitFor(() -> "上传头像失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", UserManager.getInstance().getCurrentUser().getAvatar());
	}
}
