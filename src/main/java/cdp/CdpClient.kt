/*
 * Implements a minimal WebSocket client for the Chrome DevTools Protocol over a plain TCP socket
 * that is opened and upgraded in the constructor. After the handshake, a daemon thread runs
 * readLoop, which reassembles frames into text messages and passes them to onMessage. sendCommand
 * registers a one-slot queue under a fresh id, sends the command, and blocks until onMessage
 * offers the matching reply or the timeout expires. Messages without an id but with a method go to
 * eventListener, and writes from callers and from the reader's pongs share one lock on the output
 * stream.
 */
package cdp

import android.util.Log
import java.io.BufferedInputStream
import java.io.Closeable
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 最小 WebSocket 客户端，对接 Chrome DevTools Protocol。
 *
 * 只实现最小子集：HTTP Upgrade 握手 → 发送文本帧 / 接收（可分片的）文本帧 → 关闭。
 * 二进制消息会被忽略，不支持扩展。
 */
class CdpClient(url: String) : Closeable {

    private val LOG_TAG = "PRootEnv"
    /**
     * Ids start at 1 because incrementAndGet runs before the first use.
     */
    private val nextId = AtomicInteger(0)
    /**
     * Each entry is filled by the reader thread and drained by the thread waiting in sendCommand.
     */
    private val pending = ConcurrentHashMap<Int, java.util.concurrent.LinkedBlockingQueue<JSONObject>>()
    private val uri = URI(url)
    private val socket = Socket(uri.host, uri.port).apply { tcpNoDelay = true }
    private val input = BufferedInputStream(socket.getInputStream())
    private val output = socket.getOutputStream()
    /**
     * Volatile so the reader thread sees close() and stops logging errors caused by the closed
     * socket.
     */
    @Volatile private var closed = false

    /** 事件回调：CDP method → params */
    var eventListener: ((String, JSONObject) -> Unit)? = null

    init {
        // 1. HTTP Upgrade 握手
        val keyBytes = ByteArray(16).also { for (i in it.indices) it[i] = kotlin.random.Random.nextInt(256).toByte() }
        val wsKey = Base64.getEncoder().encodeToString(keyBytes)
        // Keeps the query string, so a URL ending in /page?x=1 requests /page?x=1.
        val path = if (uri.query.isNullOrBlank()) uri.path else "${uri.path}?${uri.query}"
        val handshake = buildString {
            append("GET $path HTTP/1.1\r\n")
            append("Host: ${uri.host}:${uri.port}\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: $wsKey\r\n")
            append("Sec-WebSocket-Version: 13\r\n\r\n")
        }
        // On any handshake error the socket is closed before rethrowing, so a failed constructor
        // leaves no open connection.
        try {
        output.write(handshake.toByteArray(Charsets.US_ASCII))
        output.flush()

        // 2. 读响应头，直到空行
        val status = readLine()
        // Accepts any status line containing 101, such as HTTP/1.1 101 Switching Protocols.
        if (!status.contains("101")) throw RuntimeException("WS 握手失败: $status")
        // Response headers are skipped, and an empty string from readLine also ends this loop at
        // end of stream.
        while (true) {
            val line = readLine()
            if (line.isEmpty()) break
        }
        } catch (e: Exception) { runCatching { socket.close() }; throw e }

        // 3. 启动读取线程
        thread(isDaemon = true) { readLoop() }
    }

    /**
     * 发送一条 CDP 命令，阻塞直到收到对应 id 的响应。
     * @param timeoutMs 超时毫秒数
     */
    fun sendCommand(method: String, params: JSONObject, timeoutMs: Long = 30_000): JSONObject {
        val id = nextId.incrementAndGet()
        val msg = JSONObject().put("id", id).put("method", method).put("params", params)
        val q = java.util.concurrent.LinkedBlockingQueue<JSONObject>(1)
        // Registered before sending so a very fast reply still finds its queue.
        pending[id] = q
        sendText(msg.toString())
        // The queue keeps a reply that arrives before this call reaches poll. A reply that arrives
        // after the timeout is lost.
        val reply = q.poll(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Removed on both success and timeout, so a late reply finds no entry and is dropped in
        // onMessage.
        pending.remove(id)
        return reply ?: throw RuntimeException("CDP 响应超时: $method（${timeoutMs}ms），连接或页面可能已断开")
    }

    /** 关闭连接。 */
    override fun close() {
        // Set before closing the socket, so the exception this causes in readLoop is not logged.
        closed = true
        runCatching { socket.close() }
    }

    /**
     * Reads one byte at a time as a Latin-1 char and stops at LF, end of stream, or a zero byte,
     * dropping CR: HTTP/1.1 101 followed by CRLF gives HTTP/1.1 101.
     */
    fun readLine(): String {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b <= 0 || b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString()
    }

    fun readFully(stream: java.io.InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = stream.read(buf, off, buf.size - off)
            if (n < 0) throw RuntimeException("流意外结束")
            off += n
        }
    }

