package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds a listening-mode key with its display label.
 */
public final class ListeningModeOptions {
   public static final List<g_2<String, String>> modes;

   public static final List getModes() {
      return modes;
   }

   static {
      modes = q_2.i(new g_2[]{n_2.a("speech", "对白清晰"), n_2.a("music", "音乐均衡"), n_2.a("night", "夜听柔和")});
   }
}
