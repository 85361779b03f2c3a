/*
 * Turns a string into a square black-and-white QR code bitmap. Returns null for null or empty
 * content, or when encoding fails.
 */
package app.support;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * 二维码
 */
public class QrCode {

    /**
     * Side length in pixels, used whenever the requested size is 0 or negative.
     */
    public static int defaultSize = 240;

    public static Bitmap encode(String content) {
        return encodeSized(content, 0);
    }

    public static Bitmap encodeSized(String content, int size) {
        try {
            if (size <= 0) {
                size = defaultSize;
            }

            if ((content == null) || ("".equals(content)) || (content.length() < 1)) {
                return null;
            }

            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // UTF-8 lets non-ASCII text encode, and the margin hint keeps a one-module quiet zone
            // around the code.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Row-major pixel buffer: point (w, h) sits at h * size + w. For example, w 5 and h 2
            // with size 240 land at index 485.
            int[] pixels = new int[size * size];

            for (int h = 0; h < size; h++) {
                for (int w = 0; w < size; w++) {
                    if (matrix.get(w, h)) {
                        pixels[h * size + w] = Color.BLACK;
                    } else {
                        pixels[h * size + w] = Color.WHITE;
                    }
                }
            }

            // RGB_565 has no alpha, which is enough for black and white and uses half the memory
            // of ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            return bitmap;
        } catch (WriterException gex) {
            gex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

}
