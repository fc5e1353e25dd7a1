package com.lorradex.ipc.stub;

import java.util.List;

/** An ad's info as InfoStub carries it (codes 1 to 8 in this order). */
public interface InfoApi {

    String getId();

    String getLabel();

    String getSummary();

    int getSize();

    int getIndex();

    String getSource();

    String getKind();

    List getItems();
}
