// Stands in for the whisper speech recogniser inside libavcffmpeg.so (AvcWhisper._load/_unload/
// _transcribe/_cancel, called through stubs/native/avcffmpeg.c). It loads the file it is given and
// recognises the samples with Debian's ffmpeg `asr` filter on pocketsphinx's English model
// (pocketsphinx-en-us), so English speech only.
package avcffmpeg;

import cn.calviria.app.avc.module.AvcWhisperCallback;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WhisperStandIn {
    private static final String EN_US = "/usr/share/pocketsphinx/model/en-us/";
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

    /**
     * SRT text of the speech in the samples file, one cue per utterance the recogniser ends; "" when
     * none is recognised, null with no model loaded. The asr filter takes no language and Debian ships
     * the English model only, so [language] goes unused. The filter gives each utterance's text on
     * the frame where it ends (pts); its cue runs from the sound after the previous utterance to the
     * silence (silencedetect) the text falls in. AvcWhisperCallback declares no methods: no call back.
     */
    public static String transcribe(String samples, String language, AvcWhisperCallback cb) {
        if (model == null) return null;
        List<double[]> silences = new ArrayList<>();
        List<Double> ends = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        try {
            Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", samples, "-af",
                    "apad=pad_dur=1,silencedetect=n=-40dB:d=0.3,asr=hmm=" + EN_US + "en-us:dict=" + EN_US
                            + "cmudict-en-us.dict:lm=" + EN_US + "en-us.lm.bin,ametadata=mode=print:file=-", "-f", "null", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            double pts = 0;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String value = line.substring(line.indexOf('=') + 1);
                    if (line.startsWith("frame:")) pts = Double.parseDouble(line.substring(line.indexOf("pts_time:") + 9));
                    else if (line.startsWith("lavfi.silence_start=")) silences.add(new double[] {Double.parseDouble(value), Double.MAX_VALUE});
                    else if (line.startsWith("lavfi.silence_end=") && !silences.isEmpty()) silences.get(silences.size() - 1)[1] = Double.parseDouble(value);
                    else if (line.startsWith("lavfi.asr.text=") && !value.isBlank()) {
                        ends.add(pts);
                        texts.add(value.trim());
                    }
                }
            }
            if (p.waitFor() != 0) return "";
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return "";
        }
        StringBuilder srt = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            double from = i == 0 ? 0 : ends.get(i - 1), to = ends.get(i);
            double start = edge(from, silences, 1), end = edge(to, silences, 0);
            if (end <= start) {
                start = from;
                end = to;
            }
            srt.append(i + 1).append('\n').append(time(start)).append(" --> ").append(time(end)).append('\n')
                    .append(texts.get(i)).append("\n\n");
        }
        return srt.toString();
    }

    /** [t], or the start (side 0) or end (side 1) of the silence [t] falls in. */
    private static double edge(double t, List<double[]> silences, int side) {
        for (double[] s : silences) if (s[0] <= t && t < s[1]) return s[side];
        return t;
    }

    private static String time(double s) {
        long ms = Math.round(s * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    public static void cancel() {}
}
