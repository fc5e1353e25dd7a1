/*
 * Lists three equalizer presets as pairs of a preset key and its display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class EqualizerPresets {
   public static final List<Pair<String, String>> presets;

   public static final List getPresets() {
      return presets;
   }

   static {
      // Initialized once when the class loads; getPresets returns it.
      presets = CollectionsKt.listOf(new Pair[]{TuplesKt.to("vocal", "人声清晰"), TuplesKt.to("bass", "低音增强"), TuplesKt.to("treble", "高音透亮")});
   }
}
