/*
 * Lets one side call a ClientApi that sits behind a plain Function. A stub made from a Function
 * encodes each interface call into a new SparseArray and hands it to that function. A stub made
 * from a real ClientApi decodes those arrays in apply and calls its target. Listener and config
 * objects are rewrapped at each crossing, as ValueStub for AdPopupState and ConfigStub for
 * ConfigApi, so each side sees only Functions from the other. Both ends must use the same method
 * codes.
 */
package com.lorradex.ipc.stub;

import android.util.SparseArray;

import com.lorradex.annotation.KeepMetadata;
import com.lorradex.config.ConfigApi;
import com.lorradex.config.ConfigStub;
import com.lorradex.it.ATSKeep;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Bridges {@link ClientApi} over a function that takes a SparseArray whose key 0 is the method code.
 */
@KeepMetadata(value = {0, 1, 801, 67})
@ATSKeep
public class ClientStub implements
        ClientApi,
        Function {

    // Set only by the ClientApi constructor, and apply needs it. The handler stays null in this
    // mode, so interface calls on such a stub would fail.
    public volatile ClientApi target;
    // Set only by the Function constructor, and every interface method sends through it, so those
    // methods need this mode.
    public volatile Function handler;

    public ClientStub(ClientApi target) {
        this.target = target;
    }

    public ClientStub(Function proxy) {
        this.handler = proxy;
    }

    @Override
    public Object apply(Object o) {
        SparseArray sender = (SparseArray) o;
        // Key 0 must hold an Integer, because a missing code fails on unboxing. An unknown code
        // falls to default and yields null.
        int type = (Integer) sender.get(0);
        switch (type) {
            case 1: {
                Object f = sender.get(1);
                Object l = sender.get(2);
                // The incoming listener is a Function from the other side, so it is wrapped as a
                // handler-mode ValueStub before the target sees it as an AdPopupState.
                if (null != l)
                    l = new ValueStub((Function) l);
                // Key 1 must be a non-null Boolean, since the cast unboxes it.
                this.target.setListener((boolean) f, (AdPopupState) l);
                break;
            }
            case 2: {
                return this.target.getKey();
            }
            case 3: {
                return this.target.isEnabled();
            }
            case 4: {
                return this.target.getLevel();
            }
            case 5: {
                return this.target.getAppId();
            }
            case 6: {
                return this.target.isDebug();
            }
            case 7: {
                return this.target.getAppName();
            }
            case 8: {
                Object k = sender.get(1);
                Object v = sender.get(2);
                this.target.track((String) k, (JSONObject) v);
                break;
            }
            case 9: {
                return this.target.getUserId();
            }
            case 10: {
                return this.target.getVersion();
            }
            case 11: {
                this.target.reset();
                break;
            }
            case 15: {
                ConfigApi c = this.target.getConfig();
                // A null config stays null; otherwise it is wrapped in a ConfigStub so the caller
                // gets back something it can apply.
                if (null != c) {
                    c = new ConfigStub(c);
                }
                return c;
            }
            case 16: {
                Object f = sender.get(1);
                Object l = sender.get(2);
                if (null != l)
                    l = new ValueStub((Function) l);
                JSONObject ext = (JSONObject) sender.get(3);
                this.target.setListenerWithExtra((boolean) f,
                        (AdPopupState) l, ext);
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
        // Equality and hashing follow the wrapped object, checking the handler first and then the
        // target, so a stub matches the function or API it wraps. With neither set it falls back
        // to identity.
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
    public ConfigApi getConfig() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 15);
        Object r = this.handler.apply(args);
        ConfigApi c = null;
        if (null != r) {
            // The reply is treated as a Function and wrapped, mirroring case 15 of apply.
            c = new ConfigStub((Function) r);
        }
        return c;
    }

    @Override
    public int getLevel() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 4);
        Object r = this.handler.apply(args);
        // A null reply maps to 0 instead of failing on unboxing; isDebug and isEnabled likewise
        // map null to false.
        if (null != r) {
            return (int) r;
        }
        return 0;
    }

    @Override
    public String getKey() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 2);
        Object r = this.handler.apply(args);
        // The reply is cast directly, so a null reply yields null and a non-String reply throws
        // ClassCastException.
        return (String) r;
    }

    @Override
    public String getAppId() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 5);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public boolean isDebug() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 6);
        Object r = this.handler.apply(args);
        if (null != r) {
            return (boolean) r;
        }
        return false;
    }

    @Override
    public String getAppName() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 7);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public String getUserId() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 9);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public String getVersion() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 10);
        Object r = this.handler.apply(args);
        return (String) r;
    }

    @Override
    public boolean isEnabled() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 3);
        Object r = this.handler.apply(args);
        if (null != r) {
            return (boolean) r;
        }
        return false;
    }

    @Override
    public void reset() {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 11);
        this.handler.apply(args);
    }

    @Override
    public void track(String key, JSONObject extra) {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 8);
        args.put(1, key);
        args.put(2, extra);
        this.handler.apply(args);
    }

    @Override
    public void setListener(boolean s, AdPopupState l) {
        SparseArray<Object> args = new SparseArray<>();
        args.put(0, 1);
        args.put(1, s);
        // The listener's static type selects the AdPopupState constructor, which puts the wrapper
        // in target mode. The receiving side can then call it back through ValueStub codes 1 to 5.
        if (null != l)
            l = new ValueStub(l);
        args.put(2, l);
        this.handler.apply(args);
    }

    @Override
    public void setListenerWithExtra(boolean s, AdPopupState l, JSONObject config) {
        SparseArray<Object> args = new SparseArray<>();
        // Code 16 adds the config JSON at key 3, while keys 1 and 2 keep the same layout as code
        // 1.
        args.put(0, 16);
        args.put(1, s);
        if (null != l)
            l = new ValueStub(l);
        args.put(2, l);
        args.put(3, config);
        this.handler.apply(args);
    }

}
