/*
 * Stand-in for the native engine libDorleRex (see README): ChannelEngine's core and audio, and
 * ChannelPlayer. No network: a join succeeds at once, and the pushed record frames are the
 * microphone that the channel loops back to the caller.
 */
#include "channel.h"
#include "com_dorlerex_sdk_channel_ChannelEngine.h"
#include "com_dorlerex_sdk_channel_ChannelPlayer.h"

#include <stdlib.h>
#include <string.h>

#define AUDIO_OUTPUT "com/dorlerex/sdk/channel/AudioOutput"
#define CHECK(ptr) Channel *ch = CH(ptr); if (!ch) return -1

/* A ChannelPlayer handle. */
typedef struct {
    DrSink out;
    int started, paused, volume;
} Player;

#define PL(ptr) ((Player *) dr_handle_get((ptr), DR_PLAYER))

/* Device figures and DNS text handed over before any channel exists: kept. */
static int device_rate, input_buffer, output_buffer, low_latency, effect_checked;
static char dns_locale[64], dns_servers[512];

int dr_sink_fill(DrSink *s, const void *data, int n) {
    if (!s->addr) return 0;
    if (n > s->cap) n = (int) s->cap;
    memcpy(s->addr, data, n);
    return n;
}

void dr_sink_set(JNIEnv *env, DrSink *s, jobject buf, jlong id) {
    dr_set_ref(env, &s->buf, buf);
    s->addr = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    s->cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    s->id = id;
}

static void put_le32(unsigned char *p, uint32_t v) {
    p[0] = v;
    p[1] = v >> 8;
    p[2] = v >> 16;
    p[3] = v >> 24;
}

static void put_le16(unsigned char *p, uint16_t v) {
    p[0] = v;
    p[1] = v >> 8;
}

/* The 44-byte header of a 16-bit PCM WAV file holding data_bytes. */
static void wav_header(unsigned char *h, int rate, int channels, uint32_t data_bytes) {
    memcpy(h, "RIFF", 4);
    put_le32(h + 4, 36 + data_bytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le32(h + 16, 16);
    put_le16(h + 20, 1);
    put_le16(h + 22, channels);
    put_le32(h + 24, rate);
    put_le32(h + 28, rate * channels * 2);
    put_le16(h + 32, channels * 2);
    put_le16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put_le32(h + 40, data_bytes);
}

static void record_finish(Channel *ch) {
    unsigned char h[44];
    if (!ch->rec_file) return;
    wav_header(h, ch->rec_rate, ch->rec_channels, (uint32_t) ch->rec_bytes);
    fseek(ch->rec_file, 0, SEEK_SET);
    fwrite(h, 1, sizeof(h), ch->rec_file);
    fclose(ch->rec_file);
    ch->rec_file = NULL;
}

/* AudioOutput.routeAudioTo(AudioOutput.<target>). */
static void route_to(JNIEnv *env, const char *target) {
    jclass c = (*env)->FindClass(env, AUDIO_OUTPUT);
    if (!c) return;
    jfieldID f = (*env)->GetStaticFieldID(env, c, target, "L" AUDIO_OUTPUT ";");
    jobject o = f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
    if (o) {
        dr_call_static_void(env, AUDIO_OUTPUT, "routeAudioTo", "(L" AUDIO_OUTPUT ";)V", o);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, c);
}

/* The strings of a String[] joined with commas, into buf. */
static void join_strings(JNIEnv *env, jobjectArray a, char *buf, size_t size) {
    buf[0] = 0;
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        char *c = dr_string(env, s);
        size_t len = strlen(buf);
        snprintf(buf + len, size - len, "%s%s", i ? "," : "", c);
        free(c);
        (*env)->DeleteLocalRef(env, s);
    }
}

