/*
 * Holds fixed aspect-ratio choices as pairs of a ratio key like "16:9" and a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class AspectRatioOptions {
   public static final List<Pair<String, String>> ratios;

   public static final List getRatios() {
      return ratios;
   }

   static {
      // Built once when the class loads; getRatios returns this same list.
      ratios = CollectionsKt.listOf(new Pair[]{TuplesKt.to("1:1", "1:1 方图"), TuplesKt.to("4:3", "4:3 横图"), TuplesKt.to("16:9", "16:9 宽屏"), TuplesKt.to("9:16", "9:16 竖屏"), TuplesKt.to("3:4", "3:4 壁纸")});
   }
}
