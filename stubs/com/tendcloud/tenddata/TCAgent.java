// Stand-in for TalkingData's analytics SDK (com.tendcloud.tenddata.TCAgent), which no public Maven
// registry serves. Analytics is not rebuilt: every call does nothing.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

public class TCAgent {
    public static void init(Context context) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
