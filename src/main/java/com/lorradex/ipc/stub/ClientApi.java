/*
 * Declares the client operations that ClientStub carries across a Function boundary as numbered
 * calls: read-only getters, event tracking, reset and popup-listener registration.
 */
package com.lorradex.ipc.stub;

import com.lorradex.config.ConfigApi;

import org.json.JSONObject;

public interface ClientApi {

    ConfigApi getConfig();

    int getLevel();

    boolean isDebug();

    String getKey();

    String getVersion();

    String getAppId();

    String getAppName();

    boolean isEnabled();

    String getUserId();

    void reset();

    void track(String k, JSONObject json);

    void setListener(boolean s, AdPopupState l);

    void setListenerWithExtra(boolean s, AdPopupState l, JSONObject config);

}
