/*
 * Wraps a native audio engine as a process-wide singleton: me() hands out the one instance, init
 * creates the native handle, and most other calls pass that handle to native methods. A handle of
 * -1 means not initialized, and most public methods return early on it. Speakerphone, routing and
 * voice-call volume go through Android's AudioManager. Capture data arrives in a direct ByteBuffer
 * registered with the native side and is copied into a Java array for the registered callback.
 * createStream hands out DorleRexStream objects that share this class's lock.
 */
package com.dorlerex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dorlerex.sdk.channel.AudioOutput;

import java.nio.ByteBuffer;

public class DorleRexEngine {

    /**
     * Native engine handle; -1 means not initialized or already freed, and the guards in the
     * public methods compare against it.
     */
    private long nativeEnginePtr = -1;
    /**
     * Created lazily by me(), which is synchronized so two threads cannot create two instances.
     */
    private static DorleRexEngine instance;
    /**
     * Checked and cleared by createStream, which then runs detectEcho once.
     */
    private boolean needDetectEcho = false;
    /**
     * Reflects only calls to enableSpeaker; routeAudioTo changes the speakerphone without updating
     * it.
     */
    private boolean isSpeakerOn = false;
    private AudioManager mAudioManager;
    private Context mContext;
    private QttCaptureCallbak micCaptureCb;
    /**
     * Copy target for capture data, allocated with 2048 bytes by setMicCaptureCb; the same array
     * goes to every callback, so its contents are overwritten on the next capture.
     */
    private byte[] buffer;
    private Object userdata;
    private Handler mHandler;
    /**
     * Registered with the native side by setMicCaptureCb; nativeOnCaptureBuffer reads capture
     * bytes from its start.
     */
    private ByteBuffer outPayloadByteBuf = ByteBuffer.allocateDirect(2048);
    /**
     * DorleRexStream uses this same lock object, so stream creation, start, stop, free and
     * capture-callback changes on the engine and on all streams take turns on one lock.
     */
    public static Object mutex = new Object();

    static {
        // Loads the native library when the class initializes, before any native method here can
        // run.
        System.loadLibrary("DorleRex");
    }

    public synchronized static DorleRexEngine me() {
        if (instance == null) {
            instance = new DorleRexEngine();
        }
        return instance;
    }

    private DorleRexEngine() {
    }

    /**
     * Does nothing when a handle already exists, so a second call keeps the first context and key,
     * and only free allows a fresh init. A -1 result from nativeInit raises QttException and
     * leaves the AudioManager unset.
     */
    public void init(Context context, String appKey) throws QttException {
        if (nativeEnginePtr != -1) {
            return;
        }

        mContext = context;
        // Runs before nativeInit, so the native setters receive the device sample rate and buffer
        // size before the engine handle exists.
        setContext(context);

        // Main-thread handler that lets makeToast show toasts when called from other threads.
        mHandler = new Handler(mContext.getApplicationContext().getMainLooper());

        Log.d(DorleRexEngine.class.getSimpleName(), "native init start");
        nativeEnginePtr = nativeInit(context, appKey);
        Log.d(DorleRexEngine.class.getSimpleName(), "native init finish");
        if (nativeEnginePtr == -1) {
            throw new QttException("初始化失败,请检查appKey或者网络原因");
        }

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Resets the handle to -1 after release, so guarded methods become no-ops and init can run
     * again; a second free does nothing.
     */
    public void free() {
        if (nativeEnginePtr != -1) {
            nativeFree(nativeEnginePtr);
            nativeEnginePtr = -1;
        }
    }

    private void setNeedDetectEcho() {
        this.needDetectEcho = true;
    }

    /**
     * Forces the speaker on and the voice-call stream to its maximum volume while native echo
     * detection runs, then puts back the saved volume and speaker state. The volume is read after
     * the speaker change, so that reading is what gets restored.
     */
    public synchronized void detectEcho() {
        if (nativeEnginePtr == -1) {
            return;
        }

        boolean oldSpeaker = isSpeakerOn;
        enableSpeaker(true);

        int oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);

        nativeDetechEcho(nativeEnginePtr);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, oldVolume, 0);

