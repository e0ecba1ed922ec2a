/*
 * Base class for receiving captured and rendered video frames, each delivered as a VideoFrame that
 * holds per-plane buffers and strides together with type, size, rotation and render time.
 * Subclasses must implement the two callbacks. The three preference getters return defaults that a
 * subclass may override: YUV420 format, and neither rotation nor mirroring applied.
 */
package com.dorlerex.sdk.channel;

import java.nio.ByteBuffer;

public abstract class IVideoFrameObserver {

    /**
     * The fields are public and mutable, and the constructor stores the buffer references it is
     * given without copying them.
     */
    public static class VideoFrame {
        public int type;
        public int width;
        public int height;
        public int yStride;
        public int uStride;
        public int vStride;

        public ByteBuffer yBuffer;
        public ByteBuffer uBuffer;
        public ByteBuffer vBuffer;
        public int rotation;
        public long renderTimeMs;

        public VideoFrame(int type,
                          int width,
                          int height,
                          int yStride,
                          int uStride,
                          int vStride,
                          ByteBuffer yBuffer,
                          ByteBuffer uBuffer,
                          ByteBuffer vBuffer,
                          int rotation,
                          long renderTimeMs) {
            this.type = type;
            this.width = width;
            this.height = height;
            this.yStride = yStride;
            this.uStride = uStride;
            this.vStride = vStride;
            this.yBuffer = yBuffer;
            this.uBuffer = uBuffer;
            this.vBuffer = vBuffer;
            this.rotation = rotation;
            this.renderTimeMs = renderTimeMs;
        }

        /**
         * The buffers are printed with ByteBuffer.toString, which shows position, limit and
         * capacity but not the pixel data.
         */
        @Override
        public String toString() {
            return "VideoFrame{" +
                "type=" + type +
                ", width=" + width +
                ", height=" + height +
                ", yStride=" + yStride +
                ", uStride=" + uStride +
                ", vStride=" + vStride +
                ", yBuffer=" + (yBuffer == null ? "null" : yBuffer.toString()) +
                ", uBuffer=" + (uBuffer == null ? "null" : uBuffer.toString()) +
                ", vBuffer=" + (vBuffer == null ? "null" : vBuffer.toString()) +
                ", rotation=" + rotation +
                ", renderTimeMs=" + renderTimeMs +
                '}';
        }
    }

    /**
     * These are the values getVideoFormatPreference can return; the default is 0.
     */
    public static final int FRAME_TYPE_YUV420 = 0;
    public static final int FRAME_TYPE_YUV422 = 1;
    public static final int FRAME_TYPE_RGBA = 2;

    public int getVideoFormatPreference() {
        return FRAME_TYPE_YUV420;
    }

    public boolean getRotationApplied() {
        return false;
    }

    public boolean getMirrorApplied() {
        return false;
    }

    public abstract boolean onCaptureVideoFrame(VideoFrame vf);

    public abstract boolean onRenderVideoFrame(int uid, VideoFrame vf);
}
