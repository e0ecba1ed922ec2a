/*
 * The shared context is ignored; dispose quits without waiting for the thread.
 */
package com.dorlerex.sdk.video;

import android.os.HandlerThread;

/**
 * Stand-in: no SurfaceTexture is made. It only runs a HandlerThread of the given name until
 * dispose().
 */
public class SurfaceTextureHelper {
    private final HandlerThread thread;

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    public void dispose() {
        thread.quit();
    }
}
