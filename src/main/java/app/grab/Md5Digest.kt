package app.grab

object Md5Digest {
    /** 小写 32 位十六进制 MD5 */
    fun md5Hex(input: String): String = app.media.md5Hex(input)
}
