/*
 * Switches audio routing between headphone, speaker and Bluetooth SCO through one AudioManager
 * kept in static fields that all constants share. setContext must run before routeAudioTo, dispose
 * or isSpeaker, because each of them dereferences mAudioManager. The mode stored by setAudioMode
 * affects only the speaker route: mode 1 uses MODE_NORMAL, and any other value uses
 * MODE_IN_COMMUNICATION. dispose returns to MODE_NORMAL and turns SCO off only if it is on.
 */
package com.dorlerex.sdk.channel;

import android.content.Context;
import android.media.AudioManager;

public enum AudioOutput {
    /**
     * headphone for headphone
     */
    HEADPHONE,
    /**
     * speaker for speaker
     */
    SPEAKER,
    /**
     * bluetooth for bluetooth
     */
    BLUETOOTH;
    protected static AudioManager mAudioManager;
    protected static int mAudioMode = 0;

    public static void setContext(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A null target matches no branch and changes nothing.
     */
    public static void routeAudioTo(AudioOutput target) {
        if (AudioOutput.HEADPHONE.equals(target)) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(false);
        } else if (AudioOutput.SPEAKER.equals(target)) {
            if (mAudioMode == 1) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(true);
        } else if (AudioOutput.BLUETOOTH.equals(target)) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.setSpeakerphoneOn(false);
        }
    }

    public static void setAudioMode(int audioMode) {
        // Values outside 0 to 2 fall back to 0; for example, 3 is stored as 0, and the speaker
        // route then uses MODE_IN_COMMUNICATION.
        if (audioMode < 0 || audioMode > 2) {
            mAudioMode = 0;
        } else {
            mAudioMode = audioMode;
        }
    }

    public static void dispose() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }

    public static boolean isSpeaker() {
        return mAudioManager.isSpeakerphoneOn();
    }
}
