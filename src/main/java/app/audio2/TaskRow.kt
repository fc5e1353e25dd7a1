package app.audio2

import app.session.TimeUtils

/**
 * 任务列表的数据行
 *
 * 属性：
 * @param source 来源侧标记：0 为服务器，1 为本地
 * @param key 任务唯一键
 * @param funcTitle 功能标题（如“频谱图生成”） 用于显示任务的功能名称
 * @param status     状态（如 success），代表任务当前所处的执行阶段
 * @param name 对用户可见的文件名称/标识
 * @param timeMs 毫秒级时间戳
 * @param expireTs 过期时间戳（unix 秒）；非 0 且已过时，服务器成功结果视为过期
 * @param error 失败时的错误描述（若有）
 * @param resultUrl 结果链接
 * @param localId 本地任务 ID
 * @param path 结果文件路径
 * @param size 结果大小（字节）
 * @param kind 结果类型标记
 * @param toolType 工具类型
 */
internal data class TaskRow(
    val source: Int,
    val key: String,
    val funcTitle: String,
    val status: String,
    val name: String,
    val timeMs: Long,
    val expireTs: Long,
    val error: String,
    val resultUrl: String,
    val localId: Long,
    val path: String,
    val size: Long,
    val kind: String,
    val toolType: String,
) {
    /** 服务器成功但 *已过期*。 */
    val isExpired: Boolean get() =
        isServer && status == "success" && expireTs > 0 && TimeUtils.nowMillis() / 1000 > expireTs

    /** source 0 is a server task (ToolTaskListPage builds server rows with 0, local rows with 1). */
    val isServer: Boolean get() = source == 0

    /**
     * Computed from name and kind on every read. Because it is declared in the class body, it is
     * left out of equals, hashCode, copy and toString.
     */
    val displayName: String get() = fileCategory(name, kind)
}
