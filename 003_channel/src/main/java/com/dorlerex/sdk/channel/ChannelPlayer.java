package com.dorlerex.sdk.channel;

import java.nio.ByteBuffer;

public class ChannelPlayer {
	private static final int BUFSIZE = 10240;
	private long mPlayerPtr = 0;
	private ByteBuffer inPayloadByteBuf= null;
	private ByteBuffer outPayloadByteBuf= null;
	
	private DataObserver mDataReader = null;
	
	/**
	 * With ptr 0, no input buffer is allocated, so write(byte[], int, int) must not be used on
	 * such a player.
	 */
	protected ChannelPlayer(long ptr) {
		if(ptr != 0) {
			mPlayerPtr = ptr;
			inPayloadByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
		}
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
	
	public int start() {
		return nativeStart(mPlayerPtr);
	}
	
	public void pause(boolean val) {
		nativePause(mPlayerPtr, val);
	}
	
	/**
	 * length must be at most 10240, or put throws BufferOverflowException. The data is copied into
	 * the player's own direct buffer before the native call.
	 */
	public int write(byte[] buffer, int offset, int length) {
		inPayloadByteBuf.clear();
		inPayloadByteBuf.position(0);
		inPayloadByteBuf.put(buffer, offset, length);

		return nativeWrite(mPlayerPtr, inPayloadByteBuf, length);
	}

	public int write(ByteBuffer byteBuffer, int length) {
		return nativeWrite(mPlayerPtr, byteBuffer, length);	
	}
	
	public void adjustVolume(int vol) {
		nativeAdjustVolume(mPlayerPtr, vol);
	}

	public void stop() {
		nativeStop(mPlayerPtr);
	}

	public void delete() {
		nativeDelete(mPlayerPtr);
		mPlayerPtr = 0;

		inPayloadByteBuf = null;
	}
	
	/**
	 * Returns false until setDataReader has allocated the output buffer.
	 */
	private boolean  onReadData(int len,  long readerId) {
		if(null != outPayloadByteBuf) {
			if( mDataReader.onData(outPayloadByteBuf, len, readerId)) {
				return true;
			}
		}
		
		return false;
	}

	private native int nativeSetDataReader(long ptr, ByteBuffer byteBuffer, long readerId);
	private native int nativeStart(long ptr);
	private native void nativePause(long ptr, boolean pause);
	private native int nativeWrite(long ptr, ByteBuffer byteBuffer, int length);
	private native void nativeAdjustVolume(long ptr, int volume);
	private native void nativeStop(long ptr);
	private native void nativeDelete(long ptr);
}
