/*
 * Stands in for libavcffmpeg.so, the native library behind cn.calviria.app.avc.module.AvcFFmpeg
 * and cn.calviria.app.avc.module.AvcWhisper (both load it with System.loadLibrary("avcffmpeg")).
 * Each JNI function hands its arguments on to a Java class in stubs/native/java/avcffmpeg:
 * FfmpegRunner runs Debian's ffmpeg/ffprobe, WhisperStandIn recognises English with its asr filter.
 */
#include <jni.h>

/* Finds a static method of one of the stand-in classes; NULL with a pending exception if absent. */
static jmethodID lookup(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *out) {
    *out = (*env)->FindClass(env, cls);
    if (*out == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *out, name, sig);
}

#define RUNNER "avcffmpeg/FfmpegRunner"
#define WHISPER "avcffmpeg/WhisperStandIn"

JNIEXPORT jstring JNICALL
Java_cn_calviria_app_avc_module_AvcFFmpeg_probe(JNIEnv *env, jobject self, jstring file) {
    jclass c;
    jmethodID m = lookup(env, RUNNER, "probe", "(Ljava/lang/String;)Ljava/lang/String;", &c);
    return m ? (jstring)(*env)->CallStaticObjectMethod(env, c, m, file) : NULL;
}

JNIEXPORT void JNICALL
Java_cn_calviria_app_avc_module_AvcFFmpeg_execute(JNIEnv *env, jobject self, jstring command, jobject cb) {
    jclass c;
    jmethodID m = lookup(env, RUNNER, "execute",
                         "(Ljava/lang/String;Lcn/calviria/app/avc/module/AvcFFmpegCallback;)V", &c);
    if (m) (*env)->CallStaticVoidMethod(env, c, m, command, cb);
}

JNIEXPORT jint JNICALL
Java_cn_calviria_app_avc_module_AvcWhisper__1load(JNIEnv *env, jobject self, jstring file) {
    jclass c;
    jmethodID m = lookup(env, WHISPER, "load", "(Ljava/lang/String;)I", &c);
    return m ? (*env)->CallStaticIntMethod(env, c, m, file) : -1;
}

JNIEXPORT void JNICALL
Java_cn_calviria_app_avc_module_AvcWhisper__1unload(JNIEnv *env, jobject self) {
    jclass c;
    jmethodID m = lookup(env, WHISPER, "unload", "()V", &c);
    if (m) (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT jstring JNICALL
Java_cn_calviria_app_avc_module_AvcWhisper__1transcribe(JNIEnv *env, jobject self, jstring samples,
                                                        jstring language, jobject cb) {
    jclass c;
    jmethodID m = lookup(env, WHISPER, "transcribe",
                         "(Ljava/lang/String;Ljava/lang/String;Lcn/calviria/app/avc/module/AvcWhisperCallback;)Ljava/lang/String;", &c);
    return m ? (jstring)(*env)->CallStaticObjectMethod(env, c, m, samples, language, cb) : NULL;
}

JNIEXPORT void JNICALL
Java_cn_calviria_app_avc_module_AvcWhisper__1cancel(JNIEnv *env, jobject self) {
    jclass c;
    jmethodID m = lookup(env, WHISPER, "cancel", "()V", &c);
    if (m) (*env)->CallStaticVoidMethod(env, c, m);
}
