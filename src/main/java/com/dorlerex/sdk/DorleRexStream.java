/*
 * Wraps one native audio stream handle with a small state machine: a stream starts as inited,
 * start moves it to started, stop returns it to inited, and free ends it. Codec, RTP and
 * file-input settings apply only while inited, while mute, volume and playback apply only while
 * started. Outgoing audio is copied into one direct buffer for native playback. Captured audio
 * arrives through another direct buffer that nativeOnCaptureBuffer copies into a Java array for
 * the callback. start, stop, free and setCaptureCb share the engine's lock.
 */
package com.dorlerex.sdk;

import android.content.Context;
import android.media.AudioManager;

import java.nio.ByteBuffer;

public class DorleRexStream {

    /**
     * Native handle supplied by DorleRexEngine.createStream; only the constructor sets it.
     */
    private long nativeStreamPtr;
    /**
     * Null when constructed with -1, which makes every method that requires inited or started do
     * nothing and makes start return -1.
     */
    private QttStreamStatus streamStatus;
    private QttCaptureCallbak qttCaptureCallbak;
    private byte[] buffer;
    private ByteBuffer outPayloadByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
    private ByteBuffer inPayloadByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
    private static Object mutex = DorleRexEngine.mutex;
    private Object userdata;
    private AudioManager mAudioManager;
    /**
     * Audio mode saved by start and put back by stop or by a failed start.
     */
    private int lastAudioMode;
    private Context mContext;

    public DorleRexStream(Context context, long nativeStreamPtr) {
        if (nativeStreamPtr != -1) {
            this.mContext = context;
            this.nativeStreamPtr = nativeStreamPtr;
            this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.streamStatus = QttStreamStatus.inited;
        }
    }

    /**
     * Applies only in the inited state, that is before start or after stop; calls in other states
     * are dropped silently.
     */
    public void setCodecParams(String codecMime, int numChannels, int sampleRate, int audioBitrate) {
        if (streamStatus == QttStreamStatus.inited) {
            nativeSetCodecParams(nativeStreamPtr, codecMime, numChannels, sampleRate, audioBitrate);
        }
    }

    public void setRtpParams(int localRtpPort, int localRtcpPort, String remoteIP, int remoteRtpPort, int remoteRtcpPort, int mode, int ssrc, int idx) {
        if (streamStatus == QttStreamStatus.inited) {
            nativeSetRtpParams(nativeStreamPtr, localRtpPort, localRtcpPort, remoteIP, remoteRtpPort, remoteRtcpPort, mode, ssrc, idx);
        }
    }

    public void setAsFileInput(int channel, int sampleRate) {
        if (streamStatus == QttStreamStatus.inited) {
            nativeSetAsFileInput(nativeStreamPtr, channel, sampleRate);
        }
    }

    /**
     * Not gated by status, so it can be set before or after start; allocates a fresh 2048-byte
     * copy array on each call.
     */
    public void setCaptureCb(QttCaptureCallbak streamCaptureCB, Object userData) {
        synchronized (mutex) {
            this.qttCaptureCallbak = streamCaptureCB;
            this.userdata = userData;
            buffer = new byte[2048];
            nativeSetPayloadCallback(nativeStreamPtr, outPayloadByteBuf);
        }
    }

    /**
     * Saves the current audio mode, then switches to MODE_IN_COMMUNICATION before starting.
     * Returns the native result, where only 0 moves the status to started; any other result puts
     * the saved mode back. Returns -1 when the stream is not in the inited state.
     */
    public int start() {
        synchronized (DorleRexEngine.mutex) {
            if (streamStatus == QttStreamStatus.inited) {
                lastAudioMode = mAudioManager.getMode();
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int res = nativeStart(nativeStreamPtr);
                if (res == 0) {
                    streamStatus = QttStreamStatus.started;
                } else {
                    mAudioManager.setMode(lastAudioMode);
                }
                return res;
            }

            return -1;
        }
    }

    public void mute(boolean isMute) {
        if (streamStatus == QttStreamStatus.started) {
            nativeMute(nativeStreamPtr, isMute);
        }
    }

    public void setOutputVolume(float volume) {
        if (streamStatus == QttStreamStatus.started) {
            nativeOutputSetVolume(nativeStreamPtr, volume);
        }
    }

    public void setInputVolume(float volume) {
        if (streamStatus == QttStreamStatus.started) {
            nativeInputSetVolume(nativeStreamPtr, volume);
        }
    }

    /**
     * Only a started stream is stopped; it restores the saved audio mode and returns to inited, so
     * it can be reconfigured and started again.
     */
    public void stop() {
        synchronized (DorleRexEngine.mutex) {
            if (streamStatus == QttStreamStatus.started) {
                nativeStop(nativeStreamPtr);
                mAudioManager.setMode(lastAudioMode);
                streamStatus = QttStreamStatus.inited;
            }
        }
    }

    /**
     * A started stream is stopped first, which puts back the audio mode saved by start. After
     * free, every status-gated method does nothing, and repeated free calls also do nothing.
     */
    public void free() {
        synchronized (DorleRexEngine.mutex) {
            if (streamStatus != QttStreamStatus.free) {
                stop();
                nativeFree(nativeStreamPtr);
                streamStatus = QttStreamStatus.free;
            }
        }
    }

    /**
     * Copies length bytes from payloadData starting at offset into the 4096-byte direct buffer and
     * passes the count separately; a length above 4096 throws BufferOverflowException. Dropped
     * unless started.
     */
    public void playBuffer(byte[] payloadData, int offset, int length) {
        if (streamStatus == QttStreamStatus.started) {
            inPayloadByteBuf.clear();
            inPayloadByteBuf.position(0);
            inPayloadByteBuf.put(payloadData, offset, length);
            nativePlayBuffer(nativeStreamPtr, inPayloadByteBuf, length);
        }
    }

    /**
     * Reads from a 4096-byte direct buffer but copies into a 2048-byte array, so length must stay
     * at or below 2048.
     */
    private void nativeOnCaptureBuffer(int length) {
        if (qttCaptureCallbak != null) {
            outPayloadByteBuf.position(0);
            outPayloadByteBuf.get(buffer, 0, length);
            qttCaptureCallbak.onCapture(buffer, length, userdata);
            outPayloadByteBuf.position(0);
            outPayloadByteBuf.clear();
        }
    }

    private native void nativeSetCodecParams(long nativeStreamPtr, String codecMime, int numChannels, int sampleRate, int audioBitrate);

    private native void nativeSetRtpParams(long nativeStreamPtr, int localRtpPort, int localRtcpPort, String remoteIP, int remoteRtpPort, int remoteRtcpPort, int mode, int ssrc, int idx);

    private native void nativeSetFileParams(long nativeFilePlayerPtr, String fullPathName);

    private native int nativeStart(long nativeStreamPtr);

    private native void nativeMute(long nativeStreamPtr, boolean isMute);

    private native void nativeOutputSetVolume(long nativeStreamPtr, float vol);

    private native void nativeInputSetVolume(long nativeStreamPtr, float vol);

    private native void nativeStop(long nativeStreamPtr);

    private native void nativeFree(long nativeStreamPtr);

    private native void nativeSetPayloadCallback(long nativeStreamPtr, ByteBuffer buffer);

    private native void nativePlayBuffer(long nativeStreamPtr, ByteBuffer payloadData, int length);

    private native void nativeSetAsFileInput(long nativeStreamPtr, int channel, int sampleRate);


    /**
     * Size in bytes of both direct buffers; as a compile-time constant it can be used by the field
     * initializers above its declaration.
     */
    private static final int BUFSIZE = 4096;
}
