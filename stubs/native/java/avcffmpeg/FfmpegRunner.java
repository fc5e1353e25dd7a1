// Stands in for the ffmpeg engine inside libavcffmpeg.so (AvcFFmpeg.execute/probe, called through
// stubs/native/avcffmpeg.c): runs Debian's ffmpeg and ffprobe on this machine.
package avcffmpeg;

import cn.calviria.app.avc.module.AvcFFmpegCallback;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FfmpegRunner {
    private FfmpegRunner() {}

    /**
     * Splits an ffmpeg argument string: spaces separate arguments, double quotes group (and are
     * dropped), single quotes and backslashes are kept as they are for ffmpeg's own parsers.
     */
    public static List<String> splitArgs(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (char ch : command.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                any = true;
            } else if (ch == ' ' && !quoted) {
                if (any) args.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(ch);
                any = true;
            }
        }
        if (any) args.add(cur.toString());
        return args;
    }

    /** Runs ffmpeg with the arguments on its own thread; stderr lines go to onLog, the exit code to onComplete. */
    public static void execute(String command, AvcFFmpegCallback cb) {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin"));
        cmd.addAll(splitArgs(command));
        Thread t = new Thread(() -> cb.onComplete(run(cmd, cb)), "avcffmpeg");
        t.setDaemon(true);
        t.start();
    }

    private static int run(List<String> cmd, AvcFFmpegCallback cb) {
        try {
            Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            // ffmpeg ends its progress lines with '\r', so both '\r' and '\n' end a log line.
            Reader in = new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0) cb.onLog(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) cb.onLog(line.toString());
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            cb.onLog(String.valueOf(e));
            return 1;
        }
    }

    /** ffprobe's JSON (format and streams) for the file, or "{}" when ffprobe cannot read it. */
    public static String probe(String file) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json",
                    "-show_format", "-show_streams", file)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            return p.waitFor() == 0 ? out.toString(StandardCharsets.UTF_8) : "{}";
        } catch (IOException | InterruptedException e) {
            return "{}";
        }
    }
}
