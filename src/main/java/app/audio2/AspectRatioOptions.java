package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Keys are width:height strings, so 9:16 is portrait, 16:9 landscape.
 */
public final class AspectRatioOptions {
   public static final List<g_2<String, String>> ratios;

   public static final List getRatios() {
      return ratios;
   }

   static {
      ratios = q_2.i(new g_2[]{n_2.a("1:1", "1:1 方图"), n_2.a("4:3", "4:3 横图"), n_2.a("16:9", "16:9 宽屏"), n_2.a("9:16", "9:16 竖屏"), n_2.a("3:4", "3:4 壁纸")});
   }
}
