/*
 * Keeps the current session as one JSON string under a single storage key. Login saves it,
 * loadAccess parses it again on each call, and logout removes it before posting the logout event.
 */
package app.access

import app.storage.StorageProvider
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import event.EventCenter

private const val KEY_ACCESS = "ak.core.access"

/**
 * Parses the stored session on each call and ignores expiresAt, so an expired but readable session
 * still counts.
 */
fun hasAccess(): Boolean =loadAccess()!=null

fun loadAccess(): AccessSession? {
    val storage = StorageProvider.getStorage()
    val raw     = storage.getString(KEY_ACCESS) ?: return null
    if (raw.isBlank()) return null
    return try {
        AccessSession.parse(JSONObject(raw))
    } catch (e: Exception) {
        storage.remove(KEY_ACCESS)
        null
    }
}

internal fun saveAccess(access: AccessSession) {
    StorageProvider.getStorage().putString(KEY_ACCESS, access.toJson().toString())
}

internal fun clearAccess() {
    StorageProvider.getStorage().remove(KEY_ACCESS)
}

fun logout() {
    clearAccess()
    EventCenter.postLogout()
}
