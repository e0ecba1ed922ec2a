/*
 * Stand-in for the native engine libDorleRex (see README): the state of one ChannelEngine handle,
 * shared by channel.c (core and audio), media.c (sound mixing, effects) and video.c.
 */
#ifndef DR_CHANNEL_H
#define DR_CHANNEL_H

#include "dr.h"
#include <stdio.h>

/* A direct buffer that Java handed over, with the id its callback passes back. */
typedef struct {
    jobject buf;        /* global ref */
    unsigned char *addr;
    jlong cap;
    jlong id;
} DrSink;

typedef struct DrMedia DrMedia;   /* owned by media.c */
typedef struct DrVideo DrVideo;   /* owned by video.c */

typedef struct {
    jobject engine;     /* global ref to the ChannelEngine, set by nativeSetObserver */
    int joined;
    long long join_ms;
    char channel[256];
    char user[256];
    jlong uid;
    int role;
    int local_muted;
    int audio_disabled;
    int video_enabled;  /* set by video.c, reported by onJoinSuccess */

    DrSink record, playback, ext_player;
    int ext_player_enabled;
    int ext_recorder, ext_rate, ext_channels;

    /* channel.c: settings that are only kept */
    int quality, audio_mode, call_volume;
    int remote_all_muted, default_remote_muted;
    int recording_volume, playback_volume;
    int in_ear, in_ear_volume;

    /* channel.c: volume detection (the room form's setVolumeDectection sets vol_on_talking) */
    DrSink volume;
    int vol_interval, vol_on_talking;
    jobject vol_names;  /* global ref to setVolumeDetection's String[] of user names */

    /* channel.c: startRecord's WAV file */
    FILE *rec_file;
    long rec_bytes;
    int rec_rate, rec_channels;

    /* channel.c: relay */
    int relaying, relay_count;

    DrMedia *media;
    DrVideo *video;
} Channel;

/* The live channel behind a handle, or NULL (then the native returns -1). */
#define CH(ptr) ((Channel *) dr_handle_get((ptr), DR_CHANNEL))

/* Copies n bytes into the sink's buffer (at most its capacity); returns the count copied. */
int dr_sink_fill(DrSink *s, const void *data, int n);
void dr_sink_set(JNIEnv *env, DrSink *s, jobject buf, jlong id);

/* media.c: one decode step of every playing sound and effect, at each pushed record frame. */
void media_on_frame(JNIEnv *env, Channel *ch);
void media_free(JNIEnv *env, Channel *ch);
/* video.c: a join starts a new first-frame count; free releases its state. */
void video_on_join(JNIEnv *env, Channel *ch);
void video_free(JNIEnv *env, Channel *ch);

#endif
