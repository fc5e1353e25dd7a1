package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Fractional rates; a larger value sits with the faster label.
 */
public final class OrbitSpeedOptions {
   public static final List<g_2<Float, String>> speeds;

   public static final List getSpeeds() {
      return speeds;
   }

   static {
      speeds = q_2.i(new g_2[]{n_2.a(0.05f, "缓慢环绕"), n_2.a(0.1f, "标准环绕"), n_2.a(0.2f, "快速环绕")});
   }
}
