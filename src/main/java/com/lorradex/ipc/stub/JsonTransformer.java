package com.lorradex.ipc.stub;

import org.json.JSONObject;

/** Turns one JSON object into another (JsonTransformStub code 1). */
public interface JsonTransformer {

    JSONObject transform(JSONObject source);
}
