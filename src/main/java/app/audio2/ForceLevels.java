package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Lower numbers carry the stronger labels: 30 is strong, 60 is light.
 */
public final class ForceLevels {
   public static final List<g_2<Integer, String>> levels;

   public static final List getLevels() {
      return levels;
   }

   static {
      levels = q_2.i(new g_2[]{n_2.a(30, "力度强"), n_2.a(45, "力度标准"), n_2.a(60, "力度轻")});
   }
}
