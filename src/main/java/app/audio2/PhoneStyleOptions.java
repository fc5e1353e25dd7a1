/*
 * Lists three phone-style choices as pairs of a style key and a display label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class PhoneStyleOptions {
   public static final List<Pair<String, String>> styles;

   public static final List getStyles() {
      return styles;
   }

   static {
      // Keys are phone, vintage and speaker; built once at class load.
      styles = CollectionsKt.listOf(new Pair[]{TuplesKt.to("phone", "普通电话"), TuplesKt.to("vintage", "老式电话"), TuplesKt.to("speaker", "免提外放")});
   }
}
