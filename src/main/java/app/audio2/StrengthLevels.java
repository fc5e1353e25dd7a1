/*
 * Lists three strength levels as pairs of a key (light, normal, strong) and a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class StrengthLevels {
   public static final List<Pair<String, String>> levels;

   public static final List getLevels() {
      return levels;
   }

   static {
      // Built once at class load.
      levels = CollectionsKt.listOf(new Pair[]{TuplesKt.to("light", "轻度"), TuplesKt.to("normal", "标准"), TuplesKt.to("strong", "强化")});
   }
}
