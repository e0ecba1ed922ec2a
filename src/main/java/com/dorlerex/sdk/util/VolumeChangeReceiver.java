/*
 * Gets an AudioManager at construction and a listener afterwards. Each matching broadcast reads
 * the STREAM_VOICE_CALL volume fresh, so the listener sees the current level and not a value
 * carried in the intent.
 */
package com.dorlerex.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Passes the voice-call stream volume to its listener on every system volume change.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private final AudioManager mAudioManager;
    /**
     * Not final, so the listener can be replaced at any time; while it is null, broadcasts are
     * dropped.
     */
    private VolumeChangeListener mListener;

    public interface VolumeChangeListener {
        void change(int volume);
    }

    public VolumeChangeReceiver(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both conditions must hold: broadcasts that arrive before setVolumeChangeListener, and
        // other actions, produce no call.
        if (VOLUME_CHANGED_ACTION.equals(intent.getAction()) && mListener != null) {
            mListener.change(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
    }
}
