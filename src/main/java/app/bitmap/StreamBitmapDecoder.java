/*
 * Decodes an InputStream into a Bitmap through the platform ImageDecoder, available from API 28.
 * The whole stream is first read into a ByteBuffer, which becomes an ImageDecoder source handed to
 * Glide's BitmapImageDecoderResourceDecoder along with the target size and options.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.util.ByteBufferUtil;

@RequiresApi(api = Build.VERSION_CODES.P)
public final class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {

    public final BitmapImageDecoderResourceDecoder decoder = new BitmapImageDecoderResourceDecoder();

    @Override
    @Nullable
    public Resource<Bitmap> decode( @NonNull InputStream source, int width, int height, @NonNull Options options)
            throws IOException {
        // Reads the stream to its end, so memory use grows with the encoded size and the stream is
        // left consumed.
        ByteBuffer byteBuffer = ByteBufferUtil.fromStream(source);
        ImageDecoder.Source imageSource = ImageDecoder.createSource(byteBuffer);
        return decoder.decode(imageSource, width, height, options);
    }

    @Override
    public boolean handles( @NonNull InputStream source, @NonNull Options options)
            throws IOException {
        // Claims every stream without inspecting it.
        return true;
    }
}
