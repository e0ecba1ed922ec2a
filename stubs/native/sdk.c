/*
 * Stand-in for the native engine libDorleRex (see README): DorleRexEngine, DorleRexStream and
 * QttTone (com.dorlerex.sdk). No audio device: a stream's played bytes loop back as its captured
 * bytes and as the engine's microphone; a played tone is "heard" by the tone monitor. Every native
 * logs its Java name and arguments (dr_log), then keeps what it got.
 */
#include "dr.h"
#include "com_dorlerex_sdk_DorleRexEngine.h"
#include "com_dorlerex_sdk_DorleRexStream.h"
#include "com_dorlerex_sdk_QttTone.h"

#include <stdlib.h>
#include <string.h>

#define BLOCK 2048

typedef struct {
    jobject obj;            /* global ref to the Java object whose nativeOnCaptureBuffer is called */
    jobject buf;            /* global ref to its direct buffer */
    unsigned char *addr;
    jlong cap;
} Capture;

typedef struct {
    char *app_key;
    int compat_mode;
    char *mic_mime;
    int mic_channels, mic_rate, mic_bitrate;
    float mic_gain;
    int noise_gate;
    float noise_gate_thres;
    Capture mic;
} Engine;

typedef struct {
    jlong engine;           /* handle of the engine that created it */
    char *mime;
    int channels, rate, bitrate;
    int local_rtp, local_rtcp, remote_rtp, remote_rtcp, rtp_mode, ssrc, idx;
    char *remote_ip;
    char *file;
    int file_input, file_channels, file_rate;
    int started, muted;
    float out_volume, in_volume;
    Capture capture;
} Stream;

typedef struct {
    char *name;
    int freq, min_duration;
    float min_amplitude;
} Tone;

typedef struct {
    char *app_key;
    jobject obj;            /* global ref to the QttTone, set by nativeSetMonitorCallback */
    Tone *tones;
    int count;
    int monitoring;
} ToneState;

/* Kept for the whole process: setContext hands them on before any engine exists. */
static int device_sample_rate, device_buffer_size;

static void capture_set(JNIEnv *env, Capture *c, jobject obj, jobject buf) {
    dr_set_ref(env, &c->obj, obj);
    dr_set_ref(env, &c->buf, buf);
    c->addr = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    c->cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
}

/* Copies n bytes into the capture buffer and tells its object; nothing without a buffer. */
static void capture_push(JNIEnv *env, Capture *c, const unsigned char *data, int n) {
    if (!c->addr || !c->obj) return;
    if (n > c->cap) n = (int) c->cap;
    memcpy(c->addr, data, n);
    dr_call_void(env, c->obj, "nativeOnCaptureBuffer", "(I)V", n);
}

/* null or empty: refused, with the reason for GetError(). */
static char *app_key(JNIEnv *env, jstring key, const char *who) {
    char *k = dr_string(env, key);
    if (!*k) {
        dr_set_error("%s: appKey is %s", who, key ? "empty" : "null");
        free(k);
        return NULL;
    }
    return k;
}

/* ---- DorleRexEngine ---- */

#define ENGINE(ptr) ((Engine *) dr_handle_get((ptr), DR_ENGINE))

