package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds a channel-mode key with its Chinese display label.
 */
public final class ChannelModeOptions {
   public static final List<g_2<String, String>> modes;

   public static final List getModes() {
      return modes;
   }

   static {
      modes = q_2.i(new g_2[]{n_2.a("mono", "转单声道"), n_2.a("left", "左声道"), n_2.a("right", "右声道"), n_2.a("swap", "左右互换")});
   }
}
