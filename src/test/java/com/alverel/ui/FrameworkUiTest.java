package com.alverel.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.alverel.http.volley.VolleyDispatcher;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.cargomanager.fragment.UpdateProductFragment;

public class FrameworkUiTest extends AppTestCase {

	@Test
	public void fragmentOpenedByItsClassIsBoundTitledAndPicksFromASheet() {
		FragmentActivity form = startFragment(UpdateProductFragment.class, null);
		assertEquals("我要发货", ((TextView) form.findViewById(R.id.ab_title_text_view)).getText().toString());
		// @OnClick on the cargo type opens an ActionSheet with SelectCargoTypeViewController
		form.findViewById(R.id.cargo_name).performClick();
		ShadowLooper.idleMainLooper();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		Toolbar bar = (Toolbar) sheet.findViewById(R.id.toolbar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton) {
				bar.getChildAt(i).performClick();
			}
		}
		ShadowLooper.idleMainLooper();
		assertFalse(sheet.isShowing());

		form.findViewById(R.id.cargo_name).performClick();
		ShadowLooper.idleMainLooper();
		sheet = ShadowDialog.getLatestDialog();
		GridView types = (GridView) sheet.findViewById(R.id.vehicle_types_grid_vew);
		shadowOf(types).populateItems();
		types.performItemClick(types.getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		assertFalse(sheet.isShowing());
		// the choice lands in the @Binding field
		assertEquals("钢铁", ((TextView) form.findViewById(R.id.cargo_name)).getText().toString());
	}

	@Test
	public void listAsksForPage2AtTheEndOfAFullPageAndStopsAfterAShortOne() throws Exception {
		loginValidated();
		for (int i = 0; i < 9; i++) {
			publishCargo();
		}
		List<String> urls = Collections.synchronizedList(new ArrayList<>());
		VolleyDispatcher.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			if (request.getUrl().contains("/cargo?") && event == com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED) {
				urls.add(request.getUrl().replaceAll(".*\\?", ""));
			}
		});
		Bundle extras = new Bundle();
		extras.putString(HomeFragment.SELECTION, "1");
		FragmentActivity home = startFragment(HomeFragment.class, extras);
		ViewPager cargo = (ViewPager) page((ViewPager) home.findViewById(R.id.viewpager), 0).findViewById(R.id.viewpager);
		ListView all = (ListView) page(cargo, 1).findViewById(R.id.listview);
		// the first load follows the pull-to-refresh delay
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		waitFor(() -> all.getCount() == 8);
		shadowOf(all).populateItems();
		waitFor(() -> all.getCount() == 9);
		shadowOf(all).populateItems();
		waitForReplies();
		assertEquals(Arrays.asList("page=1&pagenum=8", "page=2&pagenum=8"), urls);
	}

	/** The view of a pager's page. */
	@SuppressWarnings("unchecked")
	private static View page(ViewPager pager, int position) throws ReflectiveOperationException {
		Field controllers = ViewControllerAdapter.class.getDeclaredField("viewControllers");
		controllers.setAccessible(true);
		return ((List<? extends ViewController>) controllers.get(pager.getAdapter())).get(position).getView();
	}
}
