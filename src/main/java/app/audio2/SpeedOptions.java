package app.audio2;

import g4.q_2;

import java.util.List;

/**
 * 1.0 is left out, so every choice changes playback speed.
 */
public final class SpeedOptions {
   public static final List<Float> speeds;

   public static final List getSpeeds() {
      return speeds;
   }

   static {
      speeds = q_2.i(new Float[]{0.5f, 0.75f, 1.25f, 1.5f, 2.0f});
   }
}
