/*
 * Holds fixed choices for noise generation: three noise types, three durations, and three
 * description strings.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class NoiseOptions {
   public static final List<Pair<String, String>> types;
   public static final List<Pair<Integer, String>> durations;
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
      types = CollectionsKt.listOf(new Pair[]{TuplesKt.to("white", "白噪音"), TuplesKt.to("pink", "粉噪音"), TuplesKt.to("brown", "棕噪音")});
      // Durations are in seconds going by their labels: 60 is labelled one minute, 300 five
      // minutes, 600 ten.
      durations = CollectionsKt.listOf(new Pair[]{TuplesKt.to(60, "1 分钟"), TuplesKt.to(300, "5 分钟"), TuplesKt.to(600, "10 分钟")});
      // Descriptions follow the same order as types, white then pink then brown, so index i
      // describes the type at index i.
      descriptions = CollectionsKt.listOf(new String[]{"白噪音：全频段均匀，像风扇声、雨声，通用助眠", "粉噪音：低频偏多，更柔和，像细雨淅沥", "棕噪音：低频最强，深沉厚重，像远处的浪"});
   }
}
