package app.audio2;

import f4.g_2;
import f4.n_2;

import g4.q_2;

import java.util.List;

/**
 * Each entry holds a transform key with its Chinese display label.
 */
public final class RotationOptions {
   public static final List<g_2<String, String>> transforms;

   public static final List getTransforms() {
      return transforms;
   }

   static {
      // rot270 carries the counterclockwise 90° label, so it equals a quarter-turn left.
      transforms = q_2.i(new g_2[]{n_2.a("rot90", "顺时针 90°"), n_2.a("rot180", "旋转 180°"), n_2.a("rot270", "逆时针 90°"), n_2.a("flipH", "水平镜像"), n_2.a("flipV", "垂直镜像")});
   }
}
