/*
 * Offers fixed semitone shifts and turns a shift into a label; label simply forwards to
 * formatSemitones.
 */
package app.audio2;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class PitchShiftOptions {
   public static final List<Integer> semitones;

   public static final List getSemitones() {
      return semitones;
   }

   public static final String label(int n) {
      return formatSemitones(n);
   }

   public static final String formatSemitones(int n) {
      // Positive n takes the raise prefix; otherwise n is negated under the lower prefix, so -5
      // gives "降 5 半音".
      return n > 0 ? "升 " + n + " 半音" : "降 " + (-n) + " 半音";
   }

   static {
      semitones = CollectionsKt.listOf(new Integer[]{-12, -5, -2, 2, 5, 12});
   }
}
