/*
 * Stand-in for the native engine libDorleRex (see README): sound mixing and effects, played
 * through the Java AndroidFileDecoder. Each pushed record frame decodes one buffer of every
 * playing sound and effect and hands it to the playback observer. startSoundMixing and the room
 * form's playSound share one sound. A loop count is how many times a file plays in all
 * (-1 = forever; 0 and 1 both play it once).
 */
#include "channel.h"
#include "com_dorlerex_sdk_channel_ChannelEngine.h"

#include <stdlib.h>

#define DECODER "com/dorlerex/sdk/channel/AndroidFileDecoder"

enum { SOUND_PLAYING = 0, SOUND_PAUSED = 1, SOUND_STOPPED = 2, SOUND_FAILED = 3 };

/* One file being played. */
typedef struct {
    jobject dec;        /* global ref to its AndroidFileDecoder, NULL when none */
    int loops;          /* plays left, -1 = forever */
    int paused;
} Track;

typedef struct Effect {
    jint id;
    Track t;
    int volume;
    struct Effect *next;
} Effect;

struct DrMedia {
    Track sound;
    int playout_volume, publish_volume, pitch;
    int effects_volume;
    Effect *effects;
};

static DrMedia *media_of(Channel *ch) {
    if (!ch->media) {
        DrMedia *m = calloc(1, sizeof(DrMedia));
        m->playout_volume = m->publish_volume = m->effects_volume = 100;
        ch->media = m;
    }
    return ch->media;
}

static void track_drop(JNIEnv *env, Track *t) {
    dr_set_ref(env, &t->dec, NULL);
    t->paused = 0;
}

/* Unlinks the effect at *p and frees it. */
static void effect_remove(JNIEnv *env, Effect **p) {
    Effect *e = *p;
    *p = e->next;
    track_drop(env, &e->t);
    free(e);
}

/* A new decoder for path, started; -1 (and no decoder) when start fails. */
static int track_start(JNIEnv *env, Track *t, jstring path, jint loops) {
    track_drop(env, t);
    jclass cls = (*env)->FindClass(env, DECODER);
    jobject dec = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    dr_call_int(env, dec, "setFile", "(Ljava/lang/String;)I", path);
    int r = dr_call_int(env, dec, "start", "(IZ)I", 1, JNI_FALSE);
    if (r == 0) {
        dr_set_ref(env, &t->dec, dec);
        t->loops = loops;
    }
    (*env)->DeleteLocalRef(env, dec);
    return r == 0 ? 0 : -1;
}

/* One decode step; the decoded bytes go to the playback observer. Returns 1 when the track ended. */
static int track_step(JNIEnv *env, Channel *ch, Track *t) {
    jlong packed = dr_call_long(env, t->dec, "doFileDecode", "()J");
    jint size = (jint) (packed & 0xffffffffLL);
    if (size == -1) {
        if (t->loops == -1 || --t->loops > 0) {
            dr_call_void(env, t->dec, "reset", "()V");
            return 0;
        }
        return 1;
    }
    if (size > 0 && ch->playback.addr) {
        jobject buf = dr_call_object(env, t->dec, "getDecodeBuffer", "()Ljava/nio/ByteBuffer;");
        int n = dr_sink_fill(&ch->playback, (*env)->GetDirectBufferAddress(env, buf), size);
        (*env)->DeleteLocalRef(env, buf);
        dr_call_bool(env, ch->engine, "playbackOnData", "(IJ)Z", n, ch->playback.id);
    }
    return 0;
}

static void sound_state(JNIEnv *env, Channel *ch, int state) {
    dr_call_void(env, ch->engine, "onSoundStateChanged", "(I)V", state);
}

void media_on_frame(JNIEnv *env, Channel *ch) {
    DrMedia *m = ch->media;
    if (!m) return;
    Track *s = &m->sound;
    if (s->dec && !s->paused && track_step(env, ch, s)) {
        track_drop(env, s);
        sound_state(env, ch, SOUND_STOPPED);
    }
    for (Effect **p = &m->effects; *p && !(*env)->ExceptionCheck(env);) {
        Effect *e = *p;
        if (e->t.paused || !track_step(env, ch, &e->t)) {
            p = &e->next;
            continue;
        }
        jint id = e->id;
        effect_remove(env, p);
        dr_call_void(env, ch->engine, "onEffectFinished", "(I)V", id);
    }
}

void media_free(JNIEnv *env, Channel *ch) {
    DrMedia *m = ch->media;
    if (!m) return;
    track_drop(env, &m->sound);
    while (m->effects) {
        effect_remove(env, &m->effects);
    }
    free(m);
    ch->media = NULL;
}

/* ---- the sound (sound mixing and the room form's sound share it) ---- */

