/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits; a byte of -1 becomes
 * "ff".
 */
package app.media

import java.security.MessageDigest

/**
 * MD5 工具，输出小写 32 位 16 进制字符串。
 */
internal fun md5Hex(input: String): String {
    val md = MessageDigest.getInstance("MD5")
    val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { b -> String.format("%02x", b) }
}
