package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Position keys are row letter t/m/b plus column letter l/c/r.
 */
public final class TextStyleOptions {
   public static final List<g_2<String, String>> colors;
   public static final List<g_2<String, String>> positions;

   public static final List getColors() {
      return colors;
   }

   public static final List getPositions() {
      return positions;
   }

   static {
      colors = q_2.i(new g_2[]{n_2.a("white", "白色"), n_2.a("black", "黑色"), n_2.a("yellow", "黄色")});
      // The nine positions run row by row, top-left to bottom-right.
      positions = q_2.i(new g_2[]{n_2.a("tl", "左上"), n_2.a("tc", "上中"), n_2.a("tr", "右上"), n_2.a("ml", "左中"), n_2.a("mc", "居中"), n_2.a("mr", "右中"), n_2.a("bl", "左下"), n_2.a("bc", "下中"), n_2.a("br", "右下")});
   }
}
