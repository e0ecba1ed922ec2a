/*
 * Two callbacks, one for each kind of headset, each passed true when it connects and false when it
 * disconnects.
 */
package com.dorlerex.sdk.headset;

/**
 * Told by HeadsetPlugManager when a wired or Bluetooth headset comes or goes.
 */
public interface IHeadsetPlugListener {
    void notifyWiredHeadsetPlugged(boolean isPlugged);

    void notifyBluetoothHeadsetPlugged(boolean isPlugged);
}
