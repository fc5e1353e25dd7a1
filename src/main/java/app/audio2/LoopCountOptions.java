/*
 * Lists the loop counts 2, 3 and 5, each paired with a label that repeats the count.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class LoopCountOptions {
   public static final List<Pair<Integer, String>> counts;

   public static final List getCounts() {
      return counts;
   }

   static {
      // Built once when the class loads.
      counts = CollectionsKt.listOf(new Pair[]{TuplesKt.to(2, "循环 ×2"), TuplesKt.to(3, "循环 ×3"), TuplesKt.to(5, "循环 ×5")});
   }
}
