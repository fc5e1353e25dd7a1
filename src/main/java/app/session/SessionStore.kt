/*
 * Holds the current user's login state, nick name, phone and points as observable properties.
 * refresh sets them from the locally stored access data, or clears them when there is none.
 * fetchProfile, which also needs that access, requests the profile and merges it through
 * applyProfile.
 */
package app.session

import ak.core.AkCore
import app.access.hasAccess
import app.access.loadAccess
import avc.AvcApi
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable

object SessionStore {
    var loggedIn: Boolean by observable(false)
    var nickName: String by observable("")
    var phone: String by observable("")
    var points: Int by observable(0)

    /** 通用调试日志；日志模块为 null 时直接跳过。 */
    fun log(msg: String) {
        AkCore.extensionModule?.d("SessionStore", msg)
    }

    /** 把 profile 的 data 合进来：写入 points，nickName 非空时覆盖。 */
    fun applyProfile(data: com.tencent.kuikly.core.nvi.serialization.json.JSONObject) {
        // A missing points field yields 0, which overwrites any earlier value.
        val newPoints = data.optInt("points", 0)
        log("applyProfile: points ${points} -> ${newPoints}")
        points = newPoints
        data.optString("nickName").takeIf { it.isNotEmpty() }?.let { nickName = it }
    }

    /** 读本地登录态，填进 observable；未登录时清空。 */
    fun refresh() {
        val hasLogin = hasAccess()
        loggedIn = hasLogin
        if (hasLogin) {
            val access = loadAccess()
            // A null access or user gives empty strings.
            nickName = access?.user?.optString("nick_name").orEmpty()
            phone = access?.user?.optString("phone").orEmpty()
        } else {
            nickName = ""
            phone = ""
            // Only the logged-out branch sets points, so a login keeps the old value until
            // fetchProfile runs.
            points = 0
        }
    }

    /** 有登录态时拉一次 profile 并合进来。 */
    suspend fun fetchProfile() {
        if (!hasAccess()) return
        val data = AvcApi.profile()
        log("fetchProfile: data=${data?.toString()?.take(200)}")
        data ?: return
        applyProfile(data)
    }
}
