/*
 * Lists the tile counts 2, 3, 4 and 6 in ascending order, built once at class load.
 */
package app.audio2;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class TileCountOptions {
   public static final List<Integer> counts;

   public static final List getCounts() {
      return counts;
   }

   static {
      counts = CollectionsKt.listOf(new Integer[]{2, 3, 4, 6});
   }
}
