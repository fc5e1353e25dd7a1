package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds an English level key with its display label.
 */
public final class StrengthLevels {
   public static final List<g_2<String, String>> levels;

   public static final List getLevels() {
      return levels;
   }

   static {
      levels = q_2.i(new g_2[]{n_2.a("light", "轻度"), n_2.a("normal", "标准"), n_2.a("strong", "强化")});
   }
}
