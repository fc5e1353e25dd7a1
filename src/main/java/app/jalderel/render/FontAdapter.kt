package app.jalderel.render

import android.graphics.Typeface
import com.tencent.kuikly.core.render.android.adapter.IKRFontAdapter

/** A font family is a system family name (sans-serif, serif, monospace, ...) or a font file path. */
object FontAdapter : IKRFontAdapter {

    override fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit) {
        val typeface = try {
            if (fontFamily.startsWith("/")) Typeface.createFromFile(fontFamily) else Typeface.create(fontFamily, Typeface.NORMAL)
        } catch (_: RuntimeException) {
            null
        }
        result(typeface)
    }
}
