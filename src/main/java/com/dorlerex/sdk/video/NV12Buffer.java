/*
 * Wraps NV12 bytes supplied by the caller without copying them, and converts to a new
 * JavaI420Buffer only when asked, through JavaI420Buffer's shared crop-and-scale routine. The
 * caller's release callback runs at most once.
 */
package com.dorlerex.sdk.video;

import java.nio.ByteBuffer;

/**
 * NV12 bytes: the Y plane (rows strideY apart), then at strideY * height rows of interleaved U
 * and V at half height, strideUV apart.
 */
public class NV12Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;
    private final int strideY;
    private final int strideUV;
    private final ByteBuffer buffer;
    /**
     * Not final, so release can clear it after running it once.
     */
    private Runnable releaseCallback;

    public NV12Buffer(int width, int height, int strideY, int strideUV, ByteBuffer buffer, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.strideY = strideY;
        this.strideUV = strideUV;
        this.buffer = buffer;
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
        // Converts at full size with no crop or scaling and gives a new packed copy. The cast
        // holds because the static cropAndScale always returns a JavaI420Buffer.
        return (VideoFrame.I420Buffer) cropAndScale(0, 0, width, height, width, height);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // The chroma bytes start right after the Y plane: with strideY 64 and height 48, at byte
        // 3072.
        ByteBuffer uv = JavaI420Buffer.at(buffer, strideY * height);
        // U is the first byte of each pair and V the second, so V is the chroma view shifted by
        // one. With step 2, index i reads U at i and V at i + 1.
        return JavaI420Buffer.cropAndScale(buffer, strideY, uv, JavaI420Buffer.at(uv, 1), strideUV, 2, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public void release() {
        // The callback is cleared after running, so repeated release calls do nothing, as does
        // release on a buffer built with a null callback.
        if (releaseCallback != null) {
            releaseCallback.run();
            releaseCallback = null;
        }
    }
}
