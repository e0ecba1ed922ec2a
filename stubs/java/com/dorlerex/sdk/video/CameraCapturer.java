/*
 * initialize ignores its arguments, and size and rate keep their last values after stopCapture.
 */
package com.dorlerex.sdk.video;

import android.content.Context;

/**
 * Stand-in: no camera device is opened and no frames are delivered. It keeps the camera name, the
 * requested size and frame rate, and whether it is capturing.
 */
public class CameraCapturer {
    private final String cameraName;
    private int width;
    private int height;
    private int frameRate;
    private boolean capturing;

    public CameraCapturer(String cameraName) {
        this.cameraName = cameraName;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    public void startCapture(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public String getCameraName() {
        return cameraName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isCapturing() {
        return capturing;
    }
}
