package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {

    @Test
    public void encodesTextAndNothingForEmpty() {
        Bitmap bitmap = QrCode.encode("http://127.0.0.1:8761/login");
        assertEquals(240, bitmap.getWidth());
        int dark = 0;
        for (int x = 0; x < 240; x++) {
            dark += bitmap.getPixel(x, 120) == Color.BLACK ? 1 : 0;
        }
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        assertTrue(dark > 0);
        assertNull(QrCode.encode(""));
        assertNull(QrCode.encode(null));
    }
}
