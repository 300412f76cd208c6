/*
 * Opens UpdateProductFragment through its class the way the app does, checks its toolbar title,
 * then taps the cargo name so a bottom sheet dialog appears and closes that dialog from a button
 * in the sheet's own toolbar.
 */
package com.alverel.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.UpdateProductFragment;

public class FrameworkUiTest extends AppTestCase {

	@Test
	public void fragmentOpenedByItsClassIsTitledAndItsSheetClosesFromTheToolbar() {
		FragmentActivity form = startFragment(UpdateProductFragment.class);
		assertEquals("我要发货", text(form, R.id.ab_title_text_view));
		// @OnClick on the cargo type opens an ActionSheet with SelectCargoTypeViewController
		click(form.getWindow().getDecorView(), R.id.cargo_name);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		// The match accepts every ImageButton, so the first one found depth first under the
		// sheet's toolbar is the one clicked.
		find(sheet.findViewById(R.id.toolbar), ImageButton.class, b -> true).performClick();
		// Runs any work the click posted to the main looper before the dialog's state is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(sheet.isShowing());
	}
}
