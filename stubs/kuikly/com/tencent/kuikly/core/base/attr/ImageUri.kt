// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.base.attr

/** An image location: a local file or a bundled asset, turned into the URL the renderer loads. */
class ImageUri private constructor(private val url: String) {
    fun toUrl(pagerId: String): String = url

    override fun toString() = url

    companion object {
        fun file(path: String) = ImageUri(if (path.startsWith("file://")) path else "file://$path")
        fun commonAssets(name: String) = ImageUri("assets://$name")
    }
}
