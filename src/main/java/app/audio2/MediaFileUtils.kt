/*
 * Turns a file name plus a fallback kind into a display label, a coarse category, and a
 * human-readable size. Extensions are matched case-insensitively. Names with no dot, where the
 * extension becomes empty, or with an unrecognised extension fall back to kindFallback.
 */
package app.audio2

/**
 * Recognised extensions get a specific label. Anything else gets a generic label through
 * fileCategory, so "a.HEIC" with kind image gives the generic image label.
 */
internal fun fileTypeLabel(fileName: String, kindFallback: String): String {
    return when (fileName.substringAfterLast('.', "").lowercase()) {
        "mp3" -> "MP3 音频"
        "wav" -> "WAV 音频"
        "flac" -> "FLAC 音频"
        "aac" -> "AAC 音频"
        "ogg" -> "OGG 音频"
        "m4a" -> "M4A 音频"
        "mp4" -> "MP4 视频"
        "mkv" -> "MKV 视频"
        "mov" -> "MOV 视频"
        "avi" -> "AVI 视频"
        "webm" -> "WebM 视频"
        "flv" -> "FLV 视频"
        "jpg", "jpeg" -> "JPG 图片"
        "png" -> "PNG 图片"
        "webp" -> "WebP 图片"
        "gif" -> "GIF 动图"
        "bmp" -> "BMP 图片"
        else -> when (fileCategory(fileName, kindFallback)) {
            "audio" -> "音频文件"
            "image" -> "图片文件"
            else -> "视频文件"
        }
    }
}

/**
 * Any kindFallback other than audio or image yields video, so ("notes", "") gives video.
 */
internal fun fileCategory(fileName: String, kindFallback: String): String {
    return when (fileName.substringAfterLast('.', "").lowercase()) {
        "mp3", "wav", "flac", "aac", "ogg", "m4a" -> "audio"
        "mp4", "mkv", "mov", "avi", "webm", "flv" -> "video"
        "jpg", "jpeg", "png", "webp", "gif", "bmp" -> "image"
        else -> when (kindFallback) {
            "audio" -> "audio"
            "image" -> "image"
            else -> "video"
        }
    }
}

/**
 * Truncates rather than rounds. For example, 1,572,864 bytes is 1536 KB, then 1.5 MB. Sizes under
 * 1024 bytes show 0 KB, and zero or negative sizes show the unknown text.
 */
internal fun formatFileSize(sizeBytes: Long): String {
    if (sizeBytes <= 0) return "未知大小"
    var size = sizeBytes / 1024f
    if (size < 1024f) return "${size.toInt()} KB"
    size /= 1024f
    if (size < 1024f) return "${(size * 10).toInt() / 10f} MB"
    size /= 1024f
    return "${(size * 100).toInt() / 100f} GB"
}
