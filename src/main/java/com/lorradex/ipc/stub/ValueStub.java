/*
 * Exposes AdPopupState getters across a Function boundary, and is the wrapper the other stubs use
 * for listeners. A stub built on a Function sends, for each getter, a SparseArray holding only
 * that getter's code, 1 to 5, and casts the reply. A stub built on a real AdPopupState answers
 * those codes in apply from its target. Both ends must map codes to getters the same way.
 */
package com.lorradex.ipc.stub;

import android.util.SparseArray;

import com.lorradex.annotation.KeepMetadata;
import com.lorradex.it.ATSKeep;

import java.util.List;
import java.util.function.Function;

/**
 * Bridges {@link AdPopupState} over a function that takes a SparseArray whose key 0 is the method code.
 */
@KeepMetadata(value = {0, 1, 801, 72})
@ATSKeep
public class ValueStub implements
        AdPopupState,
        Function {

    // Present only in target mode, since the Function constructor leaves it null, so apply needs
    // the AdPopupState constructor.
    public volatile AdPopupState target;
    public volatile Function handler;

    public ValueStub(AdPopupState target) {
        this.target = target;
    }

    public ValueStub(Function proxy) {
        this.handler = proxy;
    }

    @Override
    public Object apply(Object o) {
        SparseArray sender = (SparseArray) o;
        // A missing code fails on unboxing, and unknown codes return null.
        int type = (Integer) sender.get(0);
        switch (type) {
            case 1: {
                return this.target.getPriority();
            }
            case 2: {
                return this.target.getName();
            }
            case 3: {
                return this.target.getCount();
            }
            case 4: {
                return this.target.getTitle();
            }
            case 5: {
                return this.target.getItems();
            }
            default: {
                break;
            }
        }
        return null;
    }

    // Comparison and hashing defer to the handler, then the target, then identity, which keeps
    // equals and hashCode consistent with the wrapped object.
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
    public int getPriority() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 1);
        Object r = this.handler.apply(args);
        // A null reply becomes 0, here and in getCount, instead of failing on unboxing.
        if (null != r) {
            return (int) r;
        }
        return 0;
    }

    @Override
    public String getName() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 2);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public int getCount() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 3);
        Object r = this.handler.apply(args);
        if (null != r) {
            return (int) r;
        }
        return 0;
    }

    @Override
    public String getTitle() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 4);
        Object r = this.handler.apply(args);
        // String replies are cast directly, so null passes through as null.
        return (String) r;
    }

    @Override
    public List getItems() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 5);
        Object r = this.handler.apply(args);
        // The list reply is cast to a raw List without wrapping its elements.
        return (List) r;
    }

}
