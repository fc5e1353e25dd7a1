/*
 * Lists three reverb presets as pairs of a preset key and a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ReverbPresets {
   public static final List<Pair<String, String>> presets;

   public static final List getPresets() {
      return presets;
   }

   static {
      // Keys are light, hall and valley; built once at class load.
      presets = CollectionsKt.listOf(new Pair[]{TuplesKt.to("light", "卡拉OK微回声"), TuplesKt.to("hall", "音乐厅"), TuplesKt.to("valley", "山谷回声")});
   }
}
