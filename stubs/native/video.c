/*
 * Stand-in for the native engine libDorleRex (see README): video state, render views, camera
 * capture through ChannelEngine's Java methods, and the video frame observer.
 */
#include "channel.h"
#include "com_dorlerex_sdk_channel_ChannelEngine.h"

#include <stdlib.h>

/* One remote user's view and mute flag. */
typedef struct {
    jlong uid;
    jobject view;       /* global ref, or NULL */
    int muted;
} DrRemote;

struct DrVideo {
    int local_enabled, local_muted, all_remote_muted;
    int width, height, frame_rate, min_frame_rate, bitrate, min_bitrate, orientation, mirror;
    int beauty, contrast;
    float lightening, smoothness, redness, sharpness;

    jobject local_view; /* global ref, or NULL */
    DrRemote *remotes;
    int n_remotes;

    int preview, front;
    float zoom, focus_x, focus_y, exposure_x, exposure_y;
    int torch, face_focus;

    int observer, preference, rotation_applied, mirror_applied;
    int external, external_texture;
    int first_frame;    /* the next pushed frame is the first since the join */
};

#define SIG_VIEW "Landroid/view/View;"

static DrVideo *video_of(Channel *ch) {
    if (!ch->video) {
        DrVideo *v = calloc(1, sizeof(DrVideo));
        v->local_enabled = 1;
        v->width = 640;
        v->height = 480;
        v->frame_rate = 15;
        v->min_frame_rate = -1;
        v->min_bitrate = -1;
        v->front = 1;
        v->zoom = 1.0f;
        ch->video = v;
    }
    return ch->video;
}

static DrRemote *remote_of(DrVideo *v, jlong uid) {
    for (int i = 0; i < v->n_remotes; i++) {
        if (v->remotes[i].uid == uid) {
            return &v->remotes[i];
        }
    }
    v->remotes = realloc(v->remotes, (v->n_remotes + 1) * sizeof(DrRemote));
    DrRemote *r = &v->remotes[v->n_remotes++];
    r->uid = uid;
    r->view = NULL;
    r->muted = 0;
    return r;
}

void video_on_join(JNIEnv *env, Channel *ch) {
    video_of(ch)->first_frame = 1;
}

void video_free(JNIEnv *env, Channel *ch) {
    DrVideo *v = ch->video;
    if (!v) return;
    dr_set_ref(env, &v->local_view, NULL);
    for (int i = 0; i < v->n_remotes; i++) {
        dr_set_ref(env, &v->remotes[i].view, NULL);
    }
    free(v->remotes);
    free(v);
    ch->video = NULL;
}

/* Keeps view in *kept: a view is initialised and gets the render mode, null releases the kept one. */
static void setup_view(JNIEnv *env, Channel *ch, jobject *kept, jobject view, jint mode, jint mirror) {
    if (!view) {
        if (*kept) {
            dr_call_void(env, ch->engine, "deInitRenderView", "(" SIG_VIEW ")V", *kept);
        }
        dr_set_ref(env, kept, NULL);
        return;
    }
    dr_set_ref(env, kept, view);
    dr_call_void(env, ch->engine, "initRenderView", "(" SIG_VIEW ")V", view);
    dr_call_void(env, ch->engine, "setRenderMode", "(" SIG_VIEW "II)V", view, mode, mirror);
}

static int render_mode(JNIEnv *env, Channel *ch, jobject view, jint mode, jint mirror) {
    if (!view) return -1;
    dr_call_void(env, ch->engine, "setRenderMode", "(" SIG_VIEW "II)V", view, mode, mirror);
    return 0;
}

static void start_capture(JNIEnv *env, Channel *ch, DrVideo *v) {
    dr_call_void(env, ch->engine, "startCapture", "(Lcom/dorlerex/sdk/video/CapturerObserver;ZIII)V",
                 NULL, (jboolean) v->front, v->width, v->height, v->frame_rate);
}

