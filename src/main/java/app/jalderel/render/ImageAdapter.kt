package app.jalderel.render

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.kuikly.core.render.android.adapter.IKRImageAdapter
import java.io.File
import java.io.IOException

/**
 * Loads image views' pictures: http(s) URLs, file:// and absolute paths with Glide, and
 * assets://name from the app's assets.
 */
class ImageAdapter(private val context: Context) : IKRImageAdapter {

    override fun fetchDrawable(src: String, callback: (Drawable?) -> Unit) {
        if (src.startsWith("assets://")) {
            // Read directly, so a picture the app does not ship is just no picture.
            val bitmap = try {
                // decodeStream gives null for data it cannot decode, and use closes the asset
                // stream in both cases.
                context.assets.open(src.removePrefix("assets://")).use { BitmapFactory.decodeStream(it) }
            } catch (_: IOException) {
                null
            }
            callback(bitmap?.let { BitmapDrawable(context.resources, it) })
            return
        }
        val model: Any = when {
            src.startsWith("file://") -> File(Uri.parse(src).path ?: "")
            src.startsWith("/") -> File(src)
            else -> src
        }
        // The no-argument CustomTarget asks Glide for the image at its original size, and the
        // drawable goes to the callback unchanged.
        Glide.with(context).load(model).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                callback(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback(null)
            }

            // Nothing is released here, because the drawable was already handed on in
            // onResourceReady.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }
}
