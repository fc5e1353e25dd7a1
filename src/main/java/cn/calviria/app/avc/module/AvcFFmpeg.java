/*
 * Singleton JNI binding to the avcffmpeg library; a failed load fails class initialization, with
 * no fallback.
 */
package cn.calviria.app.avc.module;

public final class AvcFFmpeg {
    public final static AvcFFmpeg INSTANCE = new AvcFFmpeg();

    public final native String probe(String file);

    public final native void execute(String command, AvcFFmpegCallback cb);

    static {
        System.loadLibrary("avcffmpeg");
    }
}
