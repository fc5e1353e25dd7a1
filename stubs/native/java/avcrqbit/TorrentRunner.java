// Stands in for the torrent engine inside libavc_rqbit.so (cn.calviria.app.avc.NativeTorrent, called
// through stubs/native/avc_rqbit.c): hands magnet and .torrent tasks on to Debian's aria2c over its
// JSON-RPC on loopback, and serves the tasks' files over a loopback HTTP server for openStream.
// A task's id is its info hash (hex). Task JSON: {id, hash, name, kind, state, progress,
// progressBytes, totalBytes, speedBytes, error, filePath, finished}; state is "initializing" (fetching
// metadata), "downloading", "waiting", "paused", "error" or "finished".
package avcrqbit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TorrentRunner {
    private TorrentRunner() {}

    private static final JSONArray KEYS = new JSONArray(List.of("gid", "status", "infoHash", "totalLength",
            "completedLength", "downloadSpeed", "errorMessage", "followedBy", "bittorrent", "files", "dir", "seeder"));
    private static volatile Process aria;
    private static volatile int rpcPort;
    private static volatile String secret;
    private static String currentDir;
    private static HttpServer streamServer;
    private static boolean hooked;

    /** Starts aria2c (once) with its downloads under dataDir/downloads and its session in dataDir. */
    public static synchronized boolean init(String dataDir) {
        if (aria != null && aria.isAlive() && dataDir.equals(currentDir)) return true;
        if (aria != null) stopAll();
        currentDir = dataDir;
        try {
            File dir = new File(dataDir);
            File downloads = new File(dir, "downloads");
            downloads.mkdirs();
            File session = new File(dir, "aria2.session");
            session.createNewFile();
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                rpcPort = s.getLocalPort();
            }
            secret = Long.toHexString(new SecureRandom().nextLong());
            aria = new ProcessBuilder("aria2c", "--enable-rpc", "--rpc-listen-port=" + rpcPort,
                    "--rpc-secret=" + secret, "--dir=" + downloads.getAbsolutePath(),
                    "--input-file=" + session.getAbsolutePath(), "--save-session=" + session.getAbsolutePath(),
                    "--save-session-interval=5", "--file-allocation=none", "--quiet=true",
                    "--dht-file-path=" + new File(dir, "dht.dat").getAbsolutePath(),
                    "--dht-file-path6=" + new File(dir, "dht6.dat").getAbsolutePath(),
                    "--stop-with-process=" + ProcessHandle.current().pid())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!hooked) {
                hooked = true;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> { Process p = aria; if (p != null) p.destroy(); }));
            }
            for (int i = 0; i < 100; i++) {
                if (!ping().isEmpty()) return true;
                if (!aria.isAlive()) break;
                Thread.sleep(50);
            }
        } catch (Exception e) {
            System.err.println("[avc_rqbit] init: " + e);
        }
        return false;
    }

    /** aria2 checks certificates with the system's store: nothing to set up. */
    public static boolean initTls(Object context) {
        return true;
    }

    /** Adds a magnet link, a .torrent file path or a .torrent URL: {code, id, hash, name, msg}. */
    public static String addTorrent(String source) {
        JSONObject out = new JSONObject();
        try {
            String gid;
            if (source.startsWith("magnet:")) {
                gid = (String) rpc("addUri", new JSONArray().put(source));
            } else {
                byte[] bytes;
                if (source.matches("(?i)https?://.*")) {
                    try (InputStream in = new URL(source).openStream()) { bytes = in.readAllBytes(); }
                } else {
                    bytes = Files.readAllBytes(new File(source.replaceFirst("^file://", "")).toPath());
                }
                gid = (String) rpc("addTorrent", Base64.getEncoder().encodeToString(bytes));
            }
            JSONObject task = taskJson((JSONObject) rpc("tellStatus", gid, KEYS));
            out.put("code", 0).put("id", task.getString("id")).put("hash", task.getString("id"))
                    .put("name", task.getString("name")).put("msg", "");
        } catch (Exception e) {
            put(out, "code", -1);
            put(out, "msg", "添加任务失败: " + e.getMessage());
        }
        return out.toString();
    }

    public static String queryTask(String taskId) {
        try {
            JSONObject s = find(taskId);
            return s == null ? "" : taskJson(s).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** {"tasks": [task, ...]} */
    public static String queryProgress() {
        JSONArray tasks = new JSONArray();
        try {
            for (JSONObject s : current().values()) tasks.put(taskJson(s));
        } catch (Exception e) {
            System.err.println("[avc_rqbit] queryProgress: " + e);
        }
        return "{\"tasks\":" + tasks + "}";
    }

    /** {"files": [{path (absolute), size, progressBytes}, ...]}, in the torrent's order; empty before the metadata. */
    public static String listFiles(String taskId) {
        JSONArray files = new JSONArray();
        try {
            JSONObject s = find(taskId);
            if (s != null && !isMetadata(s)) {
                JSONArray fs = s.getJSONArray("files");
                for (int i = 0; i < fs.length(); i++) {
                    JSONObject f = fs.getJSONObject(i);
                    files.put(new JSONObject().put("path", f.optString("path")).put("size", f.optLong("length"))
                            .put("progressBytes", f.optLong("completedLength")));
                }
            }
        } catch (Exception e) {
            System.err.println("[avc_rqbit] listFiles: " + e);
        }
        return "{\"files\":" + files + "}";
    }

    public static boolean pauseTask(String taskId) {
        try {
            JSONObject s = find(taskId);
            if (s == null) return false;
            String st = s.getString("status");
            if (st.equals("active") || st.equals("waiting")) rpc("forcePause", s.getString("gid"));
            return st.equals("active") || st.equals("waiting") || st.equals("paused");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean resumeTask(String taskId) {
        try {
            JSONObject s = find(taskId);
            if (s == null) return false;
            String st = s.getString("status");
            if (st.equals("paused")) rpc("unpause", s.getString("gid"));
            return st.equals("paused") || st.equals("active") || st.equals("waiting");
        } catch (Exception e) {
            return false;
        }
    }

    /** Removes every aria2 download of the task; with deleteFiles also its files (and folder). */
    public static boolean removeTask(String taskId, boolean deleteFiles) {
        try {
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject s : all()) if (taskId.equals(s.optString("infoHash"))) all.add(s);
            if (all.isEmpty()) return false;
            List<File> doomed = new ArrayList<>();
            for (JSONObject s : all) {
                String gid = s.getString("gid");
                if (!isStopped(s.getString("status"))) rpc("forceRemove", gid);
                if (deleteFiles && !isMetadata(s)) doomed.addAll(filesOf(s));
            }
            for (JSONObject s : all) {
                String gid = s.getString("gid");
                for (int i = 0; i < 50; i++) {
                    JSONObject now = (JSONObject) rpc("tellStatus", gid, new JSONArray().put("status"));
                    if (isStopped(now.getString("status"))) break;
                    Thread.sleep(50);
                }
                rpc("removeDownloadResult", gid);
            }
            for (File f : doomed) deleteTree(f);
            return true;
        } catch (Exception e) {
            System.err.println("[avc_rqbit] removeTask: " + e);
            return false;
        }
    }

    /** Shuts aria2c down (it saves its session) and closes the stream server; init starts them again. */
    public static synchronized boolean stopAll() {
        Process p = aria;
        if (p == null) return true;
        try {
            rpc("shutdown");
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroy();
        } catch (Exception e) {
            p.destroy();
        }
        aria = null;
        if (streamServer != null) streamServer.stop(0);
        streamServer = null;
        return true;
    }

    /** A loopback URL that streams file fileIndex of the task (Range requests; waits for missing pieces). */
    public static String openStream(String taskId, int fileIndex) {
        try {
            JSONObject s = find(taskId);
            if (s == null || isMetadata(s)) return "";
            JSONArray files = s.getJSONArray("files");
            if (fileIndex < 0 || fileIndex >= files.length()) return "";
            String name = new File(files.getJSONObject(fileIndex).getString("path")).getName();
            return "http://127.0.0.1:" + streamPort() + "/stream/" + taskId + "/" + fileIndex + "/"
                    + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            System.err.println("[avc_rqbit] openStream: " + e);
            return "";
        }
    }

    /** "aria2 <version>" when the engine answers, else "". */
    public static String ping() {
        try {
            return "aria2 " + ((JSONObject) rpc("getVersion")).getString("version");
        } catch (Exception e) {
            return "";
        }
    }

    // ---- aria2 ----

    private static Object rpc(String method, Object... params) throws Exception {
        if (aria == null) throw new IOException("aria2 未启动");
        JSONArray p = new JSONArray().put("token:" + secret);
        for (Object o : params) p.put(o);
        JSONObject req = new JSONObject().put("jsonrpc", "2.0").put("id", "1").put("method", "aria2." + method).put("params", p);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + rpcPort + "/jsonrpc").openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        JSONObject res;
        try (InputStream i = in) {
            res = new JSONObject(new String(i.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (res.has("error")) throw new IOException(res.getJSONObject("error").optString("message"));
        return res.get("result");
    }

    private static List<JSONObject> all() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Object r : new Object[] {rpc("tellActive", KEYS), rpc("tellWaiting", 0, 1000, KEYS), rpc("tellStopped", 0, 1000, KEYS)}) {
            JSONArray a = (JSONArray) r;
            for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        }
        return list;
    }

    /** One download per info hash: a magnet's metadata download gives way to the one it is followed by. */
    private static Map<String, JSONObject> current() throws Exception {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (JSONObject s : all()) {
            String hash = s.optString("infoHash");
            JSONArray next = s.optJSONArray("followedBy");
            if (hash.isEmpty() || (next != null && next.length() > 0) || s.optString("status").equals("removed")) continue;
            if (!map.containsKey(hash)) map.put(hash, s);
        }
        return map;
    }

    private static JSONObject find(String taskId) throws Exception {
        return taskId == null ? null : current().get(taskId);
    }

    private static boolean isStopped(String status) {
        return status.equals("complete") || status.equals("error") || status.equals("removed");
    }

    private static boolean isMetadata(JSONObject s) {
        JSONObject bt = s.optJSONObject("bittorrent");
        return bt == null || bt.optJSONObject("info") == null;
    }

    private static JSONObject taskJson(JSONObject s) throws Exception {
        boolean meta = isMetadata(s);
        JSONArray files = s.optJSONArray("files");
        String name;
        if (meta) {
            name = files != null && files.length() > 0 ? files.getJSONObject(0).optString("path").replace("[METADATA]", "") : "";
        } else {
            name = s.getJSONObject("bittorrent").getJSONObject("info").optString("name");
        }
        // A magnet's metadata download counts no bytes of the task.
        long total = meta ? 0 : s.optLong("totalLength"), done = meta ? 0 : s.optLong("completedLength");
        String status = s.optString("status");
        boolean finished = !meta && (status.equals("complete") || s.optString("seeder").equals("true") || (total > 0 && done == total));
        String state = finished ? "finished" : status.equals("paused") ? "paused" : status.equals("error") ? "error"
                : meta ? "initializing" : status.equals("waiting") ? "waiting" : "downloading";
        String path = "";
        if (!meta && files != null) {
            path = files.length() == 1 ? files.getJSONObject(0).optString("path") : new File(s.optString("dir"), name).getPath();
        }
        return new JSONObject().put("id", s.optString("infoHash")).put("hash", s.optString("infoHash"))
                .put("name", name).put("kind", "magnet").put("state", state)
                .put("progress", total > 0 ? (double) done / total : -1.0).put("progressBytes", done)
                .put("totalBytes", total).put("speedBytes", s.optLong("downloadSpeed"))
                .put("error", s.optString("errorMessage")).put("filePath", path).put("finished", finished);
    }

    /** The task's files with their .aria2 control file, or its folder for a multi-file torrent. */
    private static List<File> filesOf(JSONObject s) throws Exception {
        List<File> list = new ArrayList<>();
        JSONArray files = s.getJSONArray("files");
        if (files.length() == 1) {
            String path = files.getJSONObject(0).getString("path");
            list.add(new File(path));
            list.add(new File(path + ".aria2"));
        } else {
            String name = s.getJSONObject("bittorrent").getJSONObject("info").getString("name");
            list.add(new File(s.getString("dir"), name));
            list.add(new File(s.getString("dir"), name + ".aria2"));
        }
        return list;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception ignored) {
        }
    }

    // ---- stream server ----

    private static synchronized int streamPort() throws IOException {
        if (streamServer == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "avc_rqbit-stream");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/stream/", ex -> {
                try {
                    serve(ex);
                } catch (Exception e) {
                    System.err.println("[avc_rqbit] stream: " + e);
                } finally {
                    ex.close();
                }
            });
            server.start();
            streamServer = server;
        }
        return streamServer.getAddress().getPort();
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** GET/HEAD /stream/<id>/<index>/<name>, with Range. */
    private static void serve(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JSONObject s = parts.length >= 4 ? find(parts[2]) : null;
        int index = parts.length >= 4 ? Integer.parseInt(parts[3]) : -1;
        if (s == null || isMetadata(s) || index < 0 || index >= s.getJSONArray("files").length()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        JSONArray files = s.getJSONArray("files");
        long offset = 0;
        for (int i = 0; i < index; i++) offset += files.getJSONObject(i).getLong("length");
        JSONObject f = files.getJSONObject(index);
        long length = f.getLong("length");
        long from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String type = Files.probeContentType(new File(f.getString("path")).toPath());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        String taskId = parts[2];
        long pieceLength = 0;
        String bitfield = null;
        boolean complete = false;
        byte[] buf = new byte[65536];
        RandomAccessFile raf = null;
        try (OutputStream out = ex.getResponseBody()) {
            long pos = from;
            while (pos <= to) {
                int n = (int) Math.min(buf.length, to - pos + 1);
                // Before the task completes, wait until aria2 has the piece holding pos.
                for (int waited = 0; !complete; waited++) {
                    if (bitfield == null) {
                        JSONObject now = (JSONObject) rpc("tellStatus", s.getString("gid"), new JSONArray(
                                List.of("status", "bitfield", "pieceLength", "completedLength", "totalLength")));
                        complete = now.optString("status").equals("complete") || now.optLong("completedLength") == now.optLong("totalLength");
                        if (complete) break;
                        pieceLength = now.getLong("pieceLength");
                        bitfield = now.optString("bitfield");
                    }
                    long piece = (offset + pos) / pieceLength;
                    if (hasPiece(bitfield, piece)) {
                        n = (int) Math.min(n, (piece + 1) * pieceLength - offset - pos);
                        break;
                    }
                    bitfield = null;
                    if (waited > 600 || find(taskId) == null) return;
                    Thread.sleep(100);
                }
                if (raf == null) raf = new RandomAccessFile(f.getString("path"), "r");
                raf.seek(pos);
                n = raf.read(buf, 0, n);
                if (n <= 0) return;
                out.write(buf, 0, n);
                pos += n;
            }
        } finally {
            if (raf != null) raf.close();
        }
    }

    private static boolean hasPiece(String bitfield, long piece) {
        int at = (int) (piece / 4);
        if (bitfield == null || at >= bitfield.length()) return false;
        return ((Character.digit(bitfield.charAt(at), 16) >> (3 - piece % 4)) & 1) == 1;
    }
}
