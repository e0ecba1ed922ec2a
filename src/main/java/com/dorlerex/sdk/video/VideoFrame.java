/*
 * Nests three interfaces: Buffer for any frame storage, I420Buffer adding access to planes and
 * strides, and TextureBuffer adding only a texture Type. The implementations in this package are
 * JavaI420Buffer, NV12Buffer, NV21Buffer and TextureBufferImpl.
 */
package com.dorlerex.sdk.video;

/**
 * The buffer kinds a video frame carries: raw pixels, I420 planes or a GL texture.
 */
public interface VideoFrame {

    interface Buffer {
        int getWidth();

        int getHeight();

        /**
         * In this package, JavaI420Buffer returns itself, NV12Buffer and NV21Buffer return a new
         * packed copy, and TextureBufferImpl delegates to its YuvConverter.
         */
        I420Buffer toI420();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);

        /**
         * The package's implementations that take a callback run it here at most once, and
         * JavaI420Buffer does nothing.
         */
        void release();
    }

    interface I420Buffer extends Buffer {
        java.nio.ByteBuffer getDataY();

        java.nio.ByteBuffer getDataU();

        java.nio.ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }
    }
}
