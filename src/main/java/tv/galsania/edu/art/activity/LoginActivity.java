/*
 * Shows the login screen over the shared application background and waits for a login broadcast.
 * When either LOGIN_SUCCESS or LOGIN_WEIXIN arrives, it starts refreshing the cached user detail
 * and recent records and closes itself. Those requests then finish on the shared structs after
 * this screen is gone.
 */
package tv.galsania.edu.art.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import app.activity.TrackedActivity;
import app.support.StructCache;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.struct.impl.StructRecent;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

@ContentView(R.layout.activity_login)
public class LoginActivity extends TrackedActivity {

    @InjectView(R.id.bg)
    public View backgroundView;
    /**
     * Both structs come from StructCache, so the requests started here refresh the data that other
     * screens read.
     */
    public StructUserDetail userDetail = StructCache.getInstance().getUserDetail();
    public StructRecent recent = StructCache.getInstance().getRecent();

    private void onCreateEvent(@Observes OnCreateEvent event) {
        backgroundView.setBackgroundDrawable(((EduApplication)getApplicationContext()).getBackground());

        IntentFilter filter = new IntentFilter();
        filter.addAction("tv.galsania.edu.art.LOGIN_SUCCESS");
        filter.addAction("tv.galsania.edu.art.LOGIN_WEIXIN");
        // Registered on create and unregistered on destroy; the two must stay paired, or the
        // receiver outlives the screen.
        registerReceiver(loginReceiver, filter);
    }

    private void onDestroyEvent(@Observes OnDestroyEvent event) {
        unregisterReceiver(loginReceiver);
    }

    public BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tv.galsania.edu.art.LOGIN_SUCCESS") ||
                    intent.getAction().equals("tv.galsania.edu.art.LOGIN_WEIXIN")) {
                // The requests are only started here; the activity finishes at once without
                // waiting for their results.
                userDetail.request();
                recent.request();
                finish();
            }
        }
    };

}