    /**
     * Reads in chunks of up to 8 KB, and the initial buffer capacity is capped so a large length
     * does not preallocate it.
     */
    private fun readPayload(length: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream(minOf(length, 8192))
        val buf = ByteArray(8192)
        var remaining = length
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(buf.size, remaining))
            if (n < 0) throw RuntimeException("流意外结束")
            out.write(buf, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    /**
     * Runs on the daemon thread until end of stream, a close frame, an error, or close().
     */
    fun readLoop() {
        val sink = java.io.ByteArrayOutputStream()
        var firstOpcode = -1
        try {
            while (!closed) {
                val header = input.read()
                if (header < 0) break
                val fin = (header and 0x80) != 0
                val opcode = header and 0x0F

                val lenByte = input.read()
                if (lenByte < 0) break
                val isMasked = (lenByte and 0x80) != 0
                // A 7-bit length of 126 means the next two bytes are a big-endian length (0x01
                // 0x00 gives 256), and 127 means the next eight bytes are.
                var payloadLen = (lenByte and 0x7F).toLong()
                when {
                    payloadLen == 126L -> {
                        val h = input.read().toLong() and 0xFF; val l = input.read().toLong() and 0xFF
                        payloadLen = (h shl 8) or l
                    }
                    payloadLen == 127L -> {
                        var v = 0L
                        for (i in 0 until 8) v = (v shl 8) or (input.read().toLong() and 0xFF)
                        payloadLen = v
                    }
                }
                // Keeps the length within Int range before the toInt below.
                if (payloadLen < 0 || payloadLen > Int.MAX_VALUE - 8) throw RuntimeException("帧长度无效: $payloadLen")
                // Opcodes 8 and up are control frames, which may carry at most 125 bytes.
                if (opcode >= 8 && payloadLen > 125) throw RuntimeException("控制帧长度无效: $payloadLen")
                if (isMasked) input.skip(4) // server → client 不需要 mask
                val payload = readPayload(payloadLen.toInt())

                when (opcode) {
                    0, 1, 2 -> {
                        // A continuation frame with no message in progress is dropped.
                        if (opcode == 0 && firstOpcode < 0) continue
                        // A new data frame discards any unfinished fragments.
                        if (opcode != 0) { sink.reset(); firstOpcode = opcode }
                        sink.write(payload)
                        if (fin) {
                            val data = sink.toByteArray()
                            sink.reset()
                            // Only text messages are delivered, and binary messages are assembled
                            // and then discarded.
                            if (firstOpcode == 1) onMessage(String(data, Charsets.UTF_8))
                            firstOpcode = -1
                        }
                    }
                    8 -> return // CLOSE
                    9 -> sendFrame(10, payload) // PING → PONG
                }
            }
        } catch (e: Exception) {
            if (!closed) Log.w(LOG_TAG, "ws: readLoop 退出: ${e.message}")
        }
    }

    /**
     * Runs on the reader thread, so a slow eventListener delays every later reply.
     */
    fun onMessage(text: String) {
        val json = try { JSONObject(text) } catch (_: Exception) {
            Log.w(LOG_TAG, "ws: 非 JSON 消息 len=${text.length}"); return
        }
        when {
            // Replies whose id has no waiting queue are ignored.
            json.has("id") -> pending[json.optInt("id")]?.offer(json)
            json.has("method") -> eventListener?.invoke(json.optString("method"), json.optJSONObject("params") ?: JSONObject())
        }
    }

    /**
     * Sends one final frame using only the 7-bit length field, so it fits payloads of up to 125
     * bytes.
     */
    fun sendFrame(opcode: Int, payload: ByteArray) {
        val maskKey = ByteArray(4) { kotlin.random.Random.nextInt(256).toByte() }
        val header = ByteArray(6)
        header[0] = (0x80 or opcode).toByte()
        header[1] = (0x80 or payload.size).toByte()
        System.arraycopy(maskKey, 0, header, 2, 4)
        val masked = payload.clone()
        // Client frames must be masked, which is done by XOR of byte i with key byte i % 4.
        for (i in masked.indices) masked[i] = (masked[i].toInt() xor maskKey[i % 4].toInt()).toByte()
        // Locking output keeps frames from callers and pongs from the reader thread from
        // interleaving.
        synchronized(output) {
            output.write(header)
            output.write(masked)
            output.flush()
        }
    }

    /**
     * For 300 bytes the second header byte is 0xFE (mask bit plus 126), followed by 0x01 0x2C, and
     * from 65536 bytes on it is 0xFF with an 8-byte length.
     */
    fun sendText(text: String) {
        val data = text.toByteArray(Charsets.UTF_8)
        val header = mutableListOf<Byte>()
        header.add(0x81.toByte()) // FIN + TEXT
        when {
            data.size < 126 -> header.add((0x80 or data.size).toByte())
            data.size < 65536 -> {
                header.add(0xFE.toByte())
                header.add((data.size shr 8).toByte())
                header.add((data.size and 0xFF).toByte())
            }
            else -> {
                header.add(0xFF.toByte())
                for (i in 7 downTo 0) header.add((data.size.toLong() shr (i * 8) and 0xFF).toByte())
            }
        }
        // mask key
        val maskKey = ByteArray(4) { kotlin.random.Random.nextInt(256).toByte() }
        header.addAll(maskKey.toList())
        synchronized(output) {
            output.write(header.toByteArray())
            // Masks in place, which is possible because data is a new array from toByteArray.
            for (i in data.indices) data[i] = (data[i].toInt() xor maskKey[i % 4].toInt()).toByte()
            output.write(data)
            output.flush()
        }
    }
}
