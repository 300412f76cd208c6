/*
 * Tests the two-tab validation screen: owner identity on the first page and company details on the
 * second. open starts the screen, stores it in the screen field that photo relies on, and returns
 * both pages once each has loaded its status, so it must be called before photo. A photo is taken
 * through a camera or gallery sheet followed by an 8:6 crop. The tests check the fields'
 * validation order, the submit toast, and which fields stay editable for a new, pending or failed
 * review.
 */
package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;

import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;

/** J50 validation management, J50a owner identity, J50b company validation. */
@Config(shadows = ValidationFragmentTest.FileImageDecoder.class)
public class ValidationFragmentTest extends AppTestCase {
	/** The crop's preview is set from a file URI: Robolectric's decoder lacks SDK 35's file-descriptor form. */
	@Implements(ImageDecoder.class)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source)
				throws IOException {
			// Wraps the descriptor in a stream and hands it to the stream form of nCreate, with a
			// 16 KiB scratch buffer.
			return nCreate(new FileInputStream(fd), new byte[16384], animated, source);
		}
	}

	private FragmentActivity screen;

	/** Opens the screen and returns its two tabs' pages, owner first, once both have loaded. */
	private View[] open() {
		screen = startFragment(ValidationFragment.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// Pages are found by the field that only each has, an id card field for the owner and a
		// phone field for the company, and only direct children of the pager count.
		View[] pages = {find(pager, View.class, v -> v.getParent() == pager && v.findViewById(R.id.id_card_edit_text) != null),
				find(pager, View.class, v -> v.getParent() == pager && v.findViewById(R.id.phone_edit_text) != null)};
		// Both pages show a status only after their load returns, so an empty status means the
		// page is not ready.
		waitFor(() -> !text(pages[0], R.id.status_text_view).isEmpty() && !text(pages[1], R.id.status_text_view).isEmpty());
		return pages;
	}

	private static void submit(View page, String toast) {
		page.findViewById(R.id.submit_button).performClick();
		waitForToast(toast);
	}

	/** Taps the photo, takes it with the camera or from the gallery, and ends the 8:6 crop. */
	private void photo(View page, int imageId, boolean camera) throws IOException {
		// The photo sheet is looked up in the child fragment manager of the fragment that fills
		// the content view.
		Intent crop = photo(screen, screen.getSupportFragmentManager().findFragmentById(android.R.id.content)
				.getChildFragmentManager(), page.findViewById(imageId), camera);
		// The crop request must ask for an 8:6 frame and a width of at most 800.
		assertEquals(8, crop.getIntExtra("aspect_x", 0));
		assertEquals(6, crop.getIntExtra("aspect_y", 0));
		assertEquals(800, crop.getIntExtra("max_x", 0));
		crop(screen, crop, true);
	}

	@Test
	public void ownerIdentityIsSubmittedAndEditableOnlyWhenNewOrFailed() throws IOException {
		String mobile = login();
		View owner = open()[0];
		TabLayout tabs = (TabLayout) screen.findViewById(R.id.tab_layout);
		assertEquals("实名认证", tabs.getTabAt(0).getText());
		assertEquals("企业认证", tabs.getTabAt(1).getText());
		assertEquals("未填写", text(owner, R.id.status_text_view));
		assertEquals(View.GONE, owner.findViewById(R.id.remark_container).getVisibility());
		assertTrue(owner.findViewById(R.id.name_edit_text).isEnabled());

		type(owner, R.id.name_edit_text, "张三");
		type(owner, R.id.id_card_edit_text, "11010119900307123X");
		photo(owner, R.id.id_card_image_view, true);
		submit(owner, "上传成功！");
		// Once submitted, the review is pending: the fields keep the entered values but are
		// disabled and the submit button is hidden.
		waitFor(() -> text(owner, R.id.status_text_view).equals("等待审核"));
		assertEquals("张三", text(owner, R.id.name_edit_text));
		assertFalse(owner.findViewById(R.id.name_edit_text).isEnabled());
		assertEquals(View.GONE, owner.findViewById(R.id.submit_button).getVisibility());

		server.reviewOwner(mobile, false, "照片不清晰");
		// Reopening the screen reloads the status after the server's rejection; open also replaces
		// the screen field.
		View failed = open()[0];
		assertEquals("未通过", text(failed, R.id.status_text_view));
		assertEquals("照片不清晰", text(failed, R.id.remark_text_view));
		assertEquals(View.VISIBLE, failed.findViewById(R.id.remark_container).getVisibility());
		// A failed review shows its remark and makes the form editable and submittable again.
		assertTrue(failed.findViewById(R.id.id_card_edit_text).isEnabled());
		assertEquals(View.VISIBLE, failed.findViewById(R.id.submit_button).getVisibility());
	}

	@Test
	public void companyIsSubmittedWithALicenceFromTheGallery() throws IOException {
		login();
		View company = open()[1];
		((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
		assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals("未填写", text(company, R.id.status_text_view));

		type(company, R.id.name_edit_text, "莆田顺达物流");
		type(company, R.id.phone_edit_text, "13912345678");
		photo(company, R.id.licence_image_view, false);
		submit(company, "上传成功！");
		// The phone field is checked as disabled straight after the success toast, before the
		// status has changed to pending.
		assertFalse(company.findViewById(R.id.phone_edit_text).isEnabled());
		waitFor(() -> text(company, R.id.status_text_view).equals("等待审核"));
		assertEquals("13912345678", text(company, R.id.phone_edit_text));
	}

	@Test
	public void bothFormsCheckNameNumberAndPhotoBeforeSubmitting() {
		login();
		View[] pages = open();
		int[] numbers = {R.id.id_card_edit_text, R.id.phone_edit_text};
		String[] badNumber = {"请输入有效的身份证码！", "请输入有效的电话号码！"};
		// Both pages check in the same order: name, then number, then photo.
		for (int i = 0; i < 2; i++) {
			submit(pages[i], "请输入名字！");
			type(pages[i], R.id.name_edit_text, "张三");
			// Ten digits are too short both for an id card number and for a phone number.
			type(pages[i], numbers[i], "1101011990");
			submit(pages[i], badNumber[i]);
			type(pages[i], numbers[i], i == 0 ? "110101199003071234" : "13912345678");
			// Both pages report a missing photo with the same id card message.
			submit(pages[i], "请选择身份证照片！");
		}
	}

	@Test
	public void cameraPhotoIsCroppedAfterTheScreenIsRecreated() {
		login();
		ActivityController<FragmentContainerActivity> c = Robolectric.buildActivity(FragmentContainerActivity.class,
				intent(FragmentContainerActivity.class).putExtra("key.FragmentClass", ValidationFragment.class)).setup();
		// The screen's loads are answered before the photo is tapped.
		waitForReplies();
		c.get().findViewById(R.id.id_card_image_view).performClick();
		sheet(c.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getChildFragmentManager(), "")
				.findViewById(R.id.camera_button).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A file is put at the camera's output path before the result is delivered.
		image(new File(photo.getPath()));
		// The activity is rebuilt while the camera is open, as after the process was killed for memory.
		c.recreate();
		// The result reaches the rebuilt activity with no data, so the photo must be found from
		// the output URI kept across the rebuild.
		shadowOf(c.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		// The crop is started on the same URI the camera was told to write to.
		assertEquals(photo, shadowOf(c.get()).getNextStartedActivityForResult().intent.getData());
	}
}
