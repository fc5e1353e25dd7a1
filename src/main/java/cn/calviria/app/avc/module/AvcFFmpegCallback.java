/*
 * Receiver for native execute events; @Keep stops shrinking from removing or renaming these
 * methods.
 */
package cn.calviria.app.avc.module;

import androidx.annotation.Keep;

@Keep
public interface AvcFFmpegCallback {
    @Keep
    void onComplete(int result);
    @Keep
    void onLog(String message);
    @Keep
    void onProgress(String message);
}