static void stop_capture(JNIEnv *env, Channel *ch) {
    dr_call_void(env, ch->engine, "stopCapture", "()V");
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeEnableVideo(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeEnableVideo");
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    ch->video_enabled = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeDisableVideo(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeDisableVideo");
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    ch->video_enabled = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetVideoEncoderConfiguration(JNIEnv *env, jobject thiz, jlong ptr,
        jint width, jint height, jint frameRate, jint minFrameRate, jint bitrate, jint minBitrate, jint orientationMode, jint mirrorMode) {
    dr_log("nativeSetVideoEncoderConfiguration %d %d %d %d %d %d %d %d", width, height, frameRate, minFrameRate, bitrate, minBitrate,
           orientationMode, mirrorMode);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrVideo *v = video_of(ch);
    v->width = width;
    v->height = height;
    v->frame_rate = frameRate;
    v->min_frame_rate = minFrameRate;
    v->bitrate = bitrate;
    v->min_bitrate = minBitrate;
    v->orientation = orientationMode;
    v->mirror = mirrorMode;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetupLocalVideo(JNIEnv *env, jobject thiz, jlong ptr, jobject view,
        jint renderMode, jint mirrorMode) {
    dr_log("nativeSetupLocalVideo %d %d", renderMode, mirrorMode);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    setup_view(env, ch, &video_of(ch)->local_view, view, renderMode, mirrorMode);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetupRemoteVideo(JNIEnv *env, jobject thiz, jlong ptr, jobject view,
        jlong uid, jint renderMode, jint mirrorMode) {
    dr_log("nativeSetupRemoteVideo %lld %d %d", (long long) uid, renderMode, mirrorMode);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    setup_view(env, ch, &remote_of(video_of(ch), uid)->view, view, renderMode, mirrorMode);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetLocalRenderMode(JNIEnv *env, jobject thiz, jlong ptr,
        jint renderMode, jint mirrorMode) {
    dr_log("nativeSetLocalRenderMode %d %d", renderMode, mirrorMode);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    return render_mode(env, ch, video_of(ch)->local_view, renderMode, mirrorMode);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetRemoteRenderMode(JNIEnv *env, jobject thiz, jlong ptr, jint uid,
        jint renderMode, jint mirrorMode) {
    dr_log("nativeSetRemoteRenderMode %d %d %d", uid, renderMode, mirrorMode);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    return render_mode(env, ch, remote_of(video_of(ch), uid)->view, renderMode, mirrorMode);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStartPreview(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStartPreview");
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrVideo *v = video_of(ch);
    v->preview = 1;
    start_capture(env, ch, v);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeStopPreview(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeStopPreview");
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    video_of(ch)->preview = 0;
    stop_capture(env, ch);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSwitchCamera(JNIEnv *env, jobject thiz, jlong ptr) {
    dr_log("nativeSwitchCamera");
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrVideo *v = video_of(ch);
    v->front = !v->front;
    if (v->preview) {
        stop_capture(env, ch);
        start_capture(env, ch, v);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeEnableLocalVideo(JNIEnv *env, jobject thiz, jlong ptr, jboolean enabled) {
    dr_log("nativeEnableLocalVideo %d", enabled);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    video_of(ch)->local_enabled = enabled;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMuteLocalVideoStream(JNIEnv *env, jobject thiz, jlong ptr, jboolean muted) {
    dr_log("nativeMuteLocalVideoStream %d", muted);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    video_of(ch)->local_muted = muted;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMuteRemoteVideoStream(JNIEnv *env, jobject thiz, jlong ptr, jint uid,
        jboolean muted) {
    dr_log("nativeMuteRemoteVideoStream %d %d", uid, muted);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    remote_of(video_of(ch), uid)->muted = muted;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeMuteAllRemoteVideoStreams(JNIEnv *env, jobject thiz, jlong ptr, jboolean muted) {
    dr_log("nativeMuteAllRemoteVideoStreams %d", muted);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    video_of(ch)->all_remote_muted = muted;
    return 0;
}

/* The camera controls: false / -1 on a dead handle or without a capturer. */
#define CAMERA(fail)                    \
    Channel *ch = CH(ptr);              \
    if (!ch || !capturer) return fail;  \
    DrVideo *v = video_of(ch);          \
    (void) v;

JNIEXPORT jboolean JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeIsCameraZoomSupported(JNIEnv *env, jobject thiz, jobject capturer,
        jlong ptr) {
    dr_log("nativeIsCameraZoomSupported");
    CAMERA(JNI_FALSE)
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeIsCameraTorchSupported(JNIEnv *env, jobject thiz, jobject capturer,
        jlong ptr) {
    dr_log("nativeIsCameraTorchSupported");
    CAMERA(JNI_FALSE)
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeIsCameraFocusSupported(JNIEnv *env, jobject thiz, jobject capturer,
        jlong ptr) {
    dr_log("nativeIsCameraFocusSupported");
    CAMERA(JNI_FALSE)
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeIsCameraExposurePositionSupported(JNIEnv *env, jobject thiz,
        jobject capturer, jlong ptr) {
    dr_log("nativeIsCameraExposurePositionSupported");
    CAMERA(JNI_FALSE)
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeIsCameraAutoFocusFaceModeSupported(JNIEnv *env, jobject thiz,
        jobject capturer, jlong ptr) {
    dr_log("nativeIsCameraAutoFocusFaceModeSupported");
    CAMERA(JNI_FALSE)
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetCameraZoomFactor(JNIEnv *env, jobject thiz, jobject capturer,
        jlong ptr, jfloat factor) {
    dr_log("nativeSetCameraZoomFactor %f", factor);
    CAMERA(-1)
    v->zoom = factor;
    return 0;
}

/* The stand-in camera zooms as far as it was set (1 until then). */
JNIEXPORT jfloat JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeGetCameraMaxZoomFactor(JNIEnv *env, jobject thiz, jobject capturer,
        jlong ptr) {
    dr_log("nativeGetCameraMaxZoomFactor");
    CAMERA(-1.0f)
    return v->zoom;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetCameraFocusPositionInPreview(JNIEnv *env, jobject thiz,
        jobject capturer, jlong ptr, jfloat x, jfloat y) {
    dr_log("nativeSetCameraFocusPositionInPreview %f %f", x, y);
    CAMERA(-1)
    v->focus_x = x;
    v->focus_y = y;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetCameraExposurePosition(JNIEnv *env, jobject thiz, jobject capturer,
        jlong ptr, jfloat x, jfloat y) {
    dr_log("nativeSetCameraExposurePosition %f %f", x, y);
    CAMERA(-1)
    v->exposure_x = x;
    v->exposure_y = y;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetCameraTorchOn(JNIEnv *env, jobject thiz, jobject capturer,
        jlong ptr, jboolean on) {
    dr_log("nativeSetCameraTorchOn %d", on);
    CAMERA(-1)
    v->torch = on;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetCameraAutoFocusFaceModeEnabled(JNIEnv *env, jobject thiz,
        jobject capturer, jlong ptr, jboolean enabled) {
    dr_log("nativeSetCameraAutoFocusFaceModeEnabled %d", enabled);
    CAMERA(-1)
    v->face_focus = enabled;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetBeautyEffectOptions(JNIEnv *env, jobject thiz, jlong ptr,
        jboolean enabled, jint lighteningContrast, jfloat lightening, jfloat smoothness, jfloat redness, jfloat sharpness) {
    dr_log("nativeSetBeautyEffectOptions %d %d %f %f %f %f", enabled, lighteningContrast, lightening, smoothness, redness, sharpness);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrVideo *v = video_of(ch);
    v->beauty = enabled;
    v->contrast = lighteningContrast;
    v->lightening = lightening;
    v->smoothness = smoothness;
    v->redness = redness;
    v->sharpness = sharpness;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeRegisterVideoFrameObserver(JNIEnv *env, jobject thiz, jlong ptr,
        jint preference, jboolean isRotationApplied, jboolean isMirrorApplied) {
    dr_log("nativeRegisterVideoFrameObserver %d %d %d", preference, isRotationApplied, isMirrorApplied);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrVideo *v = video_of(ch);
    v->observer = 1;
    v->preference = preference;
    v->rotation_applied = isRotationApplied;
    v->mirror_applied = isMirrorApplied;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativeSetExternalVideoSource(JNIEnv *env, jobject thiz, jlong ptr,
        jboolean enable, jboolean useTexture) {
    dr_log("nativeSetExternalVideoSource %d %d", enable, useTexture);
    Channel *ch = CH(ptr);
    if (!ch) return -1;
    DrVideo *v = video_of(ch);
    v->external = enable;
    v->external_texture = useTexture;
    return 0;
}

/* A direct buffer over the first rows lines of a plane (Java's own buffer may reach further). */
static jobject plane(JNIEnv *env, jobject i420, const char *data, int stride, int rows) {
    jobject buf = dr_call_object(env, i420, data, "()Ljava/nio/ByteBuffer;");
    void *addr = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!addr) return NULL;
    jlong size = (jlong) stride * rows;
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    return (*env)->NewDirectByteBuffer(env, addr, size < cap ? size : cap);
}

JNIEXPORT jint JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_nativePushExternalVideoFrame(JNIEnv *env, jobject thiz, jlong ptr,
        jint format, jint rotation, jlong timeStampNs, jobject buffer) {
    dr_log("nativePushExternalVideoFrame %d %d %lld", format, rotation, (long long) timeStampNs);
    Channel *ch = CH(ptr);
    if (!ch || !buffer) return -1;
    DrVideo *v = video_of(ch);
    jobject i420 = dr_call_object(env, buffer, "toI420", "()Lcom/dorlerex/sdk/video/VideoFrame$I420Buffer;");
    if (!i420) return -1;
    jint width = dr_call_int(env, i420, "getWidth", "()I");
    jint height = dr_call_int(env, i420, "getHeight", "()I");
    if (v->observer) {
        jint ys = dr_call_int(env, i420, "getStrideY", "()I");
        jint us = dr_call_int(env, i420, "getStrideU", "()I");
        jint vs = dr_call_int(env, i420, "getStrideV", "()I");
        int rows = (height + 1) / 2;
        dr_call_bool(env, ch->engine, "onCaptureVideoFrame",
                     "(IIIIIILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;IJ)Z",
                     v->preference, width, height, ys, us, vs, plane(env, i420, "getDataY", ys, height),
                     plane(env, i420, "getDataU", us, rows), plane(env, i420, "getDataV", vs, rows), rotation,
                     (jlong) (timeStampNs / 1000000));
    }
    dr_call_void(env, i420, "release", "()V");
    if (ch->joined && v->first_frame) {
        v->first_frame = 0;
        jint elapsed = (jint) (dr_now_ms() - ch->join_ms);
        jstring name = (*env)->NewStringUTF(env, ch->user);
        dr_call_void(env, ch->engine, "onFirstLocalVideoFrame", "(IIILjava/lang/String;)V", width, height, elapsed, name);
        dr_call_void(env, ch->engine, "onFirstLocalVideoFramePublished", "(ILjava/lang/String;)V", elapsed, name);
        (*env)->DeleteLocalRef(env, name);
    }
    return 0;
}
