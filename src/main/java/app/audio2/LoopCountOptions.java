package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds a repeat count with its display label.
 */
public final class LoopCountOptions {
   public static final List<g_2<Integer, String>> counts;

   public static final List getCounts() {
      return counts;
   }

   static {
      counts = q_2.i(new g_2[]{n_2.a(2, "循环 ×2"), n_2.a(3, "循环 ×3"), n_2.a(5, "循环 ×5")});
   }
}
