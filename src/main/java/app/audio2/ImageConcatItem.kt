package app.audio2

/**
 * 拼图用的一张图片：路径与名称。
 */
internal data class ImageConcatItem(val path: String, val name: String)
