/*
 * The userdata argument is whatever the caller registered along with this callback.
 */
package com.dorlerex.sdk;

/**
 * Called when a monitored tone is detected.
 */
public interface QttToneReceiveCallback {
    void onToneReceived(String toneName, long toneStartTime, long now, Object userdata);
}
