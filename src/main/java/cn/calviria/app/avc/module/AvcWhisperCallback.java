/*
 * Empty interface passed to the native transcribe call; it declares no methods.
 */
package cn.calviria.app.avc.module;

public interface AvcWhisperCallback {}
