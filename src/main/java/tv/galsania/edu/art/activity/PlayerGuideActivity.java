/*
 * Shows a full-screen guide image and closes on any key. The image is set through ViewRecycler on
 * create and released through it on destroy, so the two calls stay paired.
 */
package tv.galsania.edu.art.activity;

import android.view.KeyEvent;
import android.widget.ImageView;

import app.activity.TrackedActivity;
import app.support.ViewRecycler;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;

@ContentView(R.layout.activity_player_guide)
public class PlayerGuideActivity extends TrackedActivity {

    @InjectView(R.id.image)
    public ImageView image;

    @SuppressWarnings("unused")
    private void onCreateEvent(@Observes OnCreateEvent event) {
        ViewRecycler.setImage(image, R.drawable.bg_player_guide);
    }

    @SuppressWarnings("unused")
    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        ViewRecycler.recycleView(image);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, including navigation keys, closes the screen; returning true stops any
        // further handling of the key.
        finish();
        return true;
    }
}
