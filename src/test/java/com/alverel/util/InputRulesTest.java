/*
 * Checks the phone and ID number rules of TextValidator, and the input limits that the cargo
 * form's weight and vehicle count fields apply as text is typed into them.
 */
package com.alverel.util;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.Test;

import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.UpdateProductFragment;

public class InputRulesTest extends AppTestCase {

	@Test
	public void mobileNumbersAndIdNumbers() {
		assertTrue(TextValidator.isMobileNumber("19912345678"));
		// The rejected numbers cover a 12 prefix, 10 digits, 12 digits, a letter in place of a
		// digit, and null.
		for (String bad : new String[] {"12912345678", "1391234567", "139123456789", "1391234567a", null}) {
			assertFalse(bad, TextValidator.isMobileNumber(bad));
		}
		assertTrue(TextValidator.isId("350305199001011234"));
		// A lowercase x is accepted as the eighteenth character.
		assertTrue(TextValidator.isId("35030519900101123x"));
		// Rejected here: 17 characters, 19 characters, an X that is not in the last place, and
		// null.
		for (String bad : new String[] {"35030519900101123", "3503051990010112345", "3503051990010112X4", null}) {
			assertFalse(bad, TextValidator.isId(bad));
		}
	}

	@Test
	public void cargoFormFieldsKeepTheirRangeAndDecimals() {
		FragmentActivity form = startFragment(UpdateProductFragment.class);
		EditText weight = (EditText) form.findViewById(R.id.cargo_weight);
		// Typed one key at a time, so each character is checked against what is already in the
		// field.
		type(weight, "999998.75");
		assertEquals("999998.75", weight.getText().toString());
		type(weight, "1000000");
		// The final 0 of 1000000 would push the value past what the field takes, so that key is
		// dropped and 100000 remains, while 999998.75 above is kept in full.
		assertEquals("100000", weight.getText().toString());
		type(weight, "12.345");
		// Only two decimals are kept: the 5 of 12.345 is dropped.
		assertEquals("12.34", weight.getText().toString());
		EditText vehicles = (EditText) form.findViewById(R.id.vehicle_required);
		type(vehicles, "350000");
		// The sixth digit of 350000 is dropped, leaving 35000.
		assertEquals("35000", vehicles.getText().toString());
	}

	/** Clears the field and types key by key, as the keyboard does. */
	private static void type(EditText field, String keys) {
		// Clearing first stops the new keys from being added to the previous value.
		field.setText("");
		for (char c : keys.toCharArray()) {
			// Appending to the Editable one character at a time sends each keystroke through the
			// field's filters separately.
			field.getText().append(c);
		}
	}
}
