package app.audio2;

import app.regex.y_2;

import range.f_2;

public final class TimeFormatter {
   // Formats milliseconds as minutes:seconds, negative input counts as zero.
   public static final String formatDuration(long ms) {
      long total = ms / 1000L;
      long min = f_2.d(total, 0L);
      long sec = min % 60;
      // Minutes never roll over into hours.
      long m = min / 60;
      return m + ":" + y_2.W(String.valueOf(sec), 2, '0');
   }
}
