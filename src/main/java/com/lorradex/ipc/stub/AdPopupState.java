package com.lorradex.ipc.stub;

import java.util.List;

/** A popup's state as ValueStub carries it (codes 1 to 5 in this order). */
public interface AdPopupState {

    int getPriority();

    String getName();

    int getCount();

    String getTitle();

    List getItems();
}
