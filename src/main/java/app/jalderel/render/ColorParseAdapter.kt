package app.jalderel.render

import android.content.Context
import android.graphics.Color
import com.tencent.kuikly.core.render.android.adapter.IKRColorParserAdapter

/** Colours sent as text: "#RRGGBB" / "#AARRGGBB" / colour names, or a colour resource of the app by name. */
class ColorParseAdapter(private val context: Context) : IKRColorParserAdapter {

    override fun toColor(colorStr: String): Int? {
        try {
            return Color.parseColor(colorStr)
        } catch (_: IllegalArgumentException) {
        }
        val id = context.resources.getIdentifier(colorStr, "color", context.packageName)
        return if (id != 0) context.getColor(id) else null
    }
}
