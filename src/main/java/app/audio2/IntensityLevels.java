package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds a fractional amount with its display label.
 */
public final class IntensityLevels {
   public static final List<g_2<Float, String>> levels;

   public static final List getLevels() {
      return levels;
   }

   static {
      levels = q_2.i(new g_2[]{n_2.a(0.15f, "轻度"), n_2.a(0.3f, "标准"), n_2.a(0.5f, "强化")});
   }
}
