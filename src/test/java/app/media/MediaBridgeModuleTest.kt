/*
 * Upserts one resource through MediaBridgeModule.call and reads it back with queryResources,
 * comparing the id, the display name and the size. Both calls answer through the callback into one
 * variable, which is read right after each call returns.
 */
package app.media

import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A resource upserted and listed with the method names and params app.media2.CacheDbModule sends. */
@RunWith(RobolectricTestRunner::class)
class MediaBridgeModuleTest {

    @Test
    fun resourceUpsertedIsListed() {
        val module = MediaBridgeModule()
        module.activity = Robolectric.buildActivity(Activity::class.java).get()
        var answer: Any? = null
        val upsert = JSONObject().put("taskType", "tool").put("resourceType", "video").put("resourceKey", "k1")
            .put("fileName", "a.mp4").put("displayName", "A").put("localPath", "/x/a.mp4").put("size", 42L)
            .put("savedToAlbum", 0).put("touchUpdatedAt", 1)
        module.call("upsertResource", upsert.toString(), { answer = it })
        // The upsert answer carries the new row's id as a string.
        val id = (answer as Map<*, *>)["id"] as String

        val query = JSONObject().put("taskType", "tool").put("resourceType", "").put("limit", 20).put("offset", 0)
        module.call("queryResources", query.toString(), { answer = it })
        val rows = (answer as Map<*, *>)["rows"] as List<*>
        // Exactly one row: the one just upserted.
        assertEquals(1, rows.size)
        val row = rows[0] as Map<*, *>
        assertEquals(id, row["id"])
        assertEquals("A", row["displayName"])
        assertEquals(42L, row["size"])
        // Closes the module's database helper after the test.
        module.dbHelper.close()
    }
}
