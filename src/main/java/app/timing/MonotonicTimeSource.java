/*
 * Monotonic clock reporting nanoseconds elapsed since this class was initialized, built on
 * System.nanoTime.
 */
package app.timing;

public final class MonotonicTimeSource {
    public static final MonotonicTimeSource INSTANCE = new MonotonicTimeSource();

    public static final long startNanos = System.nanoTime();

    public long elapsedMillis() {
        return TimeSource.Mark.from(elapsedNanos());
    }

    public final long elapsedNanos() {
        // Raw nanoTime values have no fixed origin, so only differences such as this one carry
        // meaning.
        return System.nanoTime() - startNanos;
    }

    public final long convertNanos(long duration, long unit) {
        return TimeReadings.difference(duration, unit, DurationUnit.NANOSECONDS);
    }

    public final long elapsedSince(long mark) {
        return TimeReadings.elapsed(elapsedNanos(), mark, DurationUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return "TimeSource(System.nanoTime())";
    }
}
