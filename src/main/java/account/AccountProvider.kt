package account

/** 账户支付能力：用支付二维码地址发起支付，回调 (code, message) */
interface AccountProvider {
    fun exchange(qrCodeUrl: String, callback: (Int, String) -> Unit)
}
