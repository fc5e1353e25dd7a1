package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds an English preset key with its display label.
 */
public final class EqualizerPresets {
   public static final List<g_2<String, String>> presets;

   public static final List getPresets() {
      return presets;
   }

   static {
      presets = q_2.i(new g_2[]{n_2.a("vocal", "人声清晰"), n_2.a("bass", "低音增强"), n_2.a("treble", "高音透亮")});
   }
}
