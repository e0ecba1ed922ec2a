/*
 * Connects the wired headset broadcast to HeadsetPlugManager's wired notification.
 */
package com.dorlerex.sdk.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports ACTION_HEADSET_PLUG to HeadsetPlugManager: extra "state" 1 is plugged, 0 unplugged.
 */
public class HeadsetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the hasExtra check, a missing "state" would read as 0 and be reported as
        // unplugged. Any value other than 1, such as 2, also counts as unplugged.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.hasExtra("state")) {
            HeadsetPlugManager.getInstance().notifyWiredHeadsetPlugged(intent.getIntExtra("state", 0) == 1);
        }
    }
}
