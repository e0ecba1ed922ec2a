/*
 * Does the same on-demand I420 conversion as NV12Buffer, but over a plain byte array whose strides
 * equal the width. Its chroma pairs are stored V first, then U.
 */
package com.dorlerex.sdk.video;

import java.nio.ByteBuffer;

/**
 * NV21 bytes: the Y plane (width by height), then rows of interleaved V and U at half height,
 * each row width bytes long.
 */
public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private Runnable releaseCallback;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return (VideoFrame.I420Buffer) cropAndScale(0, 0, width, height, width, height);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // wrap shares the array instead of copying it, so writes to data show up in any later
        // conversion.
        ByteBuffer y = ByteBuffer.wrap(data);
        // The chroma bytes start after width * height luma bytes, for example at byte 307200 for
        // 640 x 480.
        ByteBuffer vu = JavaI420Buffer.at(y, width * height);
        // V comes first in each pair, so the roles are swapped from NV12: U is the view shifted by
        // one byte and V is the unshifted view.
        return JavaI420Buffer.cropAndScale(y, width, JavaI420Buffer.at(vu, 1), vu, width, 2, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public void release() {
        // The callback is cleared after running, so it runs at most once however often release is
        // called.
        if (releaseCallback != null) {
            releaseCallback.run();
            releaseCallback = null;
        }
    }
}
