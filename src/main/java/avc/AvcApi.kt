/*
 * Wraps the app's HTTP endpoints for profile, points, account deletion, config, tutorials, support
 * tickets, tools, ad rewards, grab tasks and device reporting in one singleton object. Each call
 * gets the client from ApiClientProvider and sends either a query string or a JSONObject body.
 * Most calls pass the response through unwrapData, so a failed request comes back as null, while
 * the grab, probe, batch-delete and report calls return the raw NetResponse for the caller to
 * inspect. The three deletion calls share the /actions/invoke route and are told apart by their
 * name and action fields.
 */
package avc

import app.media2.NativeEnvModule
import app.net.ApiClient
import app.net.ApiClientProvider
import app.net.NetResponse
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

object AvcApi {
    /** The object itself, for callers written as AvcApi.instance. */
    val instance: AvcApi get() = this

    /**
     * The client is looked up again on every request rather than kept in a field, so each call
     * uses whatever the provider returns at that moment.
     */
    private fun getClient(): ApiClient = ApiClientProvider.getClient()

    /**
     * Returns null both for a failed response and for a successful one without data, so callers
     * cannot tell these two cases apart.
     */
    private fun unwrapData(resp: NetResponse): JSONObject? {
        if (!resp.isSuccess) return null
        return resp.data
    }

    /**
     * Asks the current pager's NativeEnvModule for the platform string. Any Throwable, such as a
     * failed module lookup, yields an empty string instead of propagating.
     */
    fun getNativeEnv(): String = try {
        (PagerManager.getCurrentPager().acquireModule<NativeEnvModule>("NativeEnvModule")).getPlatform()
    } catch (t: Throwable) {
        ""
    }

    suspend fun profile(): JSONObject? =
        unwrapData(getClient().get("/avc/user/profile"))

    /**
     * A null beforeId requests the plain path, while a value is appended as before_id, e.g. 120
     * gives /avc/user/points/logs?before_id=120.
     */
    suspend fun pointsLogs(beforeId: Long? = null): JSONObject? {
        val path =
            if (beforeId != null) "/avc/user/points/logs?before_id=$beforeId"
            else "/avc/user/points/logs"
        return unwrapData(getClient().get(path))
    }

    suspend fun deletionStatus(): JSONObject? {
        val body = JSONObject().apply {
            put("name", "deletion")
            put("action", "status")
        }
        val resp = getClient().post("/actions/invoke", body)
        if (!resp.isSuccess) return null
        // Unwraps one level deeper than unwrapData and returns the nested "data" object, or null
        // when that key is missing.
        return resp.data?.optJSONObject("data")
    }

    suspend fun deletionCancel(): Boolean {
        val body = JSONObject().apply {
            put("name", "deletion")
            put("action", "cancel")
        }
        val resp = getClient().post("/actions/invoke", body)
        // Only the success flag is reported, and the response body is ignored.
        return resp.isSuccess
    }

    suspend fun deletionSubmit(reason: String = "", reasonCategory: String = ""): JSONObject? {
        val body = JSONObject().apply {
            put("name", "deletion")
            put("action", "submit")
            // Reason and category are nested under "data", and both keys are sent even when left
            // at their empty defaults.
            put("data", JSONObject().apply {
                put("reason", reason)
                put("reasonCategory", reasonCategory)
            })
        }
        val resp = getClient().post("/actions/invoke", body)
        if (!resp.isSuccess) return null
        return resp.data?.optJSONObject("data")
    }

    suspend fun appConfig(): JSONObject? =
        unwrapData(getClient().get("/avc/config"))

    suspend fun tutorialVideos(platform: String = ""): JSONObject? {
        // An empty platform sends no query string at all.
        val q = if (platform.isNotEmpty()) "?platform=$platform" else ""
        return unwrapData(getClient().get("/avc/tutorial/videos$q"))
    }

    suspend fun ticketList(page: Int, pageSize: Int, status: Int): JSONObject? {
        val base = "/avc/ticket/list?page=$page&pageSize=$pageSize"
        // A negative status leaves out the status parameter, e.g. page 1, pageSize 20, status -1
        // gives /avc/ticket/list?page=1&pageSize=20, while status 0 appends &status=0.
        val path = if (status >= 0) "$base&status=$status" else base
        return unwrapData(getClient().get(path))
    }

    suspend fun ticketSubmit(
        category: Int, title: String, content: String,
        contactName: String, contactPhone: String, email: String, relatedNo: String
    ): JSONObject? {
        val body = JSONObject().apply {
            put("category", category)
            put("title", title)
            put("content", content)
            put("contactName", contactName)
            put("contactPhone", contactPhone)
            // Email and relatedNo are sent only when non-empty, whereas contact name and phone are
            // always included, even when empty.
            if (email.isNotEmpty()) put("email", email)
            if (relatedNo.isNotEmpty()) put("relatedNo", relatedNo)
        }
        return unwrapData(getClient().post("/avc/ticket/submit", body))
    }