/* Volume detection of one frame: (own uid, vad, volume from the peak) into the volume buffer. */
static void volume_indication(JNIEnv *env, Channel *ch, const unsigned char *pcm, int size) {
    int peak = 0;
    for (int i = 0; i + 1 < size; i += 2) {
        int s = (int16_t) (pcm[i] | (pcm[i + 1] << 8));
        if (s < 0) s = -s;
        if (s > peak) peak = s;
    }
    int volume = peak * 255 / 32767;
    if (volume > 255) volume = 255;
    if (!ch->volume.addr || ch->volume.cap < 12) return;
    put_le32(ch->volume.addr, (uint32_t) ch->uid);
    put_le32(ch->volume.addr + 4, volume > 0);
    put_le32(ch->volume.addr + 8, volume);
    if (ch->vol_on_talking) {
        dr_call_void(env, ch->engine, "onTalking", "(I)V", 1);
        return;
    }
    if (ch->vol_names) {
        jstring name = (*env)->NewStringUTF(env, ch->user);
        (*env)->SetObjectArrayElement(env, ch->vol_names, 0, name);
        (*env)->DeleteLocalRef(env, name);
    }
    dr_call_void(env, ch->engine, "onTalkingVolumeIndication", "(I)V", 1);
}

/* ---- engine lifecycle and static settings ---- */

