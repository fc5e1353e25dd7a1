/*
 * Helpers that name a picked file and check by extension that it looks like an image.
 */
package app.media2

object ImageFileUtil {
    private val imageExtensions = setOf("jpg", "jpeg", "jfif", "png", "webp", "bmp", "gif")

    /**
     * Prefers message, then the text after the last '/', then the text after the last '\'; for
     * example, C:\a\b.png has no '/', so it yields b.png.
     */
    fun resolveFileName(message: String, path: String): String {
        if (message.isNotEmpty()) return message
        val afterSlash = path.substringAfterLast('/', "")
        if (afterSlash.isNotEmpty()) return afterSlash
        return path.substringAfterLast('\\')
    }

    /**
     * Returns null when valid; a lowercase match on either extension is enough, so "x.PNG" passes.
     */
    fun validateImageFile(name: String, path: String): String? {
        val nameExt = name.substringAfterLast('.', "").lowercase()
        val pathExt = path.substringAfterLast('.', "").lowercase()
        val isValid = nameExt in imageExtensions || pathExt in imageExtensions
        return if (isValid) null else "不是有效的图片文件，请重新选择"
    }
}
