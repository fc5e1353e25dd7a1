/*
 * JNI binding to the avc_rqbit native library, exposed as static native methods plus a singleton.
 * Class initialization tries to load the library once, logs the outcome and records it in loaded
 * instead of throwing.
 */
package cn.calviria.app.avc;

import android.util.Log;

public final class NativeTorrent {
    /**
     * False after a failed load; calling any native method in that state throws
     * UnsatisfiedLinkError, so callers should check isLoaded first.
     */
    public static boolean loaded = false;

    public static final NativeTorrent INSTANCE;

    static {
        INSTANCE = new NativeTorrent();
        try {
            System.loadLibrary("avc_rqbit");
            loaded = true;
            Log.i("NativeTorrent", "avc_rqbit 已加载");
        } catch (Throwable e) {
            loaded = false;
            Log.e("NativeTorrent", "加载 avc_rqbit 失败: " + e.getMessage());
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public static final native boolean init(java.lang.String dataDir);
    public static final native boolean initTls(android.content.Context context);
    public static final native java.lang.String addTorrent(java.lang.String opcodesOrMagnet);

    public static final native java.lang.String queryTask(java.lang.String taskId);
    public static final native java.lang.String queryProgress();
    public static final native java.lang.String listFiles(java.lang.String taskId);
    public static final native boolean pauseTask(java.lang.String taskId);
    public static final native boolean resumeTask(java.lang.String taskId);
    public static final native boolean removeTask(java.lang.String taskId, boolean deleteFiles);
    public static final native boolean stopAll();
    public static final native java.lang.String openStream(java.lang.String taskId, int fileIndex);
    public static final native java.lang.String ping();
}
