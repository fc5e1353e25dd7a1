/*
 * Holds a time span as start and end milliseconds, with value equality over both fields.
 */
package app.audio2;

public final class SegmentItem {
   public final long startMs;
   public final long endMs;

   /**
    * Stores both values as given, with no range or ordering check.
    */
   public SegmentItem(long startMs, long endMs) {
      this.startMs = startMs;
      this.endMs = endMs;
   }

   public final long getEndMs() {
      return this.endMs;
   }

   public final long getStartMs() {
      return this.startMs;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SegmentItem)) {
         return false;
      } else {
         SegmentItem item = (SegmentItem)other;
         if (this.startMs != item.startMs) {
            return false;
         } else {
            return this.endMs == item.endMs;
         }
      }
   }

   @Override
   public int hashCode() {
      // Combines the two field hashes as 31 * hash(start) + hash(end), so items equal under equals
      // hash equal; int overflow simply wraps.
      return (Long.hashCode(this.startMs) * 31 + Long.hashCode(this.endMs));
   }

   @Override
   public String toString() {
      return "SegItem(startMs=" + this.startMs + ", endMs=" + this.endMs + ")";
   }
}
