package tv.galsania.edu.art.player;
import static org.robolectric.Shadows.shadowOf;
import android.os.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class H10ScratchTest {
    @Test public void t() throws Exception {
        System.out.println("DBG a " + SystemClock.uptimeMillis());
        Thread.sleep(1000);
        System.out.println("DBG b " + SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG c " + SystemClock.uptimeMillis());
        new Handler(Looper.getMainLooper()).postDelayed(() -> System.out.println("DBG ran " + SystemClock.uptimeMillis()), 3000);
        new Thread(() -> new Handler(Looper.getMainLooper()).post(() -> {})).start();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG d " + SystemClock.uptimeMillis());
        System.out.println("DBG mode " + org.robolectric.annotation.LooperMode.Mode.class + " " + org.robolectric.shadows.ShadowLooper.looperMode());
    }
}
