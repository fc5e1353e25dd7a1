package com.lorradex.config;

import java.util.function.Function;

/**
 * Bridges {@link ConfigApi} over a function that takes a SparseArray whose key 0 is the method code.
 * ConfigApi has no methods, so every code returns null.
 */
public class ConfigStub implements
        ConfigApi,
        Function {

    // Each constructor sets one of these two fields, and the other stays null.
    public volatile ConfigApi target;
    public volatile Function handler;

    public ConfigStub(ConfigApi target) {
        this.target = target;
    }

    public ConfigStub(Function proxy) {
        this.handler = proxy;
    }

    @Override
    public Object apply(Object o) {
        return null;
    }
}
