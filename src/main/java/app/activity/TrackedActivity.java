/*
 * Activity base that reports each resume and pause to TCAgent, to AnalyticsEvents page and session
 * calls, and to the MiStatInterface page timer when DeviceChannel.isXiaomi() is true. Each report
 * runs after the super call.
 */
package app.activity;

import com.tendcloud.tenddata.TCAgent;

import app.analytics2.AnalyticsEvents;
import app.support.DeviceChannel;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import roboguice.activity.RoboActivity;

public class TrackedActivity extends RoboActivity {
    @Override
    public void onPause() {
        super.onPause();
        TCAgent.onPause(this);
        AnalyticsEvents.onPageEnd(this);
        AnalyticsEvents.onSessionEnd(this);
        if (DeviceChannel.isXiaomi()) {
            MiStatInterface.recordPageEnd();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TCAgent.onResume(this);
        AnalyticsEvents.onPageStart(this);
        AnalyticsEvents.onSessionStart(this);
        if (DeviceChannel.isXiaomi()) {
            // Every subclass is recorded under TrackedActivity's class name, not its own.
            MiStatInterface.recordPageStart(this, TrackedActivity.class.getName());
        }
    }
}
