package com.jalletra.cargomanager.fragment;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;

public class ModifyFragmentTest extends AppTestCase {

	static EditText field(FragmentActivity m, int id) {
		return (EditText) m.findViewById(id);
	}

	static void waitForHints(FragmentActivity m) {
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
		assertEquals("13900000002", field(m, R.id.take_consignee_mobile).getHint().toString());
		field(m, R.id.send_consignor).setText("陈新");
		field(m, R.id.take_consignee_mobile).setText("13911112222");
		m.findViewById(R.id.submit_button).performClick();
		waitFor(m::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		waitFor(() -> label(s, R.id.send_name).equals("发货人:陈新"));
		assertEquals("13900000001", label(s, R.id.send_mobile).trim());
		assertEquals("13911112222", label(s, R.id.take_mobile).trim());
	}

	@Test
	public void invalidMobileIsRefusedAndCancelCloses() {
		loginValidated();
		FragmentActivity m = startFragment(ModifyFragment.class, "key.cargo.id", "" + publishCargo());
		waitForHints(m);
		field(m, R.id.send_consignor_mobile).setText("123");
		m.findViewById(R.id.submit_button).performClick();
		waitForToast("发货人信息无效");
		assertFalse(m.isFinishing());
		m.findViewById(R.id.cancel_button).performClick();
		assertEquals("取消", ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
	}
}
