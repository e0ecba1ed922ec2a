/*
 * Stand-in for the native engine libDorleRex (see README): handles, the log file, the error
 * text, the version and JNI helpers shared by the other files.
 */
#include "dr.h"
#include "com_dorlerex_sdk_channel_ChannelEngine.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

typedef struct live {
    void *ptr;
    int kind;
    struct live *next;
} live;

static live *handles;
static char error_text[512] = "";
static FILE *log_file;
static long log_limit;
static int log_level;

void *dr_handle_new(size_t size, int kind) {
    live *l = malloc(sizeof(live));
    l->ptr = calloc(1, size);
    l->kind = kind;
    l->next = handles;
    handles = l;
    return l->ptr;
}

void *dr_handle_get(jlong h, int kind) {
    if (h == 0 || h == -1) {
        return NULL;
    }
    for (live *l = handles; l; l = l->next) {
        if ((jlong) (intptr_t) l->ptr == h && l->kind == kind) {
            return l->ptr;
        }
    }
    return NULL;
}

void dr_handle_free(jlong h) {
    for (live **p = &handles; *p; p = &(*p)->next) {
        if ((jlong) (intptr_t) (*p)->ptr == h) {
            live *l = *p;
            *p = l->next;
            free(l->ptr);
            free(l);
            return;
        }
    }
}

jlong dr_handle_first(int kind) {
    for (live *l = handles; l; l = l->next) {
        if (l->kind == kind) {
            return (jlong) (intptr_t) l->ptr;
        }
    }
    return 0;
}

void dr_set_error(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(error_text, sizeof(error_text), fmt, ap);
    va_end(ap);
}

void dr_log(const char *fmt, ...) {
    if (!log_file || log_level != 1 || ftell(log_file) >= log_limit) {
        return;
    }
    va_list ap;
    va_start(ap, fmt);
    vfprintf(log_file, fmt, ap);
    va_end(ap);
    fputc('\n', log_file);
    fflush(log_file);
}

char *dr_string(JNIEnv *env, jstring s) {
    if (!s) {
        return strdup("");
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

long long dr_now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

#define DR_CALL(type, jni_call, fail)                                   \
    va_list ap;                                                         \
    if (!obj) return fail;                                              \
    jmethodID id = method(env, obj, name, sig);                         \
    if (!id) return fail;                                               \
    va_start(ap, sig);                                                  \
    type r = (*env)->jni_call(env, obj, id, ap);                        \
    va_end(ap);                                                         \
    return r;

void dr_call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list ap;
    if (!obj) return;
    jmethodID id = method(env, obj, name, sig);
    if (!id) return;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, id, ap);
    va_end(ap);
}

jboolean dr_call_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    DR_CALL(jboolean, CallBooleanMethodV, JNI_FALSE)
}

jint dr_call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    DR_CALL(jint, CallIntMethodV, -1)
}

jlong dr_call_long(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    DR_CALL(jlong, CallLongMethodV, -1)
}

jobject dr_call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    DR_CALL(jobject, CallObjectMethodV, NULL)
}

void dr_call_static_void(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
    va_list ap;
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return;
    jmethodID id = (*env)->GetStaticMethodID(env, c, name, sig);
    if (id) {
        va_start(ap, sig);
        (*env)->CallStaticVoidMethodV(env, c, id, ap);
        va_end(ap);
    }
    (*env)->DeleteLocalRef(env, c);
}

void dr_set_ref(JNIEnv *env, jobject *ref, jobject obj) {
    if (*ref) {
        (*env)->DeleteGlobalRef(env, *ref);
    }
    *ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_SetLogFile(JNIEnv *env, jclass cls, jstring path, jint size) {
    char *p = dr_string(env, path);
    if (log_file) {
        fclose(log_file);
    }
    log_file = fopen(p, "a");
    log_limit = (long) size * 1024;
    free(p);
}

JNIEXPORT void JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_SetLogLevel(JNIEnv *env, jclass cls, jint level) {
    log_level = level;
}

JNIEXPORT jstring JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_GetQttVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, DR_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_dorlerex_sdk_channel_ChannelEngine_GetError(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, error_text);
}
