/*
 * Gives string get, put and remove over the current pager's shared-preferences module, looked up
 * anew on each getStorage call.
 */
package app.storage

import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.SharedPreferencesModule

/** 本地键值存储，落在当前页面的 SharedPreferences 模块 */
object StorageProvider {

    class Storage(private val prefs: SharedPreferencesModule) {
        /** 未存过或已删除时为 null */
        fun getString(key: String): String? = prefs.getItem(key).ifEmpty { null }

        fun putString(key: String, value: String) = prefs.setItem(key, value)

        /**
         * Writes an empty value, which getString then reads back as null.
         */
        fun remove(key: String) = prefs.setItem(key, "")
    }

    fun getStorage(): Storage =
        Storage(PagerManager.getCurrentPager().acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule"))
}
