package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds a reverb key with its display label.
 */
public final class ReverbPresets {
   public static final List<g_2<String, String>> presets;

   public static final List getPresets() {
      return presets;
   }

   static {
      presets = q_2.i(new g_2[]{n_2.a("light", "卡拉OK微回声"), n_2.a("hall", "音乐厅"), n_2.a("valley", "山谷回声")});
   }
}
