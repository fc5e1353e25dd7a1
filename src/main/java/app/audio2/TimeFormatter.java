package app.audio2;

import kotlin.text.StringsKt;

import kotlin.ranges.RangesKt;

public final class TimeFormatter {
   // Formats milliseconds as minutes:seconds, negative input counts as zero.
   public static final String formatDuration(long ms) {
      long total = ms / 1000L;
      long min = RangesKt.coerceAtLeast(total, 0L);
      long sec = min % 60;
      // Minutes never roll over into hours.
      long m = min / 60;
      return m + ":" + StringsKt.padStart(String.valueOf(sec), 2, '0');
   }
}
