/*
 * Static factory returning a new AudioFocusRequest builder seeded with the given focus-gain value.
 */
package app.audio;

import android.media.AudioFocusRequest;

public final class AudioFocusRequests {
    public static AudioFocusRequest.Builder create(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
