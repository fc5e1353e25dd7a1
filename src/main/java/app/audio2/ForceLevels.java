/*
 * Lists three integer levels, each paired with a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ForceLevels {
   public static final List<Pair<Integer, String>> levels;

   public static final List getLevels() {
      return levels;
   }

   static {
      // Values rise 30, 45, 60 while the labels go from strong to light, so a larger value pairs
      // with a lighter label.
      levels = CollectionsKt.listOf(new Pair[]{TuplesKt.to(30, "力度强"), TuplesKt.to(45, "力度标准"), TuplesKt.to(60, "力度轻")});
   }
}
