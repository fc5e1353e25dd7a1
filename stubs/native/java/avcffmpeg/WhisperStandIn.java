// Stands in for the whisper speech recogniser inside libavcffmpeg.so (AvcWhisper._load/_unload/
// _transcribe/_cancel, called through stubs/native/avcffmpeg.c). No model can be had here: it
// loads the file it is given and finds no speech in any samples.
package avcffmpeg;

import cn.calviria.app.avc.module.AvcWhisperCallback;
import java.io.File;

public final class WhisperStandIn {
    private static volatile String model;

    private WhisperStandIn() {}

    /** 0 when the model file can be read, -1 otherwise. */
    public static int load(String file) {
        if (file == null || !new File(file).canRead()) return -1;
        model = file;
        return 0;
    }

    public static void unload() {
        model = null;
    }

    /** No speech segments: AvcWhisperCallback declares no methods, so nothing is called back. */
    public static String transcribe(String samples, String language, AvcWhisperCallback cb) {
        return "";
    }

    public static void cancel() {}
}
