/*
 * Lists three float orbit speeds, 0.05, 0.1 and 0.2, each with a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class OrbitSpeedOptions {
   public static final List<Pair<Float, String>> speeds;

   public static final List getSpeeds() {
      return speeds;
   }

   static {
      // Each step doubles the previous value.
      speeds = CollectionsKt.listOf(new Pair[]{TuplesKt.to(0.05f, "缓慢环绕"), TuplesKt.to(0.1f, "标准环绕"), TuplesKt.to(0.2f, "快速环绕")});
   }
}
