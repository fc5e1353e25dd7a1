/*
 * Builds page attributes by chaining calls that store a place string and an integer reload key
 * under fixed keys.
 */
package app.ad

import com.tencent.kuikly.core.base.Attr

class PageAttr : Attr() {

    /* 地点 */
    fun setPlace(place: String): PageAttr {
        with("place", place)
        return this
    }

    fun setReloadKey(reloadKey: Int): PageAttr {
        with("reloadKey", reloadKey)
        return this
    }

    companion object
}
