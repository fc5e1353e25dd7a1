package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds frames per second with its display label.
 */
public final class FrameRateOptions {
   public static final List<g_2<Integer, String>> frameRates;

   public static final List getFrameRates() {
      return frameRates;
   }

   static {
      // Zero sits with the all-frames label rather than meaning zero frames.
      frameRates = q_2.i(new g_2[]{n_2.a(0, "全部帧"), n_2.a(1, "每秒 1 帧"), n_2.a(2, "每秒 2 帧"), n_2.a(5, "每秒 5 帧")});
   }
}
