/*
 * Reports each fragment's visible period to AnalyticsEvents: page start after resume, page end
 * after pause.
 */
package app.ui.fragment;

import app.analytics2.AnalyticsEvents;

import roboguice.fragment.RoboFragment;

public class TrackedFragment extends RoboFragment {
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsEvents.onPageEnd(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.onPageStart(this);
    }
}
