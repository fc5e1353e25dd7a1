/*
 * Holds two fixed choice lists for export: format keys with labels, and integer sizes with labels.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ExportOptions {
   public static final List<Pair<String, String>> formats;
   public static final List<Pair<Integer, String>> sizes;

   public static final List getFormats() {
      return formats;
   }

   public static final List getSizes() {
      return sizes;
   }

   static {
      formats = CollectionsKt.listOf(new Pair[]{TuplesKt.to("jpg", "JPG"), TuplesKt.to("png", "PNG"), TuplesKt.to("webp", "WEBP")});
      // The 0 entry's label names no pixel count, unlike 720, 1080 and 1440, whose labels repeat
      // the value with "px".
      sizes = CollectionsKt.listOf(new Pair[]{TuplesKt.to(0, "原尺寸"), TuplesKt.to(720, "720px"), TuplesKt.to(1080, "1080px"), TuplesKt.to(1440, "1440px")});
   }
}
