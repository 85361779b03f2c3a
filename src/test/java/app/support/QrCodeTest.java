package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        // The finder pattern's dark corner sits just inside the one-module margin.
        assertEquals(Color.BLACK, bitmap.getPixel(12, 12) | 0xff000000);
        assertNull(QrCode.encode(""));
        assertNull(QrCode.encode(null));
    }
}
