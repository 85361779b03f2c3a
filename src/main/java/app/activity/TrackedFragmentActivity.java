/*
 * Fragment activity base that starts an AnalyticsEvents session on each resume and ends it on each
 * pause, after the super call.
 */
package app.activity;

import app.analytics2.AnalyticsEvents;

import roboguice.activity.RoboFragmentActivity;

public class TrackedFragmentActivity extends RoboFragmentActivity {
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsEvents.onSessionEnd(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.onSessionStart(this);
    }
}
