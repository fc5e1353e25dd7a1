/*
 * Runs a points recharge screen and its payment flow. body() draws a header, a balance card, plan
 * and payment cards and a footer with the total and a pay button, reading selectedPlan and plans.
 * The pay button goes through submitPayment, then createOrder, then launchPayOrder, which hands a
 * payment string to the native pay module. When that module reports success, the order number is
 * kept in pendingResultUrl. The next pageDidAppear takes it and calls checkPayStatus, which
 * refreshes the session profile on success. Each network step runs in a GlobalScope coroutine on
 * the main dispatcher, and its result is handled inside setPagerTimeout(0).
 */
package app.download

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout

import app.media2.PayModule

import app.session.IdGenerator
import app.session.SessionStore
import app.session.ThemeColors

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import order.OrderPayChannel
import order.OrderService
import order.PayStatus
import order.PayType
import order.PreOrderParams
import order.TradeType

/**
 * 积分充值页。
 *
 * 创建订单后请求支付串，再由 Native 支付模块拉起支付宝。
 */
class RechargePage : BasePager() {

    /**
     * Index into plans, used by the footer total and by submitPayment. It must stay in 0..5, or
     * plans[selectedPlan] throws. The default of 2 selects the third plan, RechargePlan(30, 300,
     * true).
     */
    internal var selectedPlan by observable(ObservableThreadSafetyMode.NONE, 2)
    /**
     * Default key matching the "alipay" key passed to renderOption in the payment card.
     */
    internal var selectedPay by observable(ObservableThreadSafetyMode.NONE, "alipay")
    /**
     * Despite its name, it holds an order number. It is set only when the native pay module
     * returns code 0 and is read once, then cleared, by pageDidAppear.
     */
    private var pendingResultUrl: String? = null

    /**
     * List order fixes the indices that selectedPlan refers to. Each entry's price and points feed
     * the confirm message, the order content and the order total.
     */
    internal val plans = listOf(
        RechargePlan(6, 60),
        RechargePlan(12, 120),
        RechargePlan(30, 300, true),
        RechargePlan(68, 680),
        RechargePlan(98, 980),
        RechargePlan(198, 1980),
    )

    override fun created() {
        super.created()
        // The header row below has a white background, so the status bar is switched to dark text.
        bridgeModule.setStatusBarDarkText(true)
    }

