/*
 * Attribute class for a banner view that adds no properties beyond Attr.
 */
package app.ad

import com.tencent.kuikly.core.base.Attr

class AdBannerAttr: Attr() {
    companion object
}
