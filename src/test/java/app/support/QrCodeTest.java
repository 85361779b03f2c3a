/*
 * Checks that QrCode.encode turns text into a bitmap that the ZXing reader decodes back to the
 * same text, and that it returns null for empty or null input. The test runs under Robolectric
 * with native graphics so that real pixels can be read.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

    @Test
    public void encodesTextAndNothingForEmpty() throws Exception {
        // The encoded text is a short URL, so the round trip covers characters such as ':' and
        // '/'.
        Bitmap bitmap = QrCode.encode("http://127.0.0.1:8761/login");
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Reads the bitmap's ARGB pixels into a ZXing luminance source, binarizes it and decodes
        // it with the plain QR reader, as a phone scanning the screen would.
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("http://127.0.0.1:8761/login", new QRCodeReader().decode(read).getText());
        // Both empty and null input must give null rather than an empty bitmap.
        assertNull(QrCode.encode(""));
        assertNull(QrCode.encode(null));
    }
}
