package com.dorlerex.sdk.video;

/**
 * Stand-in: the stand-in CameraCapturer delivers no frames, so nothing is called on an observer.
 */
public interface CapturerObserver {
}
