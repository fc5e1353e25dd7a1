/*
 * Lists the channel-mode choices as pairs of a key ("mono", "left", "right", "swap") and its
 * label.
 */
package app.audio2;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class ChannelModeOptions {
   public static final List<Pair<String, String>> modes;

   public static final List getModes() {
      return modes;
   }

   static {
      // Created once at class load; getModes hands back this list.
      modes = CollectionsKt.listOf(new Pair[]{TuplesKt.to("mono", "转单声道"), TuplesKt.to("left", "左声道"), TuplesKt.to("right", "右声道"), TuplesKt.to("swap", "左右互换")});
   }
}
