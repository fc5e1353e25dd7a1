/*
 * Lists three listening modes as pairs of a mode key ("speech", "music", "night") and a label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ListeningModeOptions {
   public static final List<Pair<String, String>> modes;

   public static final List getModes() {
      return modes;
   }

   static {
      // Created once at class load; getModes returns it.
      modes = CollectionsKt.listOf(new Pair[]{TuplesKt.to("speech", "对白清晰"), TuplesKt.to("music", "音乐均衡"), TuplesKt.to("night", "夜听柔和")});
   }
}
