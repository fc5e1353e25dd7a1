package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds an English effect key with its Chinese display label.
 */
public final class ModulationEffectOptions {
   public static final List<g_2<String, String>> effects;

   public static final List getEffects() {
      return effects;
   }

   static {
      effects = q_2.i(new g_2[]{n_2.a("chorus", "合唱"), n_2.a("flanger", "镶边"), n_2.a("phaser", "移相"), n_2.a("tremolo", "颤音"), n_2.a("pulse", "跳动")});
   }
}