JNIEXPORT jlong JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeInit(JNIEnv *env, jobject thiz, jobject context, jstring appKey) {
    char *k = app_key(env, appKey, "DorleRexEngine.init");
    dr_log("nativeInit %s", k ? k : "");
    if (!k) return -1;
    Engine *e = dr_handle_new(sizeof(Engine), DR_ENGINE);
    e->app_key = k;
    e->mic_gain = 1;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeFree(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeFree");
    Engine *e = ENGINE(ptr);
    if (!e) return;
    capture_set(env, &e->mic, NULL, NULL);
    free(e->app_key);
    free(e->mic_mime);
    dr_handle_free(ptr);
}

JNIEXPORT jlong JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeCreateAudioStream(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeCreateAudioStream");
    if (!ENGINE(ptr)) return -1;
    Stream *s = dr_handle_new(sizeof(Stream), DR_STREAM);
    s->engine = ptr;
    s->out_volume = s->in_volume = 1;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeDetechEcho(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeDetechEcho");
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeEnableAudioCompatibilityMode(JNIEnv *env, jobject thiz, jlong ptr, jboolean val) {
    dr_log("nativeEnableAudioCompatibilityMode %d", val);
    Engine *e = ENGINE(ptr);
    if (e) e->compat_mode = val;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeSetMicCaptureCb(JNIEnv *env, jobject thiz, jlong ptr, jobject buf) {
    dr_log("nativeSetMicCaptureCb");
    Engine *e = ENGINE(ptr);
    if (e) capture_set(env, &e->mic, thiz, buf);
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeSetMicCodecParams(JNIEnv *env, jobject thiz, jlong ptr, jstring mime, jint channels, jint rate, jint bitrate) {
    char *m = dr_string(env, mime);
    dr_log("nativeSetMicCodecParams %s %d %d %d", m, channels, rate, bitrate);
    Engine *e = ENGINE(ptr);
    if (!e) {
        free(m);
        return;
    }
    free(e->mic_mime);
    e->mic_mime = m;
    e->mic_channels = channels;
    e->mic_rate = rate;
    e->mic_bitrate = bitrate;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeSetMicGain(JNIEnv *env, jobject thiz, jlong ptr, jfloat vol) {
    dr_log("nativeSetMicGain %g", vol);
    Engine *e = ENGINE(ptr);
    if (e) e->mic_gain = vol;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_setDeviceSampleRate(JNIEnv *env, jobject thiz, jint rate) {
    dr_log("setDeviceSampleRate %d", rate);
    device_sample_rate = rate;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_setDeviceBufferSize(JNIEnv *env, jobject thiz, jint size) {
    dr_log("setDeviceBufferSize %d", size);
    device_buffer_size = size;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeEnableNoiseGate(JNIEnv *env, jobject thiz, jlong ptr, jboolean val) {
    dr_log("nativeEnableNoiseGate %d", val);
    Engine *e = ENGINE(ptr);
    if (e) e->noise_gate = val;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexEngine_nativeSetNoiseGateThreshold(JNIEnv *env, jobject thiz, jlong ptr, jfloat val) {
    dr_log("nativeSetNoiseGateThreshold %g", val);
    Engine *e = ENGINE(ptr);
    if (e) e->noise_gate_thres = val;
}

/* ---- DorleRexStream ---- */

#define STREAM(ptr) ((Stream *) dr_handle_get((ptr), DR_STREAM))

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeSetCodecParams(JNIEnv *env, jobject thiz, jlong ptr, jstring mime, jint channels, jint rate, jint bitrate) {
    char *m = dr_string(env, mime);
    dr_log("nativeSetCodecParams %s %d %d %d", m, channels, rate, bitrate);
    Stream *s = STREAM(ptr);
    if (!s) {
        free(m);
        return;
    }
    free(s->mime);
    s->mime = m;
    s->channels = channels;
    s->rate = rate;
    s->bitrate = bitrate;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeSetRtpParams(JNIEnv *env, jobject thiz, jlong ptr, jint localRtp, jint localRtcp, jstring remoteIp, jint remoteRtp, jint remoteRtcp, jint mode, jint ssrc, jint idx) {
    char *ip = dr_string(env, remoteIp);
    dr_log("nativeSetRtpParams %d %d %s %d %d %d %d %d", localRtp, localRtcp, ip, remoteRtp, remoteRtcp, mode, ssrc, idx);
    Stream *s = STREAM(ptr);
    if (!s) {
        free(ip);
        return;
    }
    free(s->remote_ip);
    s->remote_ip = ip;
    s->local_rtp = localRtp;
    s->local_rtcp = localRtcp;
    s->remote_rtp = remoteRtp;
    s->remote_rtcp = remoteRtcp;
    s->rtp_mode = mode;
    s->ssrc = ssrc;
    s->idx = idx;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeSetFileParams(JNIEnv *env, jobject thiz, jlong ptr, jstring path) {
    char *p = dr_string(env, path);
    dr_log("nativeSetFileParams %s", p);
    Stream *s = STREAM(ptr);
    if (!s) {
        free(p);
        return;
    }
    free(s->file);
    s->file = p;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeSetAsFileInput(JNIEnv *env, jobject thiz, jlong ptr, jint channel, jint rate) {
    dr_log("nativeSetAsFileInput %d %d", channel, rate);
    Stream *s = STREAM(ptr);
    if (!s) return;
    s->file_input = 1;
    s->file_channels = channel;
    s->file_rate = rate;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeStart(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStart");
    Stream *s = STREAM(ptr);
    if (!s) return -1;
    s->started = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeMute(JNIEnv *env, jobject thiz, jlong ptr, jboolean mute) {
    dr_log("nativeMute %d", mute);
    Stream *s = STREAM(ptr);
    if (s) s->muted = mute;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeOutputSetVolume(JNIEnv *env, jobject thiz, jlong ptr, jfloat vol) {
    dr_log("nativeOutputSetVolume %g", vol);
    Stream *s = STREAM(ptr);
    if (s) s->out_volume = vol;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeInputSetVolume(JNIEnv *env, jobject thiz, jlong ptr, jfloat vol) {
    dr_log("nativeInputSetVolume %g", vol);
    Stream *s = STREAM(ptr);
    if (s) s->in_volume = vol;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeStop(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStop");
    Stream *s = STREAM(ptr);
    if (s) s->started = 0;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeFree(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeFree");
    Stream *s = STREAM(ptr);
    if (!s) return;
    capture_set(env, &s->capture, NULL, NULL);
    free(s->mime);
    free(s->remote_ip);
    free(s->file);
    dr_handle_free(ptr);
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativeSetPayloadCallback(JNIEnv *env, jobject thiz, jlong ptr, jobject buf) {
    dr_log("nativeSetPayloadCallback");
    Stream *s = STREAM(ptr);
    if (s) capture_set(env, &s->capture, thiz, buf);
}

/* The loopback: unless muted, the played bytes are this stream's capture and the engine's mic. */
JNIEXPORT void JNICALL Java_com_dorlerex_sdk_DorleRexStream_nativePlayBuffer(JNIEnv *env, jobject thiz, jlong ptr, jobject payload, jint length) {
    dr_log("nativePlayBuffer %d", length);
    Stream *s = STREAM(ptr);
    if (!s || s->muted || !payload) return;
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, payload);
    jlong cap = (*env)->GetDirectBufferCapacity(env, payload);
    if (!data) return;
    if (length > cap) length = (jint) cap;
    for (int off = 0; off < length; off += BLOCK) {
        int n = length - off < BLOCK ? length - off : BLOCK;
        capture_push(env, &s->capture, data + off, n);
        if ((*env)->ExceptionCheck(env)) return;
        Engine *e = ENGINE(s->engine);
        if (e) capture_push(env, &e->mic, data + off, n);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

/* ---- QttTone ---- */

#define TONE(ptr) ((ToneState *) dr_handle_get((ptr), DR_TONE))

JNIEXPORT jlong JNICALL Java_com_dorlerex_sdk_QttTone_nativeInit(JNIEnv *env, jobject thiz, jobject context, jstring appKey) {
    char *k = app_key(env, appKey, "QttTone.init");
    dr_log("nativeInit %s", k ? k : "");
    if (!k) return -1;
    ToneState *t = dr_handle_new(sizeof(ToneState), DR_TONE);
    t->app_key = k;
    return (jlong) (intptr_t) t;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_QttTone_nativeSetMonitorCallback(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeSetMonitorCallback");
    ToneState *t = TONE(ptr);
    if (t) dr_set_ref(env, &t->obj, thiz);
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_QttTone_nativeAddMonitorTone(JNIEnv *env, jobject thiz, jlong ptr, jstring name, jint freq, jint minDuration, jfloat minAmplitude) {
    char *n = dr_string(env, name);
    dr_log("nativeAddMonitorTone %s %d %d %g", n, freq, minDuration, minAmplitude);
    ToneState *t = TONE(ptr);
    if (!t) {
        free(n);
        return;
    }
    t->tones = realloc(t->tones, (t->count + 1) * sizeof(Tone));
    t->tones[t->count++] = (Tone) { n, freq, minDuration, minAmplitude };
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_QttTone_nativeStartMonitor(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStartMonitor");
    ToneState *t = TONE(ptr);
    if (t) t->monitoring = 1;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_QttTone_nativeStopMonitor(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStopMonitor");
    ToneState *t = TONE(ptr);
    if (t) t->monitoring = 0;
}

/* While monitoring, each monitored tone that the played one satisfies is received. */
JNIEXPORT void JNICALL Java_com_dorlerex_sdk_QttTone_nativePlayTone(JNIEnv *env, jobject thiz, jlong ptr, jstring name, jint freq, jint duration, jfloat amplitude, jint usleepTime) {
    char *n = dr_string(env, name);
    dr_log("nativePlayTone %s %d %d %g %d", n, freq, duration, amplitude, usleepTime);
    free(n);
    ToneState *t = TONE(ptr);
    if (!t || !t->monitoring) return;
    long long start = dr_now_ms();
    for (int i = 0; i < t->count; i++) {
        Tone *m = &t->tones[i];
        if (m->freq != freq || duration < m->min_duration || amplitude < m->min_amplitude) continue;
        jstring js = (*env)->NewStringUTF(env, m->name);
        dr_call_void(env, t->obj, "onToneReceive", "(Ljava/lang/String;JJ)V", js, (jlong) start, (jlong) dr_now_ms());
        (*env)->DeleteLocalRef(env, js);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNIEXPORT jlong JNICALL Java_com_dorlerex_sdk_QttTone_nativeFree(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeFree");
    ToneState *t = TONE(ptr);
    if (!t) return -1;
    dr_set_ref(env, &t->obj, NULL);
    for (int i = 0; i < t->count; i++) free(t->tones[i].name);
    free(t->tones);
    free(t->app_key);
    dr_handle_free(ptr);
    return -1;
}
