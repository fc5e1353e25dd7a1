/*
 * parse compares names case-sensitively, so "Alipay" or null gives null.
 */
package order

/** 通道下的具体支付方式 */
enum class SubPayType {
    alipay;

    companion object {
        fun parse(value: String?): SubPayType? = entries.firstOrNull { it.name == value }
    }
}
