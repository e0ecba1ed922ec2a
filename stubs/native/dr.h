/*
 * Stand-in for the native engine libDorleRex (see README): the real engine, with its media
 * server, audio and camera devices, codecs and GL, can't be had here. This header holds what the
 * stand-in's files share: handles, the log file, the error text and JNI helpers. It does no
 * networking and no device I/O.
 */
#ifndef DR_H
#define DR_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define DR_VERSION "DorleRex stand-in 1.0.0"

enum dr_kind { DR_ENGINE = 1, DR_STREAM, DR_TONE, DR_CHANNEL, DR_PLAYER };

/* A new zeroed state struct of that kind, registered as live; its handle is (jlong) the pointer. */
void *dr_handle_new(size_t size, int kind);
/* The live struct of that kind behind handle h; NULL for 0, -1, a freed handle or another kind. */
void *dr_handle_get(jlong h, int kind);
/* Unregisters and frees it. */
void dr_handle_free(jlong h);
/* The first live handle of that kind, or 0. */
jlong dr_handle_first(int kind);

/* The text GetError() returns. */
void dr_set_error(const char *fmt, ...);
/* Appends one line to the log file while one is open and the level is LOG_DEBUG. */
void dr_log(const char *fmt, ...);

/* A malloc'd copy of s ("" for null); free it. */
char *dr_string(JNIEnv *env, jstring s);
long long dr_now_ms(void);

/* Calls a method of obj by name and signature (GetObjectClass + GetMethodID, so private ones too). */
void dr_call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jboolean dr_call_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jint dr_call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jlong dr_call_long(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jobject dr_call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
/* Calls a static method of a class found by name. */
void dr_call_static_void(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);

/* Replaces *ref with a global ref to obj (NULL clears it). */
void dr_set_ref(JNIEnv *env, jobject *ref, jobject obj);

#endif
