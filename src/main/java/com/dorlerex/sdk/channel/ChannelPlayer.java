package com.dorlerex.sdk.channel;

import java.nio.ByteBuffer;

/**
 * chanel item player class for playing net audio
 */
public class ChannelPlayer {
    /**
     * Both payload buffers are direct and sized 10240 bytes. A write of a larger byte array makes
     * put throw.
     */
    private static final int BUFSIZE = 10240;
    private long mPlayerPtr = 0;
    private ByteBuffer inPayloadByteBuf = null;
    private ByteBuffer outPayloadByteBuf = null;
    private DataObserver mDataReader = null;

    /**
     * A zero pointer leaves mPlayerPtr 0 and inPayloadByteBuf null.
     */
    protected ChannelPlayer(long ptr) {
        if (ptr != 0) {
            mPlayerPtr = ptr;
            inPayloadByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        }
    }

    /**
     * set data observer with data observer
     *
     * @param reader the data observer;
     * @return 0 for success others for error
     */
    public int setDataReader(DataObserver reader) {
        // The output buffer is allocated once and reused by later calls. The reader is stored only
        // when native registration returns 0.
        if (outPayloadByteBuf == null) {
            outPayloadByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        }
        if (nativeSetDataReader(mPlayerPtr, outPayloadByteBuf, 444) == 0) {
            mDataReader = reader;
            return 0;
        }
        return -1;
    }

    public int setDataReader(DataObserver reader, long readerId) {
        if(null == outPayloadByteBuf) {
            outPayloadByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        }
        // The reader is stored only when native setup returns 0; any other result gives -1 and
        // keeps the previous reader.
        if(0 == nativeSetDataReader(mPlayerPtr, outPayloadByteBuf, readerId)) {
            mDataReader = reader;
            return 0;
        }
        return -1;
    }

    /**
     * start the channel item player
     *
     * @return 0 for success others for error
     */
    public int start() {
        return nativeStart(mPlayerPtr);
    }

    /**
     * pause the station
     *
     * @param pause is paused
     */
    public void pause(boolean pause) {
        nativePause(mPlayerPtr, pause);
    }

    /**
     * write data
     *
     * @param payload     payload data
     * @param startCursor start consume of the data
     * @param amount      number of data
     * @return 0 for success others for error
     */
    public int write(byte[] payload, int startCursor, int amount) {
        // Copies amount bytes starting at startCursor into the direct buffer at index 0. Native
        // code reads that many bytes from it.
        inPayloadByteBuf.clear();
        inPayloadByteBuf.position(0);
        inPayloadByteBuf.put(payload, startCursor, amount);
        return nativeWrite(mPlayerPtr, inPayloadByteBuf, amount);
    }

    /**
     * write the payload
     *
     * @param payload payload data
     * @param amount  length
     * @return 0 for success others for error
     */
    public int write(ByteBuffer payload, int amount) {
        // The buffer goes straight to native code without copying. amount is not checked against
        // its capacity.
        return nativeWrite(mPlayerPtr, payload, amount);
    }

    /**
     * adjust the volume
     *
     * @param vol the volume
     */
    public void adjustVolume(int vol) {
        nativeAdjustVolume(mPlayerPtr, vol);
    }

    /**
     * stop player
     */
    public void stop() {
        nativeStop(mPlayerPtr);
    }

    /**
     * delete player
     */
    public void delete() {
        // Afterwards the pointer is 0 and the input buffer is dropped. outPayloadByteBuf and the
        // reader are kept.
        nativeDelete(mPlayerPtr);
        mPlayerPtr = 0;
        inPayloadByteBuf = null;
    }

    /**
     * called to get data from sdk cache directly
     *
     * @param size data size
     * @return true for success others for error
     */
    private boolean onReadData(int size, long from) {
        // Called from native code with size valid bytes in outPayloadByteBuf. Returns false when
        // no output buffer was registered.
        if (outPayloadByteBuf != null) {
            if (mDataReader.onData(outPayloadByteBuf, size, from)) {
                return true;
            }
        }
        return false;

    }

    private native int nativeSetDataReader(long AudioPlayerPtr, ByteBuffer buffer, long from);

    private native int nativeStart(long AudioPlayerPtr);

    private native void nativePause(long AudioPlayerPtr, boolean pause);

    private native int nativeWrite(long AudioPlayerPtr, ByteBuffer data, int size);

    private native void nativeAdjustVolume(long PlayerPtr, int vol);

    private native void nativeStop(long AudioPlayerPtr);

    private native void nativeDelete(long AudioPlayerPtr);
}
