/*
 * Owns three direct planes whose sizes are fixed at construction, and serves as the I420 result
 * for every conversion in this package. NV12Buffer and NV21Buffer send their bytes through the
 * static cropAndScale, and this class's own cropAndScale passes its planes with a chroma step of
 * 1. Strides equal the plane widths, so rows are packed with no padding. toI420 returns this
 * object itself, and release does nothing.
 */
package com.dorlerex.sdk.video;

import java.nio.ByteBuffer;

/**
 * I420 planes in direct buffers: Y at full size, U and V at half width and half height (rounded
 * up). Each plane getter returns a new view of the whole plane from its start, so a caller's
 * put() and flip() on separate views leave the data in the plane for the next reader.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideUV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        this.strideY = width;
        // Rounding up covers odd sizes: a 5 x 5 frame gets strideUV 3 and chroma height 3, so Y is
        // 25 bytes and U and V are 9 bytes each.
        this.strideUV = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        this.dataY = ByteBuffer.allocateDirect(strideY * height);
        this.dataU = ByteBuffer.allocateDirect(strideUV * chromaHeight);
        this.dataV = ByteBuffer.allocateDirect(strideUV * chromaHeight);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    /**
     * Copies the crop of the source planes into a new buffer of the scaled size, nearest pixel.
     * The chroma planes are read every uvStep bytes, 1 for planar, 2 for interleaved chroma.
     */
    static JavaI420Buffer cropAndScale(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, ByteBuffer srcV, int srcStrideUV, int uvStep,
                                       int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        JavaI420Buffer dst = allocate(scaleWidth, scaleHeight);
        for (int y = 0; y < scaleHeight; y++) {
            // Rows are chosen nearest-pixel by multiplying before dividing: scaling 100 cropped
            // rows to 50 makes output row 10 read source row cropY + 20.
            int row = (cropY + y * cropHeight / scaleHeight) * srcStrideY;
            for (int x = 0; x < scaleWidth; x++) {
                // Absolute get and put count from each buffer's start and never move a position,
                // so callers' buffer positions are neither read nor changed.
                dst.dataY.put(y * dst.strideY + x, srcY.get(row + cropX + x * cropWidth / scaleWidth));
            }
        }
        for (int y = 0; y < (scaleHeight + 1) / 2; y++) {
            // Each output chroma row takes the luma source row for output row 2y and halves it:
            // with cropY 10, cropHeight 100 and scaleHeight 50, y = 3 gives (10 + 12) / 2 = row
            // 11.
            int row = (cropY + 2 * y * cropHeight / scaleHeight) / 2 * srcStrideUV;
            for (int x = 0; x < (scaleWidth + 1) / 2; x++) {
                // The halved luma column becomes a chroma sample index, times uvStep for the byte
                // offset: cropX 4 with no scaling and x = 3 gives (4 + 6) / 2 = 5, so byte 5 for
                // planar chroma or 10 for interleaved. U and V are read at the same i because the
                // interleaved callers pass one plane as a view shifted by one byte.
                int i = row + (cropX + 2 * x * cropWidth / scaleWidth) / 2 * uvStep;
                dst.dataU.put(y * dst.strideUV + x, srcU.get(i));
                dst.dataV.put(y * dst.strideUV + x, srcV.get(i));
            }
        }
        return dst;
    }

    /** A view of buffer from offset to its end. */
    static ByteBuffer at(ByteBuffer buffer, int offset) {
        // duplicate gives the view its own position, so the caller's buffer is untouched. slice
        // then makes index 0 of the result the byte at offset.
        ByteBuffer view = buffer.duplicate();
        view.position(offset);
        return view.slice();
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
    public ByteBuffer getDataY() {
        // dataY's position stays 0, because only absolute puts write to it and callers only ever
        // get slices, so every slice covers the whole plane.
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        // U and V share one stride, because both planes have the same half-width rows.
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // No copy is made, so writes through the returned planes change this buffer.
        return this;
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // A step of 1 fits here, because U and V are separate packed planes rather than
        // interleaved bytes.
        return cropAndScale(dataY, strideY, dataU, dataV, strideUV, 1, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /** The planes are plain direct buffers that the garbage collector frees, so nothing is released. */
    @Override
    public void release() {
    }
}