JNIEXPORT jlong JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetChannelInstance(JNIEnv *env, jclass cls, jobject context, jstring appKey) {
    char *key = dr_string(env, appKey);
    dr_log("nativeGetChannelInstance %s", key);
    int empty = !key[0];
    free(key);
    if (empty) {
        dr_set_error("GetChannelInstance: the appKey is empty");
        return 0;
    }
    Channel *ch = dr_handle_new(sizeof(Channel), DR_CHANNEL);
    ch->ext_rate = 16000;
    ch->ext_channels = 1;
    ch->recording_volume = ch->playback_volume = ch->in_ear_volume = 100;
    return (jlong) (intptr_t) ch;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeDestroy(JNIEnv *env, jclass cls) {
    dr_log("nativeDestroy");
    jlong h = dr_handle_first(DR_CHANNEL);
    Channel *ch = CH(h);
    if (!ch) return;
    record_finish(ch);
    media_free(env, ch);
    video_free(env, ch);
    dr_sink_set(env, &ch->record, NULL, 0);
    dr_sink_set(env, &ch->playback, NULL, 0);
    dr_sink_set(env, &ch->ext_player, NULL, 0);
    dr_sink_set(env, &ch->volume, NULL, 0);
    dr_set_ref(env, &ch->vol_names, NULL);
    dr_set_ref(env, &ch->engine, NULL);
    dr_handle_free(h);
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetDnsServer(JNIEnv *env, jclass cls, jstring locale, jstring dns) {
    char *l = dr_string(env, locale), *d = dr_string(env, dns);
    dr_log("nativeSetDnsServer %s %s", l, d);
    snprintf(dns_locale, sizeof(dns_locale), "%s", l);
    snprintf(dns_servers, sizeof(dns_servers), "%s", d);
    free(l);
    free(d);
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_setDeviceSampleRate(JNIEnv *env, jclass cls, jint rate) {
    dr_log("setDeviceSampleRate %d", rate);
    device_rate = rate;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_setInputBufferSize(JNIEnv *env, jclass cls, jint size) {
    dr_log("setInputBufferSize %d", size);
    input_buffer = size;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_setOutputBufferSize(JNIEnv *env, jclass cls, jint size) {
    dr_log("setOutputBufferSize %d", size);
    output_buffer = size;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_setLowLatencySupported(JNIEnv *env, jclass cls, jboolean supported) {
    dr_log("setLowLatencySupported %d", supported);
    low_latency = supported;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_setEffectChecked(JNIEnv *env, jclass cls, jboolean enabled) {
    dr_log("setEffectChecked %d", enabled);
    effect_checked = enabled;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetObserver(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeSetObserver");
    CHECK(ptr);
    dr_set_ref(env, &ch->engine, thiz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetCallVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeSetCallVolume %d", volume);
    CHECK(ptr);
    ch->call_volume = volume;
    return 0;
}

/* ---- join, leave, role, mute ---- */

static jint join_fail(JNIEnv *env, Channel *ch) {
    jstring reason = (*env)->NewStringUTF(env, "the channel name is empty");
    dr_call_void(env, ch->engine, "onJoinFail", "(ILjava/lang/String;)V", -1, reason);
    (*env)->DeleteLocalRef(env, reason);
    return -1;
}

static void join_keep(JNIEnv *env, Channel *ch, const char *channel, const char *user) {
    snprintf(ch->channel, sizeof(ch->channel), "%s", channel);
    snprintf(ch->user, sizeof(ch->user), "%s", user);
    ch->joined = 1;
    ch->join_ms = dr_now_ms();
    video_on_join(env, ch);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeJoin__JLjava_lang_String_2Ljava_lang_String_2JLjava_lang_String_2(JNIEnv *env, jobject thiz, jlong ptr, jstring token, jstring channelName, jlong uid, jstring userName) {
    char *t = dr_string(env, token), *c = dr_string(env, channelName), *u = dr_string(env, userName);
    dr_log("nativeJoin %s %s %lld %s", t, c, (long long) uid, u);
    Channel *ch = CH(ptr);
    jint r = -1;
    if (ch && !c[0]) {
        join_fail(env, ch);
    } else if (ch) {
        ch->uid = uid;
        join_keep(env, ch, c, u);
        jstring js = (*env)->NewStringUTF(env, ch->channel), ju = (*env)->NewStringUTF(env, ch->user);
        dr_call_void(env, ch->engine, "onJoinSuccess", "(Ljava/lang/String;JIZLjava/lang/String;)V",
                     js, ch->uid, ch->role, (jboolean) (ch->video_enabled != 0), ju);
        (*env)->DeleteLocalRef(env, js);
        (*env)->DeleteLocalRef(env, ju);
        r = 0;
    }
    free(t);
    free(c);
    free(u);
    return r;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetUid(JNIEnv *env, jobject thiz, jlong ptr, jlong uid) {
    dr_log("nativeSetUid %lld", (long long) uid);
    CHECK(ptr);
    ch->uid = uid;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeJoin__JLjava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jlong ptr, jstring roomName, jstring pin) {
    char *room = dr_string(env, roomName), *p = dr_string(env, pin);
    dr_log("nativeJoin %s %s", room, p);
    Channel *ch = CH(ptr);
    jint r = -1;
    if (ch && !room[0]) {
        join_fail(env, ch);
    } else if (ch) {
        join_keep(env, ch, room, "");
        jstring js = (*env)->NewStringUTF(env, ch->channel);
        dr_call_void(env, ch->engine, "onJoinSuccess", "(Ljava/lang/String;JIZZ)V",
                     js, ch->uid, ch->role, (jboolean) (ch->local_muted != 0), JNI_FALSE);
        (*env)->DeleteLocalRef(env, js);
        r = 0;
    }
    free(room);
    free(p);
    return r;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeLeave(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeLeave");
    CHECK(ptr);
    if (!ch->joined) return -1;
    ch->joined = 0;
    dr_call_void(env, ch->engine, "onLeave", "()V");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeChangeRole(JNIEnv *env, jobject thiz, jlong ptr, jint role) {
    dr_log("nativeChangeRole %d", role);
    CHECK(ptr);
    ch->role = role;
    if (ch->joined) {
        jstring ju = (*env)->NewStringUTF(env, ch->user);
        dr_call_void(env, ch->engine, "onRoleStatusChanged", "(JILjava/lang/String;)V", ch->uid, role, ju);
        (*env)->DeleteLocalRef(env, ju);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMuteLocalAudio(JNIEnv *env, jobject thiz, jlong ptr, jboolean muted) {
    dr_log("nativeMuteLocalAudio %d", muted);
    CHECK(ptr);
    ch->local_muted = muted;
    if (ch->joined) {
        jstring ju = (*env)->NewStringUTF(env, ch->user);
        dr_call_void(env, ch->engine, "onMuteStatusChanged", "(JZLjava/lang/String;)V", ch->uid, muted, ju);
        (*env)->DeleteLocalRef(env, ju);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMute(JNIEnv *env, jobject thiz, jlong ptr, jlong uid, jboolean mute) {
    dr_log("nativeMute %lld %d", (long long) uid, mute);
    CHECK(ptr);
    if (uid == ch->uid) {
        ch->local_muted = mute;
        if (ch->joined) {
            dr_call_void(env, ch->engine, "onMuteStatusChanged", "(JZ)V", uid, mute);
        }
    }
    return 0;
}

/* ---- remote mutes and volumes: kept ---- */

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMuteRemoteAudio(JNIEnv *env, jobject thiz, jlong ptr, jlong uid, jboolean muted) {
    dr_log("nativeMuteRemoteAudio %lld %d", (long long) uid, muted);
    CHECK(ptr);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMuteAllRemoteAudio(JNIEnv *env, jobject thiz, jlong ptr, jboolean muted) {
    dr_log("nativeMuteAllRemoteAudio %d", muted);
    CHECK(ptr);
    ch->remote_all_muted = muted;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetDefaultMuteAllRemoteAudio(JNIEnv *env, jobject thiz, jlong ptr, jboolean muted) {
    dr_log("nativeSetDefaultMuteAllRemoteAudio %d", muted);
    CHECK(ptr);
    ch->default_remote_muted = muted;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustUserPlaybackVolume(JNIEnv *env, jobject thiz, jlong ptr, jlong uid, jint volume) {
    dr_log("nativeAdjustUserPlaybackVolume %lld %d", (long long) uid, volume);
    CHECK(ptr);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustRecordingVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeAdjustRecordingVolume %d", volume);
    CHECK(ptr);
    ch->recording_volume = volume;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustPlaybackVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeAdjustPlaybackVolume %d", volume);
    CHECK(ptr);
    ch->playback_volume = volume;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMuteAllRemote(JNIEnv *env, jobject thiz, jlong ptr, jboolean mute) {
    dr_log("nativeMuteAllRemote %d", mute);
    CHECK(ptr);
    ch->remote_all_muted = mute;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustUserVolume(JNIEnv *env, jobject thiz, jlong ptr, jlong uid, jint vol) {
    dr_log("nativeAdjustUserVolume %lld %d", (long long) uid, vol);
    CHECK(ptr);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustMicVolume(JNIEnv *env, jobject thiz, jlong ptr, jint vol) {
    dr_log("nativeAdjustMicVolume %d", vol);
    CHECK(ptr);
    ch->recording_volume = vol;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustPlayVolume(JNIEnv *env, jobject thiz, jlong ptr, jint vol) {
    dr_log("nativeAdjustPlayVolume %d", vol);
    CHECK(ptr);
    ch->playback_volume = vol;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeEnableInEarMonitoring(JNIEnv *env, jobject thiz, jlong ptr, jboolean enabled) {
    dr_log("nativeEnableInEarMonitoring %d", enabled);
    CHECK(ptr);
    ch->in_ear = enabled;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetInEarMonitoringVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeSetInEarMonitoringVolume %d", volume);
    CHECK(ptr);
    ch->in_ear_volume = volume;
    return 0;
}

/* ---- routing and audio configuration ---- */

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSpeakerOn(JNIEnv *env, jobject thiz, jlong ptr, jboolean speakerOn) {
    dr_log("nativeSetSpeakerOn %d", speakerOn);
    CHECK(ptr);
    route_to(env, speakerOn ? "SPEAKER" : "HEADPHONE");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeRouteAudioTo(JNIEnv *env, jobject thiz, jlong ptr, jint route) {
    dr_log("nativeRouteAudioTo %d", route);
    CHECK(ptr);
    const char *target = route == 3 ? "BLUETOOTH" : route == 2 ? "HEADPHONE" : route == 0 ? "SPEAKER" : NULL;
    if (!target) return -1;
    route_to(env, target);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetAudioConfig(JNIEnv *env, jobject thiz, jlong ptr, jint quality, jint mode) {
    dr_log("nativeSetAudioConfig %d %d", quality, mode);
    CHECK(ptr);
    ch->quality = quality;
    ch->audio_mode = mode;
    dr_call_static_void(env, AUDIO_OUTPUT, "setAudioMode", "(I)V", mode);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeEnableAudio(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeEnableAudio");
    CHECK(ptr);
    ch->audio_disabled = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeDisableAudio(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeDisableAudio");
    CHECK(ptr);
    ch->audio_disabled = 1;
    return 0;
}

/* ---- audio data: observers, external recorder and player, loopback ---- */

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetRecordDataObserver(JNIEnv *env, jobject thiz, jlong ptr, jobject buf, jlong id, jint rate, jint bytesPerSample, jint interval) {
    dr_log("nativeSetRecordDataObserver %lld %d %d %d", (long long) id, rate, bytesPerSample, interval);
    CHECK(ptr);
    dr_sink_set(env, &ch->record, buf, id);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetPlaybackDataObserver(JNIEnv *env, jobject thiz, jlong ptr, jobject buf, jlong id, jint rate, jint bytesPerSample, jint interval) {
    dr_log("nativeSetPlaybackDataObserver %lld %d %d %d", (long long) id, rate, bytesPerSample, interval);
    CHECK(ptr);
    dr_sink_set(env, &ch->playback, buf, id);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetExternalPlayer(JNIEnv *env, jobject thiz, jlong ptr, jboolean enable, jobject buf, jlong id, jint rate, jint channels, jint resamplingRate) {
    dr_log("nativeSetExternalPlayer %d %lld %d %d %d", enable, (long long) id, rate, channels, resamplingRate);
    CHECK(ptr);
    ch->ext_player_enabled = enable;
    dr_sink_set(env, &ch->ext_player, buf, id);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetExternalRecorder(JNIEnv *env, jobject thiz, jlong ptr, jboolean enable, jint rate, jint channels) {
    dr_log("nativeSetExternalRecorder %d %d %d", enable, rate, channels);
    CHECK(ptr);
    ch->ext_recorder = enable;
    ch->ext_rate = rate;
    ch->ext_channels = channels;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePushExternalRecordFrame(JNIEnv *env, jobject thiz, jlong ptr, jobject buf, jint size) {
    dr_log("nativePushExternalRecordFrame %d", size);
    CHECK(ptr);
    unsigned char *pcm = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!pcm || size < 0) return -1;
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    if (size > cap) size = (int) cap;
    if (!ch->local_muted && !ch->audio_disabled) {
        if (ch->record.addr) {
            int n = dr_sink_fill(&ch->record, pcm, size);
            dr_call_bool(env, ch->engine, "recordOnData", "(IJ)Z", n, ch->record.id);
        }
        if (ch->playback.addr) {
            int n = dr_sink_fill(&ch->playback, pcm, size);
            dr_call_bool(env, ch->engine, "playbackOnData", "(IJ)Z", n, ch->playback.id);
        }
        if (ch->ext_player_enabled && ch->ext_player.addr) {
            int n = dr_sink_fill(&ch->ext_player, pcm, size);
            dr_call_bool(env, ch->engine, "externalPlaybackOnData", "(IJ)Z", n, ch->ext_player.id);
        }
        if (ch->rec_file) {
            ch->rec_bytes += (long) fwrite(pcm, 1, size, ch->rec_file);
        }
        if (ch->vol_interval > 0) {
            volume_indication(env, ch, pcm, size);
        }
    }
    media_on_frame(env, ch);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetVolumeDetection(JNIEnv *env, jobject thiz, jlong ptr, jobject buf, jint interval, jobjectArray names) {
    dr_log("nativeSetVolumeDetection %d", interval);
    CHECK(ptr);
    dr_sink_set(env, &ch->volume, buf, 0);
    dr_set_ref(env, &ch->vol_names, names);
    ch->vol_interval = interval;
    ch->vol_on_talking = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetVolumeDectection(JNIEnv *env, jobject thiz, jlong ptr, jobject buf, jint interval) {
    dr_log("nativeSetVolumeDectection %d", interval);
    CHECK(ptr);
    dr_sink_set(env, &ch->volume, buf, 0);
    dr_set_ref(env, &ch->vol_names, NULL);
    ch->vol_interval = interval;
    ch->vol_on_talking = 1;
    return 0;
}

/* ---- recording to a WAV file ---- */

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStartRecord(JNIEnv *env, jobject thiz, jlong ptr, jstring filePath) {
    char *path = dr_string(env, filePath);
    dr_log("nativeStartRecord %s", path);
    Channel *ch = CH(ptr);
    if (!ch) {
        free(path);
        return -1;
    }
    record_finish(ch);
    ch->rec_file = fopen(path, "wb");
    free(path);
    if (!ch->rec_file) return -1;
    unsigned char h[44];
    ch->rec_rate = ch->ext_rate;
    ch->rec_channels = ch->ext_channels;
    ch->rec_bytes = 0;
    wav_header(h, ch->rec_rate, ch->rec_channels, 0);
    fwrite(h, 1, sizeof(h), ch->rec_file);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStopRecord(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStopRecord");
    CHECK(ptr);
    if (!ch->rec_file) return -1;
    record_finish(ch);
    return 0;
}

/* ---- relay ---- */

static jint relay(JNIEnv *env, jlong ptr, const char *name, jobjectArray names, jobjectArray tokens) {
    char n[1024], t[1024];
    join_strings(env, names, n, sizeof(n));
    join_strings(env, tokens, t, sizeof(t));
    dr_log("%s %s %s", name, n, t);
    CHECK(ptr);
    ch->relaying = 1;
    ch->relay_count = names ? (*env)->GetArrayLength(env, names) : 0;
    dr_call_void(env, ch->engine, "onChannelRelayStateChanged", "(II)V", 1, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStartChannelRelay(JNIEnv *env, jobject thiz, jlong ptr, jobjectArray names, jobjectArray tokens) {
    return relay(env, ptr, "nativeStartChannelRelay", names, tokens);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeUpdateChannelRelay(JNIEnv *env, jobject thiz, jlong ptr, jobjectArray names, jobjectArray tokens) {
    return relay(env, ptr, "nativeUpdateChannelRelay", names, tokens);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStopChannelRelay(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStopChannelRelay");
    CHECK(ptr);
    if (!ch->relaying) return -1;
    ch->relaying = 0;
    ch->relay_count = 0;
    dr_call_void(env, ch->engine, "onChannelRelayStateChanged", "(II)V", 0, 0);
    return 0;
}

/* ---- ChannelPlayer ---- */

JNIEXPORT jlong JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeCreateChannelPlayer(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeCreateChannelPlayer");
    if (!CH(ptr)) return 0;
    Player *p = dr_handle_new(sizeof(Player), DR_PLAYER);
    p->volume = 100;
    return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelPlayer_nativeSetDataReader(JNIEnv *env, jobject thiz, jlong ptr, jobject buf, jlong id) {
    dr_log("nativeSetDataReader %lld", (long long) id);
    Player *p = PL(ptr);
    if (!p) return -1;
    dr_sink_set(env, &p->out, buf, id);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelPlayer_nativeStart(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStart");
    Player *p = PL(ptr);
    if (!p) return -1;
    p->started = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelPlayer_nativePause(JNIEnv *env, jobject thiz, jlong ptr, jboolean pause) {
    dr_log("nativePause %d", pause);
    Player *p = PL(ptr);
    if (p) p->paused = pause;
}

/* While started and not paused, the written bytes go to the reader (this ChannelPlayer). */
JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelPlayer_nativeWrite(JNIEnv *env, jobject thiz, jlong ptr, jobject data, jint size) {
    dr_log("nativeWrite %d", size);
    Player *p = PL(ptr);
    unsigned char *src = data ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (!p || !p->started || !src || size < 0) return -1;
    jlong cap = (*env)->GetDirectBufferCapacity(env, data);
    if (size > cap) size = (int) cap;
    if (!p->paused && p->out.addr) {
        int n = dr_sink_fill(&p->out, src, size);
        dr_call_bool(env, thiz, "onReadData", "(IJ)Z", n, p->out.id);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelPlayer_nativeAdjustVolume(JNIEnv *env, jobject thiz, jlong ptr, jint vol) {
    dr_log("nativeAdjustVolume %d", vol);
    Player *p = PL(ptr);
    if (p) p->volume = vol;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelPlayer_nativeStop(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStop");
    Player *p = PL(ptr);
    if (p) p->started = 0;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelPlayer_nativeDelete(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeDelete");
    Player *p = PL(ptr);
    if (!p) return;
    dr_sink_set(env, &p->out, NULL, 0);
    dr_handle_free(ptr);
}
