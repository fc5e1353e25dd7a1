package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds an English filter key with its Chinese display label.
 */
public final class ColorFilterOptions {
   public static final List<g_2<String, String>> filters;

   public static final List getFilters() {
      return filters;
   }

   static {
      filters = q_2.i(new g_2[]{n_2.a("warm", "暖色调"), n_2.a("cool", "冷色调"), n_2.a("mono", "黑白"), n_2.a("vintage", "复古"), n_2.a("vivid", "鲜明")});
   }
}
