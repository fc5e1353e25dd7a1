/*
 * Passes a JSONObject to a JsonTransformer on the far side of a Function and returns its result.
 * The calling stub puts code 1 and the source object into a SparseArray. The answering stub reads
 * them back in apply and returns transform's result, which the caller then casts.
 */
package com.lorradex.ipc.stub;

import android.util.SparseArray;

import com.lorradex.annotation.KeepMetadata;
import com.lorradex.it.ATSKeep;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Bridges {@link JsonTransformer} over a function that takes a SparseArray whose key 0 is the method code.
 */
@KeepMetadata(value = {0, 1, 801, 91})
@ATSKeep
public class JsonTransformStub implements
        JsonTransformer,
        Function {

    // Set only in the answering mode; the Function constructor leaves it null.
    public volatile JsonTransformer target;
    public volatile Function handler;

    public JsonTransformStub(JsonTransformer target) {
        this.target = target;
    }

    public JsonTransformStub(Function proxy) {
        this.handler = proxy;
    }

    @Override
    public Object apply(Object o) {
        SparseArray sender = (SparseArray) o;
        int type = (Integer) sender.get(0);
        switch (type) {
            case 1: {
                // The source at key 1 is cast to JSONObject, so a null source is passed on as
                // null.
                Object json = sender.get(1);
                return this.target.transform((JSONObject) json);
            }
            default: {
                break;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality delegates to the wrapped handler or target, matching hashCode below.
        if (null == obj)
            return false;
        if (null != this.handler) {
            return obj.equals(this.handler);
        } else if (null != this.target) {
            return obj.equals(this.target);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        if (null != this.handler) {
            return this.handler.hashCode();
        } else if (null != this.target) {
            return this.target.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public JSONObject transform(JSONObject source) {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 1);
        args.put(1, source);
        // A non-JSONObject reply throws ClassCastException; a null reply returns null.
        return (JSONObject) this.handler.apply(args);
    }

}