static jint sound_play(JNIEnv *env, jlong ptr, jstring path, jint loops) {
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    if (track_start(env, &media_of(ch)->sound, path, loops) != 0) {
        sound_state(env, ch, SOUND_FAILED);
        return -1;
    }
    sound_state(env, ch, SOUND_PLAYING);
    return 0;
}

/* The sound of a live channel, or NULL when there is none. */
static Track *sound_of(jlong ptr, Channel **chp) {
    Channel *ch = CH(ptr);
    if (!ch || !ch->media || !ch->media->sound.dec) return NULL;
    *chp = ch;
    return &ch->media->sound;
}

static jint sound_stop(JNIEnv *env, jlong ptr) {
    Channel *ch;
    Track *t = sound_of(ptr, &ch);
    if (!t) return -1;
    track_drop(env, t);
    sound_state(env, ch, SOUND_STOPPED);
    return 0;
}

static jint sound_pause(JNIEnv *env, jlong ptr, int paused) {
    Channel *ch;
    Track *t = sound_of(ptr, &ch);
    if (!t) return -1;
    t->paused = paused;
    sound_state(env, ch, paused ? SOUND_PAUSED : SOUND_PLAYING);
    return 0;
}

static jint sound_seek(JNIEnv *env, jlong ptr, jint pos) {
    Channel *ch;
    Track *t = sound_of(ptr, &ch);
    if (!t) return -1;
    return dr_call_int(env, t->dec, "seekTo", "(I)I", pos);
}

static jint sound_get(JNIEnv *env, jlong ptr, const char *getter) {
    Channel *ch;
    Track *t = sound_of(ptr, &ch);
    if (!t) return -1;
    return dr_call_int(env, t->dec, getter, "()I");
}

/* Which volume a setter or getter reaches. */
enum { PLAYOUT = 1, PUBLISH = 2 };

static jint sound_set_volume(jlong ptr, int which, jint vol) {
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrMedia *m = media_of(ch);
    if (which & PLAYOUT) m->playout_volume = vol;
    if (which & PUBLISH) m->publish_volume = vol;
    return 0;
}

static jint sound_get_volume(jlong ptr, int which) {
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrMedia *m = media_of(ch);
    return which == PLAYOUT ? m->playout_volume : m->publish_volume;
}

static jint sound_set_pitch(jlong ptr, jint pitch) {
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    media_of(ch)->pitch = pitch;
    return 0;
}

