/*
 * Carries InfoApi getters across a Function boundary in either direction. A stub built on a
 * Function turns each getter into a one-entry SparseArray that holds only the method code, then
 * returns the cast reply. A stub built on a real InfoApi answers those arrays in apply by calling
 * the matching getter. Codes 1 to 8 run from getId to getItems and must match on both ends; no
 * arguments travel besides the code.
 */
package com.lorradex.ipc.stub;

import android.util.SparseArray;

import com.lorradex.annotation.KeepMetadata;
import com.lorradex.it.ATSKeep;

import java.util.List;
import java.util.function.Function;

/**
 * Bridges {@link InfoApi} over a function that takes a SparseArray whose key 0 is the method code.
 */
@KeepMetadata(value = {0, 1, 801, 82})
@ATSKeep
public class InfoStub implements
        InfoApi,
        Function {

    // Filled only by the InfoApi constructor, and apply dereferences it, so apply works only in
    // that mode.
    public volatile InfoApi target;
    // Filled only by the Function constructor, and all the getters below go through it.
    public volatile Function handler;

    public InfoStub(InfoApi target) {
        this.target = target;
    }

    public InfoStub(Function proxy) {
        this.handler = proxy;
    }

    @Override
    public Object apply(Object o) {
        SparseArray sender = (SparseArray) o;
        // An absent code fails on unboxing, and codes outside 1 to 8 return null.
        int type = (Integer) sender.get(0);
        switch (type) {
            case 1: {
                return this.target.getId();
            }
            case 2: {
                return this.target.getLabel();
            }
            case 3: {
                return this.target.getSummary();
            }
            case 4: {
                return this.target.getSize();
            }
            case 5: {
                return this.target.getIndex();
            }
            case 6: {
                return this.target.getSource();
            }
            case 7: {
                return this.target.getKind();
            }
            case 8: {
                // The target's list reference is returned as is, with no wrapping of its elements.
                return this.target.getItems();
            }
            default: {
                break;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // A stub tests equality against its handler, or else its target, and hashCode below
        // follows the same order, so the two stay consistent.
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
    public String getId() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 1);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public String getLabel() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 2);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public String getSummary() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 3);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public int getSize() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 4);
        Object r = this.handler.apply(args);
        // Null replies become 0 here and in getIndex, which avoids an unboxing failure; a
        // non-Integer reply still throws ClassCastException.
        if (null != r) {
            return (int) r;
        }
        return 0;
    }

    @Override
    public int getIndex() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 5);
        Object r = this.handler.apply(args);
        if (null != r) {
            return (int) r;
        }
        return 0;
    }

    @Override
    public String getSource() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 6);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public String getKind() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 7);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public List getItems() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 8);
        Object r = this.handler.apply(args);
        // The reply is cast to a raw List, and a null reply gives null.
        return (List) r;
    }

}
