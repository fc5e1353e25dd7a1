package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Formats are lowercase keys with uppercase labels; sizes are pixel values.
 */
public final class ExportOptions {
   public static final List<g_2<String, String>> formats;
   public static final List<g_2<Integer, String>> sizes;

   public static final List getFormats() {
      return formats;
   }

   public static final List getSizes() {
      return sizes;
   }

   static {
      formats = q_2.i(new g_2[]{n_2.a("jpg", "JPG"), n_2.a("png", "PNG"), n_2.a("webp", "WEBP")});
      // Size zero sits with the original-size label, so it means no resizing.
      sizes = q_2.i(new g_2[]{n_2.a(0, "原尺寸"), n_2.a(720, "720px"), n_2.a(1080, "1080px"), n_2.a(1440, "1440px")});
   }
}
