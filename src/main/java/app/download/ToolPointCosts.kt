/*
 * Point cost per tool; hasCost is true when any is positive.
 */
package app.download

// 工具积分消耗配置
data class ToolPointCosts(
    val audio: Int = 0,
    val watermark: Int = 0,
    val md5: Int = 0,
    val resize: Int = 0,
    val image2video: Int = 0
) {
    val hasCost: Boolean get() = audio > 0 || watermark > 0 || md5 > 0 || resize > 0 || image2video > 0
}
