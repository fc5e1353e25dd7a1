package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds an English style key with its display label.
 */
public final class PhoneStyleOptions {
   public static final List<g_2<String, String>> styles;

   public static final List getStyles() {
      return styles;
   }

   static {
      styles = q_2.i(new g_2[]{n_2.a("phone", "普通电话"), n_2.a("vintage", "老式电话"), n_2.a("speaker", "免提外放")});
   }
}
