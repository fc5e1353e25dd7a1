/*
 * Hands the renderer a new VideoTextureView for every video view it asks for, passing the context,
 * source and listener straight through with no caching or checks.
 */
package app.jalderel.render

import android.content.Context
import com.tencent.kuikly.core.render.android.adapter.IKRVideoView
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewAdapter
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewListener

/** Video views are [VideoTextureView]s. */
object VideoViewAdapter : IKRVideoViewAdapter {

    override fun createVideoView(context: Context, src: String, listener: IKRVideoViewListener): IKRVideoView =
        VideoTextureView(context, src, listener)
}
