package app.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/**
 * The match the matcher has just found, kept as a snapshot so later finds leave it unchanged.
 */
final class MatchGroupImpl implements MatchGroup {
    private final MatchResult result;

    MatchGroupImpl(Matcher matcher, CharSequence input) {
        this.result = matcher.toMatchResult();
    }

    @Override
    public String getValue() {
        return result.group();
    }

    /**
     * Group 0 comes first; a group that took no part in the match gives "".
     */
    @Override
    public List<String> getGroupValues() {
        List<String> values = new ArrayList<>();
        for (int i = 0; i <= result.groupCount(); i++) {
            String value = result.group(i);
            values.add(value == null ? "" : value);
        }
        return values;
    }
}
