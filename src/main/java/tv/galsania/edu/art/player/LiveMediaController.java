package tv.galsania.edu.art.player;

import android.content.Context;
import android.util.AttributeSet;

import tv.galsania.edu.art.R;

/**
 * Same behaviour with live_controller_layout. That layout still needs the speed view, which
 * onLayoutInflated uses without a null check.
 */
public class LiveMediaController extends AndroidMediaController {
    public LiveMediaController(Context context) {
        super(context);
    }

    public LiveMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutResId(boolean landscape) {
        return R.layout.live_controller_layout;
    }
}
