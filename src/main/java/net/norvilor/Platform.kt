package net.norvilor

/**
 * Video platforms a shared link can come from, found by the host names in the link.
 *
 * [value] is the platform code sent to the server and used as the tutorial key; [hosts] are the
 * domains that identify it (those the tutorial tips name).
 */
enum class Platform(val value: String, private val title: String, private vararg val hosts: String) {
    BAIDU("baidu", "百度", "baidu.com"),
    BILIBILI("bilibili", "B 站", "bilibili.com", "b23.tv"),
    DOUYIN("douyin", "抖音", "douyin.com"),
    FANQIE("fanqie", "番茄短剧", "changdunovel.com"),
    KUAISHOU("kuaishou", "快手", "kuaishou.com"),
    MIGU("migu", "咪咕视频", "miguvideo.com"),
    NETEASE("netease", "网易新闻", "163.com"),
    TOUTIAO("toutiao", "今日头条", "toutiao.com"),
    UC("uc", "UC 浏览器", "uc.cn"),
    WEISHI("weishi", "腾讯微视", "weishi.qq.com"),
    XIAOHONGSHU("xiaohongshu", "小红书", "xiaohongshu.com", "xhslink.cn"),
    ZUIYOU("zuiyou", "最右", "izuiyou.com", "xiaochuankeji.cn"),
    UNKNOWN("unknown", "未知");

    fun key(): String = value

    fun label(): String = title

    companion object {
        /** The platform whose domain the URL's host ends with; UNKNOWN when none does. */
        fun fromUrl(url: String): Platform {
            val host = url.substringAfter("://").substringBefore('/').substringBefore('?')
                .substringBefore(':').lowercase()
            return entries.firstOrNull { p -> p.hosts.any { host == it || host.endsWith(".$it") } } ?: UNKNOWN
        }

        /** A folder name for a platform code: the known code itself, else "unknown". */
        fun dirNameOf(platform: String): String =
            entries.firstOrNull { it.value == platform }?.value ?: UNKNOWN.value
    }
}
