/*
 * Sends a login request through the shared API client to the configured base URL with empty
 * headers, and turns a successful response into a session, returning null when the response is not
 * successful.
 */
package app.access

import ak.core.AkCore
import app.net.ApiClientProvider
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class AccessApi {

    suspend fun invokeLogin(params: AccessLoginParams): AccessSession? {
        val client = ApiClientProvider.getClient()
        val config = AkCore.getConfig()
        val data = client.request(
            baseUrl       = config.baseUrl,
            body          = params.toJson(),
            headers       = JSONObject()
        )
        return if (data.isSuccess) AccessSession.parse(data.requireData()) else null
    }

}