    override fun body(): ViewBuilder {
        // Keeps a reference to the page, because inside the view DSL lambdas `this` is the
        // receiver of each builder rather than the page.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pads the content by the status bar height so the header starts below the
                    // status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.white())
                        flexDirectionRow()
                        alignItemsCenter()
                    }

                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr {
                                text("‹")
                                fontSize(28f)
                                color(ThemeColors.textPrimary())
                            }
                        }
                        event {
                            click {
                                ctx.closePage()
                            }
                        }
                    }

                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.textPrimary())
                            fontWeightBold()
                            text("积分充值")
                        }
                    }

                    // An empty 52 by 52 box that matches the back button's width on the opposite
                    // side of the title.
                    View {
                        attr {
                            size(52f, 52f)
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    View {
                        attr {
                            margin(16f)
                            padding(20f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(ThemeColors.gradientStart(), 0f),
                                ColorStop(ThemeColors.gradientMiddle(), 0.6f),
                                ColorStop(ThemeColors.gradientEnd(), 1f),
                            )
                        }

                        // Decorative circle: radius 60 on a 120 square makes it round. Negative
                        // top and right offsets push it partly past the card's corner.
                        View {
                            attr {
                                positionAbsolute()
                                size(120f, 120f)
                                top(-50f)
                                right(-30f)
                                borderRadius(60f)
                                backgroundColor(Color(0x1FFFFFFF))
                            }
                        }

                        Text {
                            attr {
                                fontSize(12f)
                                color(Color(0xCCE6F4FF))
                                text("当前积分")
                            }
                        }

                        Row {
                            attr {
                                marginTop(8f)
                                flexDirectionRow()
                                alignItemsCenter()
                            }

                            Text {
                                attr {
                                    fontSize(30f)
                                    color(ThemeColors.white())
                                    fontWeightBold()
                                    // Reads the balance from SessionStore when this text is built.
                                    text(SessionStore.points.toString())
                                }
                            }

                            View {
                                attr { flex(1f) }
                            }

                            View {
                                attr {
                                    padding(8f)
                                    paddingTop(4f)
                                    paddingBottom(4f)
                                    borderRadius(12f)
                                    backgroundColor(Color(0x33FFFFFF))
                                }

                                Text {
                                    attr {
                                        fontSize(11f)
                                        color(ThemeColors.white())
                                        text("充值比 1 : 10")
                                    }
                                }
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.white())
                            boxShadow(ThemeColors.cardShadow())
                        }

                        Text {
                            attr {
                                fontSize(15f)
                                color(ThemeColors.textPrimary())
                                fontWeightBold()
                                text("选择充值金额")
                            }
                        }

                        renderPlanRow(ctx, 0)
                        renderPlanRow(ctx, 3)
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.white())
                            boxShadow(ThemeColors.cardShadow())
                        }

                        Text {
                            attr {
                                fontSize(15f)
                                color(ThemeColors.textPrimary())
                                fontWeightBold()
                                text("支付方式")
                            }
                        }

                        renderOption(ctx, "alipay", "支付宝", "支", Color(0xFF1677FF), true)
                    }

                    Text {
                        attr {
                            marginBottom(16f)
                            alignSelfCenter()
                            fontSize(11f)
                            color(ThemeColors.textSecondary())
                            text("充值即视为同意《用户协议》，积分一经充值不支持退款")
                        }
                    }
                }

                View {
                    attr {
                        backgroundColor(ThemeColors.white())
                        padding(16f)
                        paddingTop(12f)
                        paddingBottom(12f)
                        flexDirectionRow()
                        alignItemsCenter()
                    }

                    View {
                        attr { flex(1f) }

                        Text {
                            attr {
                                fontSize(12f)
                                color(ThemeColors.textSecondary())
                                text("合计")
                            }
                        }

                        Text {
                            attr {
                                fontSize(22f)
                                color(ThemeColors.accent())
                                fontWeightBold()
                                // Shows the price of the plan at selectedPlan. With the default
                                // index 2, that is the price of the 30 plan.
                                text("¥${ctx.plans[ctx.selectedPlan].price}")
                            }
                        }
                    }

                    Button {
                        attr {
                            width(150f)
                            height(44f)
                            borderRadius(22f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(ThemeColors.accent(), 0f),
                                ColorStop(ThemeColors.gradientMiddle(), 1f),
                            )
                            titleAttr {
                                text("立即支付")
                                fontSize(16f)
                                color(ThemeColors.white())
                                fontWeightBold()
                            }
                        }
                        event {
                            click {
                                // All payment logic starts from this button, and nothing happens
                                // until the user confirms the alert in submitPayment.
                                ctx.submitPayment()
                            }
                        }
                    }
                }

                buildPopup(ctx)
            }
        }
    }

    /** 发起支付前弹窗确认金额和到账积分。 */
    private fun submitPayment() {
        val ctx = this
        // Without a logged-in session, it shows an alert and stops before any order is created.
        if (!SessionStore.loggedIn) {
            showAlert(title = "请先登录", message = "登录后才能充值积分", rightBtnTitle = "知道了")
            return
        }

        // The plan is captured here, so the confirm callback orders this plan even if the
        // selection changes while the alert is open.
        val plan = plans[selectedPlan]
        val payName = "支付宝"
        showAlert(
            title = "确认支付",
            message = "使用${payName}支付 ¥${plan.price}，到账 ${plan.points} 积分",
            leftBtnTitle = "取消",
            rightBtnTitle = "确认支付",
            rightCallback = { ctx.createOrder(plan) },
        )
    }

    /**
     * 创建充值订单，成功后用订单号请求支付串并拉起支付。
     */
    private fun createOrder(plan: RechargePlan) {
        // The loading overlay shown here is hidden on every failure branch below. On success it is
        // replaced by the next loading message, which launchPayOrder hides.
        showLoading("正在创建订单...")

        // GlobalScope is not tied to the page's lifecycle, so the request runs to completion even
        // if the page closes.
        GlobalScope.launch(Dispatchers.Main) {
            val service = OrderService()
            // A fresh request id for each attempt. The same id is passed again to requestQrCode
            // for this order.
            val reqId = "avc-recharge-${IdGenerator.nextId()}"
            val payChannel = OrderPayChannel(
                payType = PayType.huifu,
                tradeType = TradeType.A_NATIVE,
            )
            val orderContent = JSONObject().apply {
                put("type", "recharge")
                put("points", plan.points)
                put("price", plan.price)
            }
            // totalPrice is sent in hundredths of the price unit. For a price of 30, that is 30 *
            // 100 = 3000. orderNums carries the plan's points.
            val params = PreOrderParams(
                reqId = reqId,
                group = "P",
                channel = payChannel,
                content = JSONObject().apply { put("order_content", orderContent) },
                totalPrice = (plan.price * 100).toLong(),
                orderNums = plan.points,
            )

            val result = service.createPreOrder(params)
            // The result is handled inside setPagerTimeout with zero delay, the same pattern
            // checkPayStatus and launchPayOrder use.
            setPagerTimeout(0) {
                // A null result or a non-success result both fall to the else branch. That branch
                // shows the service's error text, or a fixed fallback when the error is null.
                if (result?.isSuccess == true) {
                    val orderNo = result.paymentInfo?.orderNo.orEmpty()
                    // A success without an order number is treated as a failure, because the
                    // payment request and the later status query both need that number.
                    if (orderNo.isEmpty()) {
                        hideLoading()
                        postEvent("订单号缺失")
                        return@setPagerTimeout
                    }
                    showLoading("正在发起支付...")
                    launchPayOrder(orderNo, reqId)
                } else {
                    hideLoading()
                    postEvent(result?.error ?: "创建订单失败")
                }
            }
        }
    }

    private fun launchPayOrder(orderNo: String, reqId: String) {
        val ctx = this
        GlobalScope.launch(Dispatchers.Main) {
            val service = OrderService()
            val payResult = service.requestQrCode(orderNo, reqId, "")
            setPagerTimeout(0) {
                // A null response means no payment string can be obtained. Loading is hidden, a
                // message is posted and the flow ends.
                if (payResult == null) {
                    hideLoading()
                    postEvent("发起支付失败")
                    return@setPagerTimeout
                }

                // 支付串放在响应的 qrCode 字段中
                val payUrl = payResult.optString("qrCode", "").trim()
                // Trimming first means a qrCode made only of whitespace is reported as missing,
                // like an absent field.
                if (payUrl.isEmpty()) {
                    hideLoading()
                    postEvent("支付二维码缺失")
                    return@setPagerTimeout
                }

                // The overlay is removed before the native module takes over, so it is not left
                // showing if the user comes back.
                hideLoading()
                // The native pay module is looked up by the name "NativePayModule". The payment
                // string is handed to it through exchange.
                val payModule = acquireModule<PayModule>("NativePayModule")
                payModule.exchange(payUrl) { code, message ->
                    if (code == 0) {
                        // The order number is stored only after a successful launch. That way,
                        // pageDidAppear queries a result only for payments that actually started.
                        pendingResultUrl = orderNo
                        ctx.postEvent("已拉起支付宝，完成后返回查看结果")
                    } else {
                        // For a non-zero code, the module's message is shown, or a fixed fallback
                        // when the message is empty.
                        ctx.postEvent(message.ifEmpty { "拉起支付宝失败" })
                    }
                }
            }
        }
    }

    /** 页面重新可见时，若有待确认的订单则查询其支付结果。 */
    override fun pageDidAppear() {
        super.pageDidAppear()
        val ctx = this
        pendingResultUrl?.let { orderNo ->
            pendingResultUrl = null
            ctx.checkPayStatus(orderNo)
        }
    }

    /**
     * 查询订单支付结果，支付成功时刷新用户信息。
     */
    private fun checkPayStatus(orderNo: String) {
        val ctx = this
        // This overlay is hidden first thing when the query returns, whatever the status is.
        showLoading("正在确认支付结果...")
        GlobalScope.launch(Dispatchers.Main) {
            val service = OrderService()
            val status = service.queryPayResult(orderNo)
            setPagerTimeout(0) {
                ctx.hideLoading()
                // Only success and pending get their own messages. Every other status falls to the
                // "payment not completed" message.
                when (status) {
                    PayStatus.success -> {
                        ctx.postEvent("支付成功，积分已到账")
                        // 同步用户信息以刷新积分
                        GlobalScope.launch(Dispatchers.Main) {
                            // The profile refresh runs in its own coroutine. The success message
                            // is therefore posted before the refreshed profile arrives.
                            SessionStore.fetchProfile()
                        }
                    }

                    PayStatus.pending -> ctx.postEvent("支付处理中，请稍后查看")
                    else -> ctx.postEvent("支付未完成")
                }
            }
        }
    }

    companion object
}
