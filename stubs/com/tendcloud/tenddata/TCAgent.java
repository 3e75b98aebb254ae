// Stand-in for the TalkingData analytics SDK: it takes the calls Kutv makes and sends nothing.
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {

    public static void init(Context context, String appId, String channelId) {
    }

    /**
     * Installs no crash handler, unlike the SDK, which reports uncaught exceptions when this is
     * set true.
     */
    public static void setReportUncaughtExceptions(boolean report) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
