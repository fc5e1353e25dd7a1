package app.session

import kotlin.random.Random

/** 生成本机唯一的请求 id：毫秒时间戳加随机后缀 */
object IdGenerator {
    /**
     * The suffix is always six digits. Example: nowMillis 1000 and 123456 give "1000123456".
     */
    fun nextId(): String = "${TimeUtils.nowMillis()}${Random.nextInt(100_000, 1_000_000)}"
}
