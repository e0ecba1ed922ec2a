/*
 * Only U and V are written; the Y plane keeps its allocated zeros.
 */
package com.dorlerex.sdk.video;

import java.nio.ByteBuffer;

/**
 * Stand-in: no texture is read. A texture converts to an all-black I420 buffer of its size
 * (Y = 0, U = V = 128).
 */
public class YuvConverter {

    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
        for (ByteBuffer plane : new ByteBuffer[] {i420.getDataU(), i420.getDataV()}) {
            while (plane.hasRemaining()) {
                plane.put((byte) 128);
            }
        }
        return i420;
    }

    public void release() {
    }
}
