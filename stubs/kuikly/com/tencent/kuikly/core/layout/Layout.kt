// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.layout

enum class FlexDirection(val cssName: String) {
    ROW("row"), COLUMN("column"), ROW_REVERSE("row-reverse"), COLUMN_REVERSE("column-reverse")
}

/** A view's frame in dp. */
data class Frame(val x: Float, val y: Float, val width: Float, val height: Float)
