/*
 * Delivers ListenerApi.dispatch calls across a Function boundary. The sending stub packs code 1,
 * the string, the flag and the two object arguments into a SparseArray, rewrapping the InfoApi and
 * AdPopupState as stubs. The receiving stub unpacks them in apply, wraps the incoming Functions
 * back into InfoStub and ValueStub, and calls its target.
 */
package com.lorradex.ipc.stub;

import android.util.SparseArray;

import com.lorradex.annotation.KeepMetadata;
import com.lorradex.it.ATSKeep;

import java.util.function.Function;

/**
 * Bridges {@link ListenerApi} over a function that takes a SparseArray whose key 0 is the method code.
 */
@KeepMetadata(value = {0, 1, 801, 57})
@ATSKeep
public class ListenerStub implements
        ListenerApi,
        Function {

    public volatile ListenerApi target;
    public volatile Function handler;

    public ListenerStub(ListenerApi target) {
        this.target = target;
    }

    public ListenerStub(Function proxy) {
        this.handler = proxy;
    }

    @Override
    public Object apply(Object o) {
        SparseArray sender = (SparseArray) o;
        // Only code 1 is handled; other codes do nothing, and every call returns null.
        int type = (Integer) sender.get(0);
        switch (type) {
            case 1: {
                Object k = sender.get(1);
                // Key 2 must be a non-null Boolean because the cast unboxes it.
                Object s = sender.get(2);
                Object i = sender.get(3);
                // Each object argument arrives as the peer's Function, so it is wrapped in handler
                // mode, and a null stays null.
                if (null != i)
                    i = new InfoStub((Function) i);
                Object l = sender.get(4);
                if (null != l)
                    l = new ValueStub((Function) l);
                this.target.dispatch((String) k, (boolean) s, (InfoApi) i, (AdPopupState) l);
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
    public void dispatch(String s, boolean fg, InfoApi i, AdPopupState l) {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 1);
        args.put(1, s);
        args.put(2, fg);
        // Wrapping through the InfoApi and AdPopupState constructors puts these stubs in target
        // mode, so calls from the other side reach the real objects.
        if (null != i)
            i = new InfoStub(i);
        args.put(3, i);
        if (null != l)
            l = new ValueStub(l);
        args.put(4, l);
        this.handler.apply(args);
    }

}
