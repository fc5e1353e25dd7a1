package app.jalderel.render

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.kuikly.core.render.android.adapter.IKRImageAdapter
import java.io.File

/**
 * Loads image views' pictures with Glide: http(s) URLs, file:// and absolute paths, and
 * assets://name from the app's assets.
 */
class ImageAdapter(private val context: Context) : IKRImageAdapter {

    override fun fetchDrawable(src: String, callback: (Drawable?) -> Unit) {
        val model: Any = when {
            src.startsWith("assets://") -> Uri.parse("file:///android_asset/" + src.removePrefix("assets://"))
            src.startsWith("file://") -> File(Uri.parse(src).path ?: "")
            src.startsWith("/") -> File(src)
            else -> src
        }
        Glide.with(context).load(model).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                callback(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback(null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }
}
