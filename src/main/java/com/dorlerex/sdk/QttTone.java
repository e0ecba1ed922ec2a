/*
 * Wraps a native tone engine as a singleton: init creates the handle, monitor tones are registered
 * and watched with startMonitor and stopMonitor, and playTone emits a tone. Detections come back
 * through onToneReceive, which forwards them with the stored userdata to the registered callback.
 * Guards compare the handle against -1, as in DorleRexEngine.
 */
package com.dorlerex.sdk;

import android.content.Context;
import android.media.AudioManager;

public class QttTone {

    private long nativeTonePtr = -1;
    private static QttTone instance;
    private boolean isSpeakerOn = false;
    private AudioManager mAudioManager;
    private Context mContext;
    private QttToneReceiveCallback mCallback;
    private Object mUserdata;

    static {
        System.loadLibrary("DorleRex");
    }

    public synchronized static QttTone me() {
        if (instance == null) {
            instance = new QttTone();
        }
        return instance;
    }

    private QttTone() {
    }

    /**
     * Returns at once if already initialized; a -1 handle from native code raises QttException
     * before the AudioManager is fetched.
     */
    public void init(Context context, String appKey) throws QttException {
        if (nativeTonePtr != -1) {
            return;
        }
        this.mContext = context;
        nativeTonePtr = nativeInit(context, appKey);
        if (nativeTonePtr == -1) {
            throw new QttException("初始化失败,请检查appKey或者网络原因");
        }
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Stores the callback and userdata before registering with native code, and makes no
     * initialization check.
     */
    public void setMonitorCallback(QttToneReceiveCallback callback, Object userdata) {
        this.mCallback = callback;
        this.mUserdata = userdata;
        nativeSetMonitorCallback(nativeTonePtr);
    }

    public void addMonitorTone(String toneName, int toneFreq, int minDuration, float minAmplitude) {
        if (nativeTonePtr == -1) {
            return;
        }

        nativeAddMonitorTone(nativeTonePtr, toneName, toneFreq, minDuration, minAmplitude);
    }

    public void startMonitor() {
        if (nativeTonePtr == -1) {
            return;
        }

        nativeStartMonitor(nativeTonePtr);
    }

    public void stopMonitor() {
        if (nativeTonePtr == -1) {
            return;
        }

        nativeStopMonitor(nativeTonePtr);
    }

    public void playTone(String toneName, int toneFreq, int duration, float amplitude, int usleepTime) {
        if (nativeTonePtr == -1) {
            return;
        }

        nativePlayTone(nativeTonePtr, toneName, toneFreq, duration, amplitude, usleepTime);
    }

    /**
     * The handle becomes whatever nativeFree returns, so later guards skip work only if that value
     * is -1.
     */
    public void free() {
        if (nativeTonePtr != -1) {
            nativeTonePtr = nativeFree(nativeTonePtr);
        }
    }

    /**
     * Keeps its own speaker flag, separate from DorleRexEngine, even though both change the same
     * AudioManager setting.
     */
    public void enableSpeaker(boolean on) {
        if (nativeTonePtr == -1) {
            return;
        }
        if (isSpeakerOn != on) {
            this.isSpeakerOn = on;
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Ignores detections while no callback is set; the callback gets the tone name, its start
     * time, the current time and the stored userdata.
     */
    private void onToneReceive(String toneName, long toneStartTime, long now) {
        if (mCallback != null) {
            mCallback.onToneReceived(toneName, toneStartTime, now, mUserdata);
        }
    }

    private native long nativeInit(Object contextObject, String appKey);

    private native void nativeSetMonitorCallback(long nativeTonePtr);

    private native void nativeAddMonitorTone(long nativeTonePtr, String toneName, int toneFreq, int minDuration, float minAmplitude);

    private native void nativeStartMonitor(long nativeTonePtr);

    private native void nativeStopMonitor(long nativeTonePtr);

    private native void nativePlayTone(long nativeTonePtr, String toneName, int toneFreq, int duration, float amplitude, int usleepTime);

    private native long nativeFree(long nativeTonePtr);
}
