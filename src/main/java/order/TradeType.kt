/*
 * parse needs the exact uppercase name; "a_native" or null gives null.
 */
package order

/** 交易类型：A_NATIVE 为支付宝扫码 */
enum class TradeType {
    A_NATIVE;

    companion object {
        fun parse(value: String?): TradeType? = entries.firstOrNull { it.name == value }
    }
}
