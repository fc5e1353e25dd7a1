/*
 * Decides whether a path or URL names a video file by its extension, ignoring case.
 */
package app.download

internal object VideoFileChecker {
    fun isVideoPath(path: String): Boolean {
        // For example, a/b/Clip.MP4?x=1 yields Clip.MP4 and then mp4.
        val name = path.substringAfterLast('/').substringBefore('?')
        val ext = name.substringAfterLast('.').lowercase()
        return ext in videoExtensions
    }

    val videoExtensions = setOf(
        "mp4", "m4v", "mkv", "avi", "mov", "wmv", "flv",
        "webm", "ts", "m2ts", "mpg", "mpeg", "rmvb",
        "rm", "3gp", "vob", "ogv", "asf", "mts", "divx", "f4v"
    )
}
