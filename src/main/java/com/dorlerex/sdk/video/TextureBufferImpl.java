/*
 * Describes a texture with its size, type, id and transform, plus a release callback that runs
 * once. cropAndScale makes a new description without touching any pixels. I420 conversion hands
 * this object to YuvConverter.
 */
package com.dorlerex.sdk.video;

import android.graphics.Matrix;
import android.os.Handler;

/**
 * A GL texture with its size, type and transform. Its I420 form comes from its YuvConverter.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    /**
     * Not final, so release can clear it after running it once.
     */
    private Runnable releaseCallback;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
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

    /** Converts on the calling thread; toI420Handler is kept but not posted to. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return yuvConverter.convert(this);
    }

    /** The same texture, transform and converter at the cropped size, with no release callback. */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // The copy has a null callback, so releasing it runs nothing; the original's callback runs
        // only when the original itself is released.
        return new TextureBufferImpl(cropWidth, cropHeight, type, id, transformMatrix, toI420Handler, yuvConverter, null);
    }

    @Override
    public void release() {
        // The callback is cleared after running, so it runs at most once.
        if (releaseCallback != null) {
            releaseCallback.run();
            releaseCallback = null;
        }
    }
}
