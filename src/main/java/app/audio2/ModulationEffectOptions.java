/*
 * Lists five modulation effects as pairs of an effect key and its display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ModulationEffectOptions {
   public static final List<Pair<String, String>> effects;

   public static final List getEffects() {
      return effects;
   }

   static {
      // Keys are chorus, flanger, phaser, tremolo and pulse, in that display order; built once at
      // class load.
      effects = CollectionsKt.listOf(new Pair[]{TuplesKt.to("chorus", "合唱"), TuplesKt.to("flanger", "镶边"), TuplesKt.to("phaser", "移相"), TuplesKt.to("tremolo", "颤音"), TuplesKt.to("pulse", "跳动")});
   }
}
