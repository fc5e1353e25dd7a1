/*
 * Fetches the latest rootfs asset description from a server as JSON. It also keeps the locally
 * installed rootfs version in the private "rootfs" SharedPreferences file under the key "version".
 * fetchLatest sends a GET to a fixed path under the given host, checks the envelope code and maps
 * the data object into Latest. getSavedVersion and saveVersion only read and write that stored
 * string.
 */
package app.cdp

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * RootfsClient — 查询最新 rootfs 信息并记录本地 rootfs 版本号.
 */
object RootfsClient {
    /**
     * 服务器返回的最新资产信息.
     *
     * @property id        资产 ID
     * @property version   版本号
     * @property ossKey    对象存储路径
     * @property ossLink   直链 URL
     * @property ossExpire 直链过期时间
     * @property sign      签名
     * @property size      文件大小
     */
    data class Latest(
            val id: Long,
            val version: String,
            val ossKey: String,
            val ossLink: String,
            val ossExpire: Long,
            val sign: String,
            val size: Long,
    )

    /**
     * 拉取最新 rootfs 信息.
     *
     * @param host 服务地址 (如 https://rootfs.example)
     */
    @Throws(IOException::class, JSONException::class)
    fun fetchLatest(host: String): Latest {
        val url = URL("$host/api/v3/avc/rootfs/latest")
        val conn =
                (url.openConnection() as HttpURLConnection).apply {
                    // Connect and read each time out after 10 seconds, which surfaces as an
                    // IOException.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    requestMethod = "GET"
                }
        try {
            // HttpURLConnection throws IOException here for error statuses, so only successful
            // responses reach parsing.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A missing code becomes -1 and fails the check; any value other than 1000 throws
            // RuntimeException, which is not among the declared exceptions.
            val code = json.optInt("code", -1)
            if (code != 1000) {
                throw RuntimeException("code=$code msg=${json.optString("msg")}")
            }
            // getJSONObject throws JSONException when data is absent, while the fields below use
            // opt getters, so missing ones become "" or 0 instead of failing.
            val data = json.getJSONObject("data")
            return Latest(
                    id = data.optLong("id"),
                    version = data.optString("version"),
                    ossKey = data.optString("ossKey"),
                    ossLink = data.optString("ossLink"),
                    ossExpire = data.optLong("ossExpire", 0L),
                    sign = data.optString("sign"),
                    size = data.optLong("size", 0L),
            )
        } finally {
            // Runs after success and after every throw, so the connection is always released.
            conn.disconnect()
        }
    }

    /**
     * 读取已保存的 rootfs 版本号, 没有则返回空串.
     */
    fun getSavedVersion(context: Context): String =
            context.getSharedPreferences("rootfs", Context.MODE_PRIVATE)
                    .getString("version", "") ?: ""

    /**
     * 保存 rootfs 版本号.
     */
    fun saveVersion(context: Context, version: String) {
        // apply writes asynchronously, so getSavedVersion sees the value at once even though it
        // may not yet be on disk.
        context.getSharedPreferences("rootfs", Context.MODE_PRIVATE)
                .edit()
                .putString("version", version)
                .apply()
    }
}
