/*
 * Lists three float intensity levels, 0.15, 0.3 and 0.5, each paired with a label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class IntensityLevels {
   public static final List<Pair<Float, String>> levels;

   public static final List getLevels() {
      return levels;
   }

   static {
      // Built once at class load; values ascend in list order.
      levels = CollectionsKt.listOf(new Pair[]{TuplesKt.to(0.15f, "轻度"), TuplesKt.to(0.3f, "标准"), TuplesKt.to(0.5f, "强化")});
   }
}
