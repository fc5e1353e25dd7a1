/*
 * parse matches lowercase names exactly; unmatched or null input returns null.
 */
package order

/** 订单支付状态 */
enum class PayStatus {
    success,
    pending,
    failed,
    closed;

    companion object {
        fun parse(value: String?): PayStatus? = entries.firstOrNull { it.name == value }
    }
}
