/*
 * Gives a Function that casts each argument to a SparseArray and hands it to invoke. The invoke
 * shown always returns null without reading the array.
 */
package com.lorradex.bridge.adapter;

import android.util.SparseArray;

import com.lorradex.host.EventHost;

import com.lorradex.annotation.KeepMetadata;

import java.util.function.Function;

@KeepMetadata(value = {0, 1, 708, 57})
public class EventAdapter implements Function {

    public EventHost target;

    public EventAdapter(EventHost target) {

    }

    @Override
    public Object apply(Object sender) {
        return this.invoke((SparseArray) sender);
    }

    public Object invoke(SparseArray<Object> sender) {
        return null;
    }
}
