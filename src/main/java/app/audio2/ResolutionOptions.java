package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds a target pixel value with its Chinese display label.
 */
public final class ResolutionOptions {
   public static final List<g_2<Integer, String>> resolutions;

   public static final List getResolutions() {
      return resolutions;
   }

   static {
      resolutions = q_2.i(new g_2[]{n_2.a(400, "400 小图"), n_2.a(800, "800 分享"), n_2.a(1080, "1080 高清"), n_2.a(1920, "1920 全高清")});
   }
}
