/*
 * Declares a single callback taking a string, a flag, an InfoApi and an AdPopupState.
 */
package com.lorradex.ipc.stub;

public interface ListenerApi {

    void dispatch(String arg1, boolean arg2, InfoApi arg3, AdPopupState arg4);

}
