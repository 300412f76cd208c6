package com.jalletra.common.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalletra.cargomanager.AppTestCase;
import com.jalletra.cargomanager.R;
import com.jalletra.cargomanager.fragment.CargoManagementDetailEditFragment;

/** The cargo detail's QR code decodes back to the cargo's link. */
public class QRCodeViewTest extends AppTestCase {
	@Test
	public void cargoQRCodeDecodesToItsCidLink() throws Exception {
		loginValidated();
		Intent extras = new Intent().putExtra("key.cargo.id", "" + publishCargo());
		FragmentActivity detail = openController(CargoManagementDetailEditFragment.class, extras.getExtras());
		TextView cid = detail.findViewById(R.id.cargo_cid);
		waitFor(() -> cid.getText().toString().startsWith("货运号: 2"));

		Bitmap code = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		assertEquals("http://m.freight.example/cargo?cid=" + cid.getText().toString().substring(5), text);
	}
}
