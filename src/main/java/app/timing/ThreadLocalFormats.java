/*
 * Holds four per-thread DecimalFormat slots created without an initial value, so each get returns
 * null on a thread until it sets one.
 */
package app.timing;

import java.text.DecimalFormat;

/**
 * Per-thread {@link DecimalFormat} holders.
 */
public final class ThreadLocalFormats {

    public static final boolean DEBUG = false;

    public static final ThreadLocal<DecimalFormat>[] FORMATS;

    static {
        ThreadLocal[] locals = new ThreadLocal[4];
        for (int i = 0; i < 4; i++) {
            locals[i] = new ThreadLocal<>();
        }
        FORMATS = locals;
    }

    public static final boolean isDebug() {
        return DEBUG;
    }

}
