/*
 * Lists six voice effects as pairs of an effect key and a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class VoiceEffectOptions {
   public static final List<Pair<String, String>> voiceEffects;

   public static final List getVoiceEffects() {
      return voiceEffects;
   }

   static {
      // Keys run chipmunk, cute, uncle, monster, robot, underwater; the list is built once at
      // class load.
      voiceEffects = CollectionsKt.listOf(new Pair[]{TuplesKt.to("chipmunk", "花栗鼠"), TuplesKt.to("cute", "可爱"), TuplesKt.to("uncle", "大叔"), TuplesKt.to("monster", "怪兽"), TuplesKt.to("robot", "机器人"), TuplesKt.to("underwater", "水下")});
   }
}
