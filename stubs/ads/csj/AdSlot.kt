// Stand-in for the CSJ (Pangle) ad SDK under the names this project imports it by (csj.*): written from the callers; there is never an ad.
package csj

/** What a load asks for. */
class AdSlot private constructor(val posId: String, val imageWidth: Int, val imageHeight: Int) {
    class AdSlotBuilder {
        private var posId = ""
        private var width = 0
        private var height = 0

        fun setPosId(posId: String) = apply { this.posId = posId }

        fun setImageSize(width: Int, height: Int) = apply { this.width = width; this.height = height }

        fun build() = AdSlot(posId, width, height)
    }
}
