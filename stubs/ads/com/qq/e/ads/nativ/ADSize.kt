// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.nativ

/** Requested ad size in dp; FULL_WIDTH asks for the container's width. */
class ADSize(val width: Int, val height: Int) {
    companion object {
        const val FULL_WIDTH = -1
    }
}
