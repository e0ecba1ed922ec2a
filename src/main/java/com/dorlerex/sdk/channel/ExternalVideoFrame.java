package com.dorlerex.sdk.channel;

/**
 * A plain holder. format should be one of the FORMAT_ constants, and nothing here enforces that or
 * checks consistency between fields.
 */
public class ExternalVideoFrame {
    /**
     * I420 pixel format.
     */
    public static final int FORMAT_I420 = 1;
    /**
     * Nv21 pixel format.
     */
    public static final int FORMAT_NV21 = 2;
    /**
     * Nv12 pixel format.
     */
    public static final int FORMAT_NV12 = 3;
    /**
     * Texture 2D format.
     */
    public static final int FORMAT_TEXTURE_2D = 4;
    /**
     * Texture OES format.
     */
    public static final int FORMAT_TEXTURE_OES = 5;

    /**
     * -1 for None
     */
    public static final int BUFFER_TYPE_NONE = -1;
    /**
     * Bytebuffer type
     */
    public static final int BUFFER_TYPE_BUFFER = 1;
    /**
     * Byte array type
     */
    public static final int BUFFER_TYPE_ARRAY = 2;
    /**
     * Texture type
     */
    public static final int BUFFER_TYPE_TEXTURE = 3;

    /**
     * The video pixel format.
     */
    public int format = FORMAT_I420;
    /**
     * Timestamp of the video frame.
     */
    public long timeStamp = 0;
    /**
     * Line spacing of the incoming video frame, namely the width of the stride buffer.
     */
    public int stride = 0;
    /**
     * Height of the incoming video frame, namely height of the stride buffer.
     */
    public int height = 0;
    /**
     * ID of the incoming texture buffer.
     */
    public int textureID = 0;
    /**
     * The incoming transformation matrix of the texture data.
     */
    public float[] transform = null;

    /**
     * The incoming video frame data.
     */
    public byte[] buf = null;
    /**
     * The crop edges and rotation default to 0, and this class sets no range on them.
     */
    public int cropLeft = 0;

    public int cropTop = 0;

    public int cropRight = 0;

    public int cropBottom = 0;
    public int rotation = 0;
}
