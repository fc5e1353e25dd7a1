package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Types and descriptions match by index, so reorder both together.
 */
public final class NoiseOptions {
   public static final List<g_2<String, String>> types;
   public static final List<g_2<Integer, String>> durations;
   public static final List<String> descriptions;

   public static final List getDescriptions() {
      return descriptions;
   }

   public static final List getTypes() {
      return types;
   }

   public static final List getDurations() {
      return durations;
   }

   static {
      types = q_2.i(new g_2[]{n_2.a("white", "白噪音"), n_2.a("pink", "粉噪音"), n_2.a("brown", "棕噪音")});
      // Durations are in seconds: 60 is labelled one minute, 600 ten.
      durations = q_2.i(new g_2[]{n_2.a(60, "1 分钟"), n_2.a(300, "5 分钟"), n_2.a(600, "10 分钟")});
      // Each description's position matches the entry at that index in types.
      descriptions = q_2.i(new String[]{"白噪音：全频段均匀，像风扇声、雨声，通用助眠", "粉噪音：低频偏多，更柔和，像细雨淅沥", "棕噪音：低频最强，深沉厚重，像远处的浪"});
   }
}