/* ---- sound mixing ---- */

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStartSoundMixing(JNIEnv *env, jobject thiz, jlong ptr, jstring path,
        jint loopback, jboolean replace) {
    char *p = dr_string(env, path);
    dr_log("nativeStartSoundMixing %s %d %d", p, loopback, replace);
    free(p);
    return sound_play(env, ptr, path, loopback);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStopSoundMixing(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStopSoundMixing");
    return sound_stop(env, ptr);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePauseSoundMixing(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativePauseSoundMixing");
    return sound_pause(env, ptr, 1);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeResumeSoundMixing(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeResumeSoundMixing");
    return sound_pause(env, ptr, 0);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSoundMixingPosition(JNIEnv *env, jobject thiz, jlong ptr, jint pos) {
    dr_log("nativeSetSoundMixingPosition %d", pos);
    return sound_seek(env, ptr, pos);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundMixingCurrentPosition(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundMixingCurrentPosition");
    return sound_get(env, ptr, "getCurPosition");
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundMixingDuration(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundMixingDuration");
    return sound_get(env, ptr, "getDuration");
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSoundMixingPitch(JNIEnv *env, jobject thiz, jlong ptr, jint pitchSemis) {
    dr_log("nativeSetSoundMixingPitch %d", pitchSemis);
    return sound_set_pitch(ptr, pitchSemis);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustSoundMixingVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeAdjustSoundMixingVolume %d", volume);
    return sound_set_volume(ptr, PLAYOUT | PUBLISH, volume);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustSoundMixingPlayoutVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeAdjustSoundMixingPlayoutVolume %d", volume);
    return sound_set_volume(ptr, PLAYOUT, volume);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeAdjustSoundMixingPublishVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeAdjustSoundMixingPublishVolume %d", volume);
    return sound_set_volume(ptr, PUBLISH, volume);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundMixingPlayoutVolume(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundMixingPlayoutVolume");
    return sound_get_volume(ptr, PLAYOUT);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundMixingPublishVolume(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundMixingPublishVolume");
    return sound_get_volume(ptr, PUBLISH);
}

/* ---- the room form's sound ---- */

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePlaySound(JNIEnv *env, jobject thiz, jlong ptr, jstring filePath,
        jint cycle, jboolean publish) {
    char *p = dr_string(env, filePath);
    dr_log("nativePlaySound %s %d %d", p, cycle, publish);
    free(p);
    return sound_play(env, ptr, filePath, cycle);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStopSound(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStopSound");
    return sound_stop(env, ptr);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePauseSound(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativePauseSound");
    return sound_pause(env, ptr, 1);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeResumeSound(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeResumeSound");
    return sound_pause(env, ptr, 0);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSoundPosition(JNIEnv *env, jobject thiz, jlong ptr, jint pos) {
    dr_log("nativeSetSoundPosition %d", pos);
    return sound_seek(env, ptr, pos);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundPosition(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundPosition");
    return sound_get(env, ptr, "getCurPosition");
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundDuration(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundDuration");
    return sound_get(env, ptr, "getDuration");
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSoundPitch(JNIEnv *env, jobject thiz, jlong ptr, jint pitch) {
    dr_log("nativeSetSoundPitch %d", pitch);
    return sound_set_pitch(ptr, pitch);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSoundVolume(JNIEnv *env, jobject thiz, jlong ptr, jint vol) {
    dr_log("nativeSetSoundVolume %d", vol);
    return sound_set_volume(ptr, PLAYOUT | PUBLISH, vol);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSoundPlayoutVolume(JNIEnv *env, jobject thiz, jlong ptr, jint vol) {
    dr_log("nativeSetSoundPlayoutVolume %d", vol);
    return sound_set_volume(ptr, PLAYOUT, vol);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetSoundPublishVolume(JNIEnv *env, jobject thiz, jlong ptr, jint vol) {
    dr_log("nativeSetSoundPublishVolume %d", vol);
    return sound_set_volume(ptr, PUBLISH, vol);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundPlayoutVolume(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundPlayoutVolume");
    return sound_get_volume(ptr, PLAYOUT);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetSoundPublishVolume(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetSoundPublishVolume");
    return sound_get_volume(ptr, PUBLISH);
}

/* ---- effects: one decoder per soundId ---- */

/* The link that holds soundId's effect, or NULL. */
static Effect **effect_link(Channel *ch, jint id) {
    for (Effect **p = ch->media ? &ch->media->effects : NULL; p && *p; p = &(*p)->next) {
        if ((*p)->id == id) return p;
    }
    return NULL;
}

static Effect *effect_of(Channel *ch, jint id) {
    Effect **p = effect_link(ch, id);
    return p ? *p : NULL;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePlayEffect(JNIEnv *env, jobject thiz, jlong ptr, jint soundId,
        jstring filePath, jint loopback, jboolean publish) {
    char *p = dr_string(env, filePath);
    dr_log("nativePlayEffect %d %s %d %d", soundId, p, loopback, publish);
    free(p);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrMedia *m = media_of(ch);
    Effect *e = effect_of(ch, soundId);
    if (!e) {
        e = calloc(1, sizeof(Effect));
        e->id = soundId;
        e->volume = 100;
        e->next = m->effects;
        m->effects = e;
    }
    if (track_start(env, &e->t, filePath, loopback) == 0) return 0;
    effect_remove(env, effect_link(ch, soundId));
    return -1;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStopEffect(JNIEnv *env, jobject thiz, jlong ptr, jint soundId) {
    dr_log("nativeStopEffect %d", soundId);
    Channel *ch = CH(ptr);
    Effect **p = ch ? effect_link(ch, soundId) : NULL;
    if (!p) return -1;
    effect_remove(env, p);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStopAllEffects(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStopAllEffects");
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrMedia *m = media_of(ch);
    while (m->effects) {
        effect_remove(env, &m->effects);
    }
    return 0;
}

static jint effect_pause(jlong ptr, jint id, int paused) {
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    Effect *e = effect_of(ch, id);
    if (!e) return -1;
    e->t.paused = paused;
    return 0;
}

static jint effects_pause(jlong ptr, int paused) {
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    for (Effect *e = media_of(ch)->effects; e; e = e->next) {
        e->t.paused = paused;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePauseEffect(JNIEnv *env, jobject thiz, jlong ptr, jint soundId) {
    dr_log("nativePauseEffect %d", soundId);
    return effect_pause(ptr, soundId, 1);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePauseAllEffects(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativePauseAllEffects");
    return effects_pause(ptr, 1);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeResumeEffect(JNIEnv *env, jobject thiz, jlong ptr, jint soundId) {
    dr_log("nativeResumeEffect %d", soundId);
    return effect_pause(ptr, soundId, 0);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeResumeAllEffects(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeResumeAllEffects");
    return effects_pause(ptr, 0);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetEffectsVolume(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeGetEffectsVolume");
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    return media_of(ch)->effects_volume;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetEffectsVolume(JNIEnv *env, jobject thiz, jlong ptr, jint volume) {
    dr_log("nativeSetEffectsVolume %d", volume);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    media_of(ch)->effects_volume = volume;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetVolumeOfEffect(JNIEnv *env, jobject thiz, jlong ptr, jint soundId,
        jint volume) {
    dr_log("nativeSetVolumeOfEffect %d %d", soundId, volume);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    Effect *e = effect_of(ch, soundId);
    if (!e) return -1;
    e->volume = volume;
    return 0;
}
