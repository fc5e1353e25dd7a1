package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds an English key with its Chinese display label.
 */
public final class VoiceEffectOptions {
   public static final List<g_2<String, String>> voiceEffects;

   public static final List getVoiceEffects() {
      return voiceEffects;
   }

   static {
      // Anything matching on these keys must change with them.
      voiceEffects = q_2.i(new g_2[]{n_2.a("chipmunk", "花栗鼠"), n_2.a("cute", "可爱"), n_2.a("uncle", "大叔"), n_2.a("monster", "怪兽"), n_2.a("robot", "机器人"), n_2.a("underwater", "水下")});
   }
}