        enableSpeaker(oldSpeaker);
    }

    /**
     * Same sequence as detectEcho, except that the speaker state during detection comes from
     * speakerOn instead of being forced on.
     */
    public synchronized void detectEcho2(boolean speakerOn) {
        if (nativeEnginePtr == -1) {
            return;
        }

        boolean oldSpeaker = isSpeakerOn;
        enableSpeaker(speakerOn);

        int oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);

        nativeDetechEcho(nativeEnginePtr);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, oldVolume, 0);

        enableSpeaker(oldSpeaker);
    }

    /**
     * Calls AudioManager only when the requested state differs from the cached flag, so repeating
     * the same value does nothing.
     */
    public void enableSpeaker(boolean on) {
        if (nativeEnginePtr == -1) {
            return;
        }
        if (isSpeakerOn != on) {
            this.isSpeakerOn = on;
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * HEADPHONE and SPEAKER both stop Bluetooth SCO and set the speakerphone accordingly, and only
     * HEADPHONE also changes the audio mode; BLUETOOTH starts SCO without touching the
     * speakerphone. Any other value, including null, changes nothing, because equals on an enum
     * constant is false for null.
     */
    public void routeAudioTo(AudioOutput deviceName) {
        if (nativeEnginePtr == -1) {
            return;
        }

        if (AudioOutput.HEADPHONE.equals(deviceName)) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);// for api < 11
            }
        } else if (AudioOutput.SPEAKER.equals(deviceName)) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(true);
        } else if (AudioOutput.BLUETOOTH.equals(deviceName)) {
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        }
    }

    public boolean isSpeakerOn() {
        return isSpeakerOn;
    }

    public void enableAudioCompatibilityMode(boolean val) {
        if (nativeEnginePtr == -1) {
            return;
        }

        nativeEnableAudioCompatibilityMode(nativeEnginePtr, val);
    }

    /**
     * Replaces callback and userdata together and allocates a fresh 2048-byte copy array, then
     * registers the direct buffer with native code, all under the shared lock.
     */
    public void setMicCaptureCb(QttCaptureCallbak micCallback, Object userdata) {
        synchronized (mutex) {
            this.micCaptureCb = micCallback;
            this.userdata = userdata;
            buffer = new byte[2048];
            nativeSetMicCaptureCb(nativeEnginePtr, outPayloadByteBuf);
        }
    }

    public void setMicCodecParams(String mime, int numChannels, int sampleRate, int audioBitrate) {
        if (nativeEnginePtr == -1) {
            return;
        }

        nativeSetMicCodecParams(nativeEnginePtr, mime, numChannels, sampleRate, audioBitrate);
    }

    public void setMicGain(float vol) {
        if (nativeEnginePtr == -1) {
            return;
        }

        nativeSetMicGain(nativeEnginePtr, vol);
    }

    /**
     * Returns null when the engine is not initialized or native stream creation yields -1. A
     * pending echo detection runs after the native stream exists, and the flag is cleared so it
     * happens once.
     */
    public DorleRexStream createStream() {
        synchronized (mutex) {
            if (nativeEnginePtr == -1) {
                return null;
            }

            long ptr = nativeCreateAudioStream(nativeEnginePtr);

            if (needDetectEcho) {
                detectEcho();
                needDetectEcho = false;
            }

            if (ptr != -1) {
                return new DorleRexStream(mContext, ptr);
            } else {
                return null;
            }
        }
    }

    public void makeToast(final String info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DorleRexEngine.this.mContext, info, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies length bytes from the start of the direct buffer into the shared array and hands them
     * to the callback; length must not exceed 2048, or the get throws BufferUnderflowException.
     * With no callback set, the data is ignored.
     */
    private void nativeOnCaptureBuffer(int length) {
        if (micCaptureCb != null) {
            outPayloadByteBuf.position(0);
            outPayloadByteBuf.get(buffer, 0, length);
            micCaptureCb.onCapture(buffer, length, userdata);
            outPayloadByteBuf.position(0);
            // Resets position and limit so the buffer is ready for the next capture.
            outPayloadByteBuf.clear();
        }
    }

    @TargetApi (Build.VERSION_CODES.KITKAT)
    private void setContext(Context context) {
        if (context == null) {
            return;
        }
        mContext = context;

        final PackageManager pm = mContext.getPackageManager();
        final boolean hasLowLatencyFeature = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        final boolean hasProFeature = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
        int bufSize = 256;
        int sampleRate = 44100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            String strBufSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            bufSize = parseInt(strBufSize, bufSize);
            String strSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            sampleRate = parseInt(strSampleRate, sampleRate);
        }
        setDeviceSampleRate(sampleRate);
        setDeviceBufferSize(bufSize);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns defaultValue when value is null or not a decimal integer, since Integer.parseInt
     * throws NumberFormatException in both cases; "480" gives 480 and "abc" gives the default.
     */
    private int parseInt(String value, int defaultValue) {
        int returnedValue = defaultValue;
        try {
            returnedValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return returnedValue;
    }

    public void enableNoiseGate(boolean on) {
        nativeEnableNoiseGate(nativeEnginePtr, on);
    }

    public void setNoiseGateThres(float val) {
        nativeSetNoiseGateThreshold(nativeEnginePtr, val);
    }

    private native long nativeInit(Object contextObject, String appKey);

    private native void nativeFree(long enginePtr);

    private native long nativeCreateAudioStream(long enginePtr);

    private native void nativeDetechEcho(long enginePtr);

    private native void nativeEnableAudioCompatibilityMode(long enginePtr, boolean val);

    private native void nativeSetMicCaptureCb(long enginePtr, ByteBuffer payloadByteBuffer);

    private native void nativeSetMicCodecParams(long enginePtr, String codecMime, int numChannels, int sampleRate, int audioBitrate);

    private native void nativeSetMicGain(long enginePtr, float vol);

    private native void setDeviceSampleRate(int sampleRate);

    private native void setDeviceBufferSize(int bufSize);

    private native void nativeEnableNoiseGate(long enginePtr, boolean val);

    private native void nativeSetNoiseGateThreshold(long enginePtr, float val);
}
