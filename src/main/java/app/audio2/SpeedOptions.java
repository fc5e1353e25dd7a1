/*
 * Lists five float playback speeds, from 0.5 to 2.0, skipping 1.0.
 */
package app.audio2;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class SpeedOptions {
   public static final List<Float> speeds;

   public static final List getSpeeds() {
      return speeds;
   }

   static {
      speeds = CollectionsKt.listOf(new Float[]{0.5f, 0.75f, 1.25f, 1.5f, 2.0f});
   }
}