    suspend fun ticketDetail(ticketNo: String): JSONObject? {
        val body = JSONObject().apply { put("ticketNo", ticketNo) }
        // The ticket number goes in a JSONObject handed to get, the same way grabTask passes its
        // request_id.
        return unwrapData(getClient().get("/avc/ticket/detail", body))
    }

    suspend fun ticketReply(ticketNo: String, content: String): JSONObject? {
        val body = JSONObject().apply {
            put("ticketNo", ticketNo)
            put("content", content)
        }
        return unwrapData(getClient().post("/avc/ticket/reply", body))
    }

    suspend fun toolModels(): JSONObject? =
        unwrapData(getClient().get("/avc/tools/models"))

    suspend fun toolTasks(page: Int, pageSize: Int): JSONObject? {
        // Paging is sent only when both values are positive, e.g. page 2 with pageSize 0 requests
        // plain /avc/tools/tasks.
        val path = if (page > 0 && pageSize > 0) "?page=$page&pageSize=$pageSize" else ""
        return unwrapData(getClient().get("/avc/tools/tasks$path"))
    }

    /**
     * Returns the raw response, so the caller checks success itself.
     */
    suspend fun toolTasksBatchDelete(requestIds: List<String>): NetResponse {
        val body = JSONObject().apply {
            put("requestIds", requestIds)
        }
        return getClient().post("/avc/tools/tasks/batch-delete", body)
    }

    suspend fun rewardClaim(transId: String): JSONObject? {
        val body = JSONObject().apply {
            put("trans_id", transId)
            // Platform comes from getNativeEnv and is an empty string whenever that lookup throws.
            put("platform", getNativeEnv())
        }
        return unwrapData(getClient().post("/avc/ad/reward/claim", body))
    }

    suspend fun grab(url: String, requestId: String): NetResponse {
        val body = JSONObject().apply {
            put("url", url)
            put("request_id", requestId)
            put("version", 2)
        }
        // Only this call passes an explicit timeout to post, and every other request uses the
        // client's default.
        return getClient().post("/avc/grab", body, timeout = 65000)
    }

    suspend fun grabTask(requestId: String): NetResponse {
        val body = JSONObject().apply {
            put("request_id", requestId)
        }
        return getClient().get("/avc/grab/task", body)
    }

    suspend fun grabLocalClaim(
        requestId: String,
        url: String,
        text: String,
        platform: String,
    ): NetResponse {
        val body = JSONObject().apply {
            put("request_id", requestId)
            put("url", url)
            put("text", text)
            put("platform", platform)
            // Sends the same version value of 2 that grab sends.
            put("version", 2)
        }
        return getClient().post("/avc/grab/local/claim", body)
    }

    suspend fun grabLocalQuote(): JSONObject? =
        unwrapData(getClient().get("/avc/grab/local/quote"))

    suspend fun grabLocalReport(
        requestId: String,
        status: String,
        url: String,
        text: String,
        platform: String,
        result: JSONObject?,
        error: String,
    ): NetResponse {
        val body = JSONObject().apply {
            put("request_id", requestId)
            put("status", status)
            put("url", url)
            put("text", text)
            put("platform", platform)
            // Result and error are optional, so result is added only when non-null and error only
            // when non-empty.
            if (result != null) put("result", result)
            if (error.isNotEmpty()) put("error", error)
        }
        return getClient().post("/avc/grab/local/report", body)
    }

    suspend fun grabLocalFilePath(requestId: String, localFilePath: String): NetResponse {
        val body = JSONObject().apply {
            put("request_id", requestId)
            put("local_file_path", localFilePath)
        }
        return getClient().post("/avc/grab/local/file-path", body)
    }

    suspend fun probe(
        packageName: String,
        platform: String,
        versionCode: Int,
        rootfsVersion: String,
        scriptVersion: String,
    ): NetResponse {
        val body = JSONObject().apply {
            put("package_name", packageName)
            put("platform", platform)
            put("version_code", versionCode)
            put("rootfs_version", rootfsVersion)
            put("script_version", scriptVersion)
        }
        // Returns the raw response rather than unwrapped data, like the other grab and report
        // calls.
        return getClient().post("/avc/probe", body)
    }

    suspend fun deviceReport(
        deviceId: String,
        os: String,
        osVersion: String,
        appVersion: String,
        channel: String,
        supportProot: Boolean,
        rootfsInitialized: Boolean,
        grabScriptVersion: String,
    ): NetResponse {
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("os", os)
            put("os_version", osVersion)
            put("app_version", appVersion)
            put("channel", channel)
            // Both flags go into the body as JSON booleans, not strings.
            put("support_proot", supportProot)
            put("rootfs_initialized", rootfsInitialized)
            put("grab_script_version", grabScriptVersion)
        }
        return getClient().post("/avc/device/report", body)
    }
}
