// Stand-in for Xiaomi's MiStat analytics SDK (com.xiaomi.mistatistic.sdk.MiStatInterface), which no
// public Maven registry serves. Analytics is not rebuilt: every call does nothing.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {
    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void recordPageStart(Context context, String pageName) {
    }

    public static void recordPageEnd() {
    }
}
