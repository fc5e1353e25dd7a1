/*
 * Singleton JNI binding backed by the same avcffmpeg library as AvcFFmpeg; loading it again in one
 * class loader is a no-op.
 */
package cn.calviria.app.avc.module;

public final class AvcWhisper {
    public final static AvcWhisper INSTANCE = new AvcWhisper();

    public final native int _load(String file);
    public final native void _unload();
    public final native String _transcribe(String samples, String language, AvcWhisperCallback cb);
    public final native void _cancel();

    static {
        System.loadLibrary("avcffmpeg");
    }
}
