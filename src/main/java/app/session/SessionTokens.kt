/*
 * Builds a hex suffix: "-", then the millis in hex, then a random 0..65535 in hex. Example: 255
 * and 16 give "-ff10".
 */
package app.session

import kotlin.random.Random

object SessionTokens {
    /** 随机后缀：每次调用都不同，用来派生新的任务 id */
    fun suffix(): String = "-" + TimeUtils.nowMillis().toString(16) + Random.nextInt(0x10000).toString(16)
}
