package app.grab

/** 抓取结果；本地抓取得到的结果 isHtml 为 true */
data class GrabResult(
    val platform: String,
    val title: String,
    val cover: String,
    val videoUrl: String,
    val author: String,
    val duration: Int,
    val isHtml: Boolean,
    val audioUrl: String = "",
    val extractSource: ExtractSource? = null,
) {
    /** 是否来自本地抓取 */
    val fromLocal: Boolean
        get() = isHtml
}

/** 服务端给出的全部音视频地址 */
data class ExtractSource(
    val videoUrls: List<String>,
    val audioUrls: List<String>,
)

/** 一次抓取的结果：result 为空时 error 为原因 */
data class GrabOutcome(
    val result: GrabResult? = null,
    val error: String = "",
    val requestId: String = "",
)
