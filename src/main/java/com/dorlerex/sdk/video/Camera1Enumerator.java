/*
 * Makes names from camera indices and maps a name back to its index by rebuilding each candidate
 * name. Facing questions are answered through Camera.getCameraInfo. createCapturer only checks
 * that the name resolves before building a CameraCapturer from it.
 */
package com.dorlerex.sdk.video;

import android.hardware.Camera;

/**
 * The host's cameras through android.hardware.Camera, named "Camera 0", "Camera 1", ... by index.
 */
public class Camera1Enumerator {

    /** No frames are captured, so whether they would go to a texture changes nothing. */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        // Names are numbered 0 to n-1 in index order, and a host with no cameras gets an empty
        // array.
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i;
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        // An unknown name gives -1 from facing, so it is neither front- nor back-facing.
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /** Null for a name that is not one of getDeviceNames(). The events handler is not used. */
    public CameraCapturer createCapturer(String deviceName, Object eventsHandler) {
        return index(deviceName) < 0 ? null : new CameraCapturer(deviceName);
    }

    /**
     * The camera count is read on every call, so a name such as "Camera 2" on a two-camera host
     * returns -1, and null matches no name.
     */
    private static int index(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (("Camera " + i).equals(deviceName)) {
                return i;
            }
        }
        return -1;
    }

    /** The camera's CameraInfo.facing, or -1 for an unknown name. */
    private static int facing(String deviceName) {
        int index = index(deviceName);
        if (index < 0) {
            return -1;
        }
        // getCameraInfo fills in the info object passed to it, and facing is read from it
        // afterwards.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }
}
