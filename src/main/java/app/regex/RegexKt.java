/*
 * Helpers linking java.util.regex matchers to Kotlin ranges and match results.
 */
package app.regex;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public final class RegexKt {
    public static final MatchGroup findMatch(Matcher m, int end, CharSequence input) {
        return findAt(m, end, input);
    }

    public static final IntRange matchRange(MatchResult m, int groupId) {
        return rangeOf(m,groupId);
    }
    public static final MatchGroup findAt(Matcher matcher, int index, CharSequence input) {
        // find(index) resets the matcher and searches from index, discarding earlier state; no
        // match yields null.
        if (!matcher.find(index)) {
            return null;
        }
        return new MatchGroupImpl(matcher, input);
    }
    public static final IntRange rangeOf(MatchResult x, int g) {
        // Half-open range: a group with start 2 and end 5 gives 2 until 5, covering 2 to 4.
        return RangesKt.until(x.start(g), x.end(g));
    }
}
