/*
 * Glide resource holding a non-null byte array; get hands back that same array and size reports
 * its length in bytes.
 */
package app.bytes;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * A resource {@link Resource} wrapping a byte array.
 */
public class ByteArrayResource implements Resource<byte[]> {
    public final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @NonNull
    @Override
    public byte[] get() {
        return data;
    }

    /**
     * Nothing is pooled, so recycling leaves the array to the garbage collector.
     */
    @Override
    public void recycle() {
        // Do nothing.
    }

    @NonNull
    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public int getSize() {
        return data.length;
    }
}
