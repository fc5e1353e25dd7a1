/*
 * Lists four integer resolutions, 400 to 1920, each paired with a label that starts with the same
 * number.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ResolutionOptions {
   public static final List<Pair<Integer, String>> resolutions;

   public static final List getResolutions() {
      return resolutions;
   }

   static {
      // Values ascend in list order.
      resolutions = CollectionsKt.listOf(new Pair[]{TuplesKt.to(400, "400 小图"), TuplesKt.to(800, "800 分享"), TuplesKt.to(1080, "1080 高清"), TuplesKt.to(1920, "1920 全高清")});
   }
}
