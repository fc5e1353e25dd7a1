/*
 * Lists five color-filter choices, each a pair of a filter key and the label shown for it.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ColorFilterOptions {
   public static final List<Pair<String, String>> filters;

   public static final List getFilters() {
      return filters;
   }

   static {
      // List order is the order set here; the list is created once at class load.
      filters = CollectionsKt.listOf(new Pair[]{TuplesKt.to("warm", "暖色调"), TuplesKt.to("cool", "冷色调"), TuplesKt.to("mono", "黑白"), TuplesKt.to("vintage", "复古"), TuplesKt.to("vivid", "鲜明")});
   }
}
