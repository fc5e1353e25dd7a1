/*
 * Returns wall-clock epoch milliseconds from the system clock, not a monotonic time.
 */
package app.session

object TimeUtils {
    /** 当前时间（毫秒） */
    fun nowMillis(): Long = System.currentTimeMillis()
}
