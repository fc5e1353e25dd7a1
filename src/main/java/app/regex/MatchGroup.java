package app.regex;

import java.util.List;

/**
*The result of a single regex match.
 */
public interface MatchGroup {
    /**
     *The matched value.
     */
    String getValue();

    /**
     *The values of the match groups.
     */
    List<String> getGroupValues();
}
