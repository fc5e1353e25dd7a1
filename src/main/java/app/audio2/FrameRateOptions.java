/*
 * Lists frame-rate choices as pairs of an integer rate and a label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class FrameRateOptions {
   public static final List<Pair<Integer, String>> frameRates;

   public static final List getFrameRates() {
      return frameRates;
   }

   static {
      // Rate 0 carries the label for all frames; 1, 2 and 5 carry per-second labels naming the
      // same number.
      frameRates = CollectionsKt.listOf(new Pair[]{TuplesKt.to(0, "全部帧"), TuplesKt.to(1, "每秒 1 帧"), TuplesKt.to(2, "每秒 2 帧"), TuplesKt.to(5, "每秒 5 帧")});
   }
}
