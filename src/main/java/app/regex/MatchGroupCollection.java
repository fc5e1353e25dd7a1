package app.regex;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
*A collection of regex match groups.
 */
public interface MatchGroupCollection extends Collection<kotlin.text.MatchGroup>, KMappedMarker {
}
