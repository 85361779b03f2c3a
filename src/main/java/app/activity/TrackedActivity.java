package app.activity;

import com.tendcloud.tenddata.TCAgent;

import app.analytics2.AnalyticsEvents;
import app.support.DeviceChannel;
import d.h.a.a.b_2;

import roboguice.activity.RoboActivity;

/**
 * Each resume below is paired with a pause here, so page and session starts and ends stay balanced
 * for both trackers.
 */
public class TrackedActivity extends RoboActivity {
    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPause(this);
        AnalyticsEvents.onPageEnd(this);
        AnalyticsEvents.onSessionEnd(this);
        // This hook is guarded by the same channel check as its start call in onResume.
        if (DeviceChannel.isXiaomi()) {
            b_2.c();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TCAgent.onResume(this);
        AnalyticsEvents.onPageStart(this);
        AnalyticsEvents.onSessionStart(this);
        if (DeviceChannel.isXiaomi()) {
            b_2.a(this, TrackedActivity.class.getName());
        }
    }
}
