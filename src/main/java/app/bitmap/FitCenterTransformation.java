/*
 * Glide transformation that scales a bitmap to fit inside the requested width and height using
 * TransformationUtils.fitCenter, drawing from the bitmap pool. Its disk cache key input is a fixed
 * byte string and every instance equals every other, so caches treat all instances as one
 * transformation.
 */
package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * A {@link BitmapTransformation} that fits the bitmap into the requested size.
 */

public class FitCenterTransformation extends BitmapTransformation {

    /**
     * Encoded with Key.CHARSET, the charset Glide uses for key bytes; changing this string changes
     * every cached key for this transformation.
     */
    public static final byte[] ID_BYTES = ("com.bumptech.glide.load.resource.bitmap." + "FitCenter").getBytes(Key.CHARSET);

    public FitCenterTransformation() {

    }

    @Override
    public Bitmap transform( @NonNull BitmapPool pool,  @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FitCenterTransformation;
    }

    @Override
    public int hashCode() {
        // Fixed hash shared by all instances, matching equals().
        return 1572326941;
    }
}
