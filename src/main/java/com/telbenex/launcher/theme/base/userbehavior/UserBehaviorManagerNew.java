package com.telbenex.launcher.theme.base.userbehavior;

import android.util.Log;

/**
 * Stand-in for the analytics client: its server is not part of this build, so each event is
 * written to the log under the tag "UserBehavior".
 */
public class UserBehaviorManagerNew {
    public static final String TAG = "UserBehavior";

    /**
     * @param keyValues alternating keys and values
     */
    public static void onClick(boolean force, String table, String... keyValues) {
        StringBuilder event = new StringBuilder(table);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            event.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i(TAG, event.toString());
    }
}
