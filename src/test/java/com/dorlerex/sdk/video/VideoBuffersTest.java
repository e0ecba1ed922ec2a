/*
 * Checks the video buffer classes: planes written into a JavaI420Buffer, NV21 and NV12 byte
 * layouts, and texture buffers all convert to I420 and crop to the expected pixels; release
 * callbacks run once; and a GL matrix converts to an android.graphics.Matrix. px prints each
 * plane's whole capacity as unsigned values, commas within a plane and a bar after it, so results
 * compare as one string.
 */
package com.dorlerex.sdk.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoBuffersTest {
    private static byte[] seq(int n) {
        byte[] b = new byte[n];
        // Indexes 0..15 keep their value and later ones become 100 and up, so luma and chroma
        // bytes are told apart at a glance.
        for (int i = 0; i < n; i++) b[i] = (byte) (i < 16 ? i : 84 + i);
        return b;
    }

    private static String px(VideoFrame.I420Buffer b) {
        StringBuilder s = new StringBuilder();
        for (ByteBuffer p : new ByteBuffer[] {b.getDataY(), b.getDataU(), b.getDataV()}) {
            assertTrue(p.isDirect());
            for (int i = 0; i < p.capacity(); i++) s.append(p.get(i) & 0xff).append(i + 1 < p.capacity() ? "," : "|");
        }
        return s.toString();
    }

    @Test
    public void i420PlanesKeepDataPutThroughSeparateViews() {
        // Odd sizes round the chroma planes up: 5x3 gives Y 15 bytes, U and V 3x2 = 6 bytes,
        // strides 5, 3 and 3.
        JavaI420Buffer odd = JavaI420Buffer.allocate(5, 3);
        assertArrayEquals(new int[] {15, 6, 6, 5, 3, 3}, new int[] {odd.getDataY().capacity(), odd.getDataU().capacity(),
                odd.getDataV().capacity(), odd.getStrideY(), odd.getStrideU(), odd.getStrideV()});
        byte[] buf = seq(24);
        JavaI420Buffer b = JavaI420Buffer.allocate(4, 4);
        b.getDataY().put(buf, 0, 16);
        b.getDataY().flip();
        b.getDataU().put(buf, 16, 4);
        b.getDataU().flip();
        b.getDataV().put(buf, 20, 4);
        b.getDataV().flip();
        assertEquals("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15|100,101,102,103|104,105,106,107|", px(b.toI420()));
        // Crop at x 2, y 0, 2 wide and 4 high, kept at that size: Y keeps columns 2 and 3 of each
        // row, the chroma planes column 1, so U 101,103 and V 105,107.
        assertEquals("2,3,6,7,10,11,14,15|101,103|105,107|", px(b.cropAndScale(2, 0, 2, 4, 2, 4).toI420()));
    }

    @Test
    public void nv21ConvertsAndCrops() {
        NV21Buffer b = new NV21Buffer(seq(24), 4, 4, null);
        // The bytes after Y are V,U pairs: 100..107 splits into V 100,102,104,106 and U
        // 101,103,105,107.
        assertEquals("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15|101,103,105,107|100,102,104,106|", px(b.toI420()));
        assertEquals("10,11,14,15|107|106|", px(b.cropAndScale(2, 2, 2, 2, 2, 2).toI420()));
    }

    @Test
    public void nv12ConvertsAndCropsWithUvAfterStrideTimesHeight() {
        byte[] buf = new byte[36];
        // Stride 6 with two padding bytes of 99 per row; Y rows 0..3 hold 0..15, and the UV rows
        // start at stride × height = 24, not at 6 × 6 = 36, holding U,V pairs 100..107. No 99 in
        // the output shows the padding is skipped.
        for (int i = 0; i < 36; i++) buf[i] = (byte) (i % 6 > 3 ? 99 : i / 6 < 4 ? i / 6 * 4 + i % 6 : 84 + i / 6 * 4 + i % 6);
        NV12Buffer b = new NV12Buffer(4, 4, 6, 6, ByteBuffer.wrap(buf), null);
        assertEquals("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15|100,102,104,106|101,103,105,107|", px(b.toI420()));
        assertEquals("8,9,10,11,12,13,14,15|104,106|105,107|", px(b.cropAndScale(0, 2, 4, 2, 4, 2).toI420()));
    }

    @Test
    public void releaseCallbacksRunOnce() {
        int[] n = {0};
        Runnable r = () -> n[0]++;
        VideoFrame.Buffer[] bufs = {new NV21Buffer(seq(24), 4, 4, r), new NV12Buffer(4, 4, 4, 4, ByteBuffer.wrap(seq(24)), r),
                new TextureBufferImpl(4, 4, VideoFrame.TextureBuffer.Type.OES, 1, null, null, new YuvConverter(), r)};
        for (VideoFrame.Buffer b : bufs) {
            b.release();
            // Each buffer is released twice, yet the shared counter ends at 3, one run per buffer.
            b.release();
        }
        assertEquals(3, n[0]);
        VideoFrame.Buffer crop = bufs[2].cropAndScale(1, 1, 2, 3, 2, 3);
        // The result has the requested scale size, 2x3.
        assertEquals(2, crop.toI420().getWidth());
        assertEquals(3, crop.toI420().getHeight());
    }

    @Test
    public void glMatrixBecomesAndroidMatrix() {
        float[] gl = {2, 3, 0, 7, 4, 5, 0, 8, 0, 0, 1, 0, 10, 11, 0, 9};
        float[] v = new float[9];
        RendererCommon.convertMatrixToAndroidGraphicsMatrix(gl).getValues(v);
        // The 4x4 column-major GL matrix drops its z row and column: entries 0, 4, 12 make the
        // first row, 1, 5, 13 the second and 3, 7, 15 the third.
        assertArrayEquals(new float[] {2, 4, 10, 3, 5, 11, 7, 8, 9}, v, 0f);
    }
}
