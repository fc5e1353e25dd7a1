/*
 * Reads image metadata and decodes bitmaps from a single image source that is read several times:
 * orientation, type and decode each start again from the beginning through a Glide rewinder. The
 * file descriptor variant repositions the descriptor for each read, needs API 21, and has nothing
 * to do when buffers are frozen. The stream variant buffers the stream with pooled byte arrays so
 * it can be rewound, and stopGrowingBuffers caps that buffering. Header queries consult the given
 * parser list with the shared array pool.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.Preconditions;

public interface ImageHeaderReader {
    int getImageOrientation() throws IOException;

    @Nullable
    Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException;

    /**
     * Freezes buffer growth; implementations that do not buffer the source may ignore it.
     */
    void stopGrowingBuffers();

    ImageHeaderParser.ImageType getImageType() throws IOException;

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    static final class ParcelImageHeaderReader implements ImageHeaderReader {
        public final ArrayPool arrayPool;
        public final List<ImageHeaderParser> parsers;
        public final ParcelFileDescriptorRewinder rewinder;

        public ParcelImageHeaderReader(
                ParcelFileDescriptor parcel, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
            this.arrayPool = Preconditions.checkNotNull(byteArrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            // The rewinder takes over the descriptor; every read below goes through it rather than
            // the parcel directly.
            rewinder = new ParcelFileDescriptorRewinder(parcel);
        }

        @Override
        public int getImageOrientation() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(parsers, rewinder, arrayPool);
        }

        @Nullable
        @Override
        public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
            // Rewinding first resets the descriptor position so decoding starts at the image's
            // first byte even after header parsing has read ahead.
            FileDescriptor fileDescriptor = rewinder.rewindAndGet().getFileDescriptor();
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        }

        @Override
        public void stopGrowingBuffers() {
            // Nothing to do.
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(parsers, rewinder, arrayPool);
        }
    }

    /**
     * After construction, every read goes through dataRewinder.rewindAndGet() and never touches the raw
     * stream, so the stream passed in must not be read elsewhere.
     */
    final class StreamImageHeaderReader implements ImageHeaderReader {
        public final ArrayPool arrayPool;
        public final List<ImageHeaderParser> parsers;
        public final com.bumptech.glide.load.data.InputStreamRewinder dataRewinder;

        public StreamImageHeaderReader(InputStream is, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
            this.arrayPool = Preconditions.checkNotNull(byteArrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            // Wraps the stream so it can be marked and reset; the array pool supplies its buffer.
            dataRewinder = new com.bumptech.glide.load.data.InputStreamRewinder(is, byteArrayPool);
        }

        @Override
        public int getImageOrientation() throws IOException {
            // Each query rewinds before parsing, so earlier reads do not shift where the parsers
            // start.
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(parsers, dataRewinder.rewindAndGet(), arrayPool);
        }

        @Nullable
        @Override
        public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
            return BitmapFactory.decodeStream(dataRewinder.rewindAndGet(), null, options);
        }

        @Override
        public void stopGrowingBuffers() {
            // Fixes the buffered stream's mark limit at its current buffer size, so later reads
            // stop enlarging the buffer.
            dataRewinder.fixMarkLimits();
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(parsers, dataRewinder.rewindAndGet(), arrayPool);
        }
    }
}
