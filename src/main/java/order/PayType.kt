/*
 * Holds one channel; parse maps "huifu" to it, anything else to null.
 */
package order

/** 支付通道 */
enum class PayType {
    huifu;

    companion object {
        fun parse(value: String?): PayType? = entries.firstOrNull { it.name == value }
    }
}
