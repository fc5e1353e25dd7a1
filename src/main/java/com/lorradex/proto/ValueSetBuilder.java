/*
 * Wraps a SparseArray as a read-only ValueSet. from only stores the array, and build returns an
 * anonymous ValueSet that looks the key up again on every getter call. Because the array is
 * captured rather than copied here, entries changed after build show through in later reads.
 */
package com.lorradex.proto;

import android.util.SparseArray;

import com.bykv.vk.openvk.api.proto.ValueSet;

/** Builds a {@link ValueSet} over the values of a SparseArray; a missing or mistyped key reads as 0/false/null. */
public class ValueSetBuilder {

    private final SparseArray<Object> values;

    private ValueSetBuilder(SparseArray<Object> values) {
        this.values = values;
    }

    public static ValueSetBuilder from(SparseArray<Object> values) {
        return new ValueSetBuilder(values);
    }

    public ValueSet build() {
        final SparseArray<Object> v = values;
        return new ValueSet() {
            @Override
            public int intValue(int key) {
                Object o = v.get(key);
                // Any Number narrows through intValue, so a stored Double 3.9 reads as 3, while a
                // String "3" reads as 0.
                return o instanceof Number ? ((Number) o).intValue() : 0;
            }

            @Override
            public float floatValue(int key) {
                Object o = v.get(key);
                return o instanceof Number ? ((Number) o).floatValue() : 0f;
            }

            @Override
            public boolean booleanValue(int key) {
                Object o = v.get(key);
                return o instanceof Boolean && (Boolean) o;
            }

            @Override
            public <T> T objectValue(int key, Class<T> clazz) {
                Object o = v.get(key);
                // The stored object must be an instance of clazz, so asking for Integer.class when
                // a Long is stored returns null rather than converting.
                return clazz.isInstance(o) ? clazz.cast(o) : null;
            }
        };
    }
}
