/*
 * Turns Bluetooth headset profile broadcasts into HeadsetPlugManager's Bluetooth notifications,
 * which fan out to every registered listener.
 */
package com.dorlerex.sdk.headset;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports a Bluetooth headset's connection state to HeadsetPlugManager: connected is plugged,
 * disconnected is unplugged. Other states and actions are left alone.
 */
public class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns at once, so this receiver reacts only to headset connection
        // changes.
        if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // If EXTRA_STATE is missing the default is STATE_DISCONNECTED, so such an intent is
        // reported as unplugged.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            HeadsetPlugManager.getInstance().notifyBluetoothHeadsetPlugged(true);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            HeadsetPlugManager.getInstance().notifyBluetoothHeadsetPlugged(false);
        }
    }
}
