/*
 * Declares the hook that captured audio bytes arrive through, together with the userdata the
 * caller registered.
 */
package com.dorlerex.sdk;

/**
 * Receives captured audio. data is reused between calls, so only its first length bytes are
 * current and a callback must copy what it keeps.
 */
public interface QttCaptureCallbak {
    void onCapture(byte[] data, int length, Object userdata);
}
