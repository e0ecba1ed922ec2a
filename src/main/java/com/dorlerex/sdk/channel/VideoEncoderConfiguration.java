/*
 * A mutable settings object whose public fields are read and written directly, with nothing here
 * checking their values.
 */
package com.dorlerex.sdk.channel;

/**
 * A plain holder for the video encoder settings handed to setVideoEncoderConfiguration. The
 * defaults are a size and rate a camera capture can start with.
 */
public class VideoEncoderConfiguration {
    /**
     * How the encoded video follows the device orientation.
     */
    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_ADAPTIVE(0),
        ORIENTATION_MODE_FIXED_LANDSCAPE(1),
        ORIENTATION_MODE_FIXED_PORTRAIT(2);

        /**
         * The integer for each mode follows declaration order, 0 to 2, and getValue exposes it to
         * code that needs a number rather than the enum.
         */
        private final int value;

        ORIENTATION_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Each configuration builds its own VideoDimensions, so changing one instance's width leaves
     * other instances unchanged.
     */
    public VideoDimensions dimensions = new VideoDimensions(640, 480);
    public int frameRate = 15;
    public int minFrameRate = -1;
    public int bitrate = 0;
    public int minBitrate = -1;
    public ORIENTATION_MODE orientationMode = ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
    public int mirrorMode = 0;
}
