/*
 * Holds two fixed choice lists for text: three color keys with labels, and nine position keys with
 * labels.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class TextStyleOptions {
   public static final List<Pair<String, String>> colors;
   public static final List<Pair<String, String>> positions;

   public static final List getColors() {
      return colors;
   }

   public static final List getPositions() {
      return positions;
   }

   static {
      colors = CollectionsKt.listOf(new Pair[]{TuplesKt.to("white", "白色"), TuplesKt.to("black", "黑色"), TuplesKt.to("yellow", "黄色")});
      // Position keys are two letters, row then column (t, m, b by l, c, r), walked row by row
      // from top left to bottom right.
      positions = CollectionsKt.listOf(new Pair[]{TuplesKt.to("tl", "左上"), TuplesKt.to("tc", "上中"), TuplesKt.to("tr", "右上"), TuplesKt.to("ml", "左中"), TuplesKt.to("mc", "居中"), TuplesKt.to("mr", "右中"), TuplesKt.to("bl", "左下"), TuplesKt.to("bc", "下中"), TuplesKt.to("br", "右下")});
   }
}
