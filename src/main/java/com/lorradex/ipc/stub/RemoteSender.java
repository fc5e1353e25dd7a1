package com.lorradex.ipc.stub;

import org.json.JSONObject;

/**
 * Declares one send call whose six arguments SenderStub carries at keys 1 to 6.
 */
public interface RemoteSender {

    void send(String key, boolean m, long t, AdPopupState listener, JSONObject config, InfoApi callback);

}
