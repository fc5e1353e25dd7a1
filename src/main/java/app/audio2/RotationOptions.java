/*
 * Lists five image transforms as pairs of a transform key and a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class RotationOptions {
   public static final List<Pair<String, String>> transforms;

   public static final List getTransforms() {
      return transforms;
   }

   static {
      // The three rot keys carry their rotation angle in the key itself; flipH and flipV are the
      // mirror choices.
      transforms = CollectionsKt.listOf(new Pair[]{TuplesKt.to("rot90", "顺时针 90°"), TuplesKt.to("rot180", "旋转 180°"), TuplesKt.to("rot270", "逆时针 90°"), TuplesKt.to("flipH", "水平镜像"), TuplesKt.to("flipV", "垂直镜像")});
   }
}
