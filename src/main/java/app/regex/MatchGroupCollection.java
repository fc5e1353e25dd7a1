package app.regex;

import java.util.Collection;

import markers.MappedMarker;

/**
*A collection of regex match groups.
 */
public interface MatchGroupCollection extends Collection<MatchGroupItem>, MappedMarker {
}
