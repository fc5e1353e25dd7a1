/*
 * Holds one client and one transport for the whole process. by lazy builds each on first use, and
 * its default mode is synchronized, so concurrent first calls get the same instance.
 */
package app.net

import app.network.DefaultApiInvoker
import app.network.JalderelNetworkApi

/** 全局唯一的接口客户端与底层通道 */
object ApiClientProvider {
    /**
     * Every getClient call, including HeaderProvider.build, returns this same instance.
     */
    private val defaultClient: ApiClient by lazy { DefaultApiInvoker() }
    private val defaultTransport: ApiTransport by lazy { JalderelNetworkApi() }

    fun getClient(): ApiClient = defaultClient

    fun transport(): ApiTransport = defaultTransport
}
