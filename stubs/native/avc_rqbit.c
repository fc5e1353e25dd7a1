/*
 * Stands in for libavc_rqbit.so, the torrent engine behind cn.calviria.app.avc.NativeTorrent
 * (System.loadLibrary("avc_rqbit")). Each JNI function hands its arguments on to the Java class
 * stubs/native/java/avcrqbit/TorrentRunner, which drives Debian's aria2c over JSON-RPC on loopback.
 */
#include <jni.h>

#define RUNNER "avcrqbit/TorrentRunner"

/* Finds a static method of the runner; NULL with a pending exception if absent. */
static jmethodID lookup(JNIEnv *env, const char *name, const char *sig, jclass *out) {
    *out = (*env)->FindClass(env, RUNNER);
    if (*out == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *out, name, sig);
}

#define STR "Ljava/lang/String;"

static jstring call_str(JNIEnv *env, const char *name, const char *sig, jstring a, jint i, int args) {
    jclass c;
    jmethodID m = lookup(env, name, sig, &c);
    if (!m) return NULL;
    if (args == 0) return (jstring)(*env)->CallStaticObjectMethod(env, c, m);
    if (args == 1) return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a);
    return (jstring)(*env)->CallStaticObjectMethod(env, c, m, a, i);
}

static jboolean call_bool(JNIEnv *env, const char *name, const char *sig, jobject a, jboolean b, int args) {
    jclass c;
    jmethodID m = lookup(env, name, sig, &c);
    if (!m) return JNI_FALSE;
    if (args == 0) return (*env)->CallStaticBooleanMethod(env, c, m);
    if (args == 1) return (*env)->CallStaticBooleanMethod(env, c, m, a);
    return (*env)->CallStaticBooleanMethod(env, c, m, a, b);
}

#define FN(name) Java_cn_calviria_app_avc_NativeTorrent_##name

JNIEXPORT jboolean JNICALL FN(init)(JNIEnv *env, jclass cls, jstring dataDir) {
    return call_bool(env, "init", "(" STR ")Z", dataDir, 0, 1);
}

JNIEXPORT jboolean JNICALL FN(initTls)(JNIEnv *env, jclass cls, jobject context) {
    return call_bool(env, "initTls", "(Ljava/lang/Object;)Z", context, 0, 1);
}

JNIEXPORT jstring JNICALL FN(addTorrent)(JNIEnv *env, jclass cls, jstring source) {
    return call_str(env, "addTorrent", "(" STR ")" STR, source, 0, 1);
}

JNIEXPORT jstring JNICALL FN(queryTask)(JNIEnv *env, jclass cls, jstring taskId) {
    return call_str(env, "queryTask", "(" STR ")" STR, taskId, 0, 1);
}

JNIEXPORT jstring JNICALL FN(queryProgress)(JNIEnv *env, jclass cls) {
    return call_str(env, "queryProgress", "()" STR, NULL, 0, 0);
}

JNIEXPORT jstring JNICALL FN(listFiles)(JNIEnv *env, jclass cls, jstring taskId) {
    return call_str(env, "listFiles", "(" STR ")" STR, taskId, 0, 1);
}

JNIEXPORT jboolean JNICALL FN(pauseTask)(JNIEnv *env, jclass cls, jstring taskId) {
    return call_bool(env, "pauseTask", "(" STR ")Z", taskId, 0, 1);
}

JNIEXPORT jboolean JNICALL FN(resumeTask)(JNIEnv *env, jclass cls, jstring taskId) {
    return call_bool(env, "resumeTask", "(" STR ")Z", taskId, 0, 1);
}

JNIEXPORT jboolean JNICALL FN(removeTask)(JNIEnv *env, jclass cls, jstring taskId, jboolean deleteFiles) {
    return call_bool(env, "removeTask", "(" STR "Z)Z", taskId, deleteFiles, 2);
}

JNIEXPORT jboolean JNICALL FN(stopAll)(JNIEnv *env, jclass cls) {
    return call_bool(env, "stopAll", "()Z", NULL, 0, 0);
}

JNIEXPORT jstring JNICALL FN(openStream)(JNIEnv *env, jclass cls, jstring taskId, jint fileIndex) {
    return call_str(env, "openStream", "(" STR "I)" STR, taskId, fileIndex, 2);
}

JNIEXPORT jstring JNICALL FN(ping)(JNIEnv *env, jclass cls) {
    return call_str(env, "ping", "()" STR, NULL, 0, 0);
}
