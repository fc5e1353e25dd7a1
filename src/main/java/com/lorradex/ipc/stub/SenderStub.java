/*
 * Forwards RemoteSender.send across a Function boundary. The sending stub fills a SparseArray with
 * code 1 and the six arguments at keys 1 to 6, wrapping the listener and callback as target-mode
 * stubs. The receiving stub reads the same keys in apply, turns the incoming Functions back into
 * ValueStub and InfoStub handlers, and calls send on its target.
 */
package com.lorradex.ipc.stub;

import android.util.SparseArray;

import com.lorradex.annotation.KeepMetadata;
import com.lorradex.it.ATSKeep;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Bridges {@link RemoteSender} over a function that takes a SparseArray whose key 0 is the method code.
 */
@KeepMetadata(value = {0, 1, 801, 29})
@ATSKeep
public class SenderStub implements
        RemoteSender,
        Function {

    public volatile RemoteSender target;
    // Set only by the Function constructor, and send relies on it.
    public volatile Function handler;

    public SenderStub(RemoteSender target) {
        this.target = target;
    }

    public SenderStub(Function proxy) {
        this.handler = proxy;
    }

    @Override
    public Object apply(Object o) {
        SparseArray sender = (SparseArray) o;
        // Only code 1 triggers a send; any other code returns null without a call.
        int type = (Integer) sender.get(0);
        switch (type) {
            case 1: {
                Object k = sender.get(1);
                Object fr = sender.get(2);
                // Keys 2 and 3 must hold a non-null Boolean and a non-null Long, since the casts
                // unbox them. An Integer at key 3 would throw ClassCastException.
                Object t = sender.get(3);
                Object l = sender.get(4);
                if (null != l)
                    l = new ValueStub((Function) l);
                JSONObject json = (JSONObject) sender.get(5);
                Object info = sender.get(6);
                if (null != info)
                    info = new InfoStub((Function) info);
                this.target.send((String) k, (boolean) fr, (long) t,
                        (AdPopupState) l, json, (InfoApi) info);
                break;
            }
            default: {
                break;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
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
    public void send(String k, boolean fg, long jo, AdPopupState l, JSONObject jsonObject, InfoApi callback) {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 1);
        args.put(1, k);
        args.put(2, fg);
        // The long is autoboxed to a Long here, which is what the receiving cast expects.
        args.put(3, jo);
        if (null != l)
            l = new ValueStub(l);
        args.put(4, l);
        args.put(5, jsonObject);
        // A null callback is stored as null and arrives as null.
        if (null != callback)
            callback = new InfoStub(callback);
        args.put(6, callback);
        this.handler.apply(args);
    }

}
