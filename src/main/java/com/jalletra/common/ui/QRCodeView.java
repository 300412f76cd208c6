/*
 * Encodes the string with ZXing's QRCodeWriter into a BitMatrix, copies each module into an ARGB
 * pixel array and displays the resulting Bitmap. A WriterException is printed and clears the image
 * rather than propagating.
 */
package com.jalletra.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the QR code of the text given to setData, black on white.
 */
public class QRCodeView extends ImageView {
    /**
     * This is the requested width and height in pixels. The writer may return a larger matrix when
     * the code needs more modules, which is why the loop reads the matrix's own size instead of
     * SIZE.
     */
    private static final int SIZE = 256;

    /**
     * This two-argument constructor is the one Android calls when the view is inflated from XML.
     */
    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null or empty text shows nothing; callers may set the data before it has loaded.
     */
    public void setData(String data) {
        if (TextUtils.isEmpty(data)) {
            setImageBitmap(null);
            return;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // The array holds one int per module in row-major order. At 256 by 256 that is 65536
            // entries.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Module (x, y) goes to index y * width + x. For example, x 3 and y 2 in a
                    // 256-wide matrix land at 2 * 256 + 3 = 515.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            e.printStackTrace();
            setImageBitmap(null);
        }
    }
}
