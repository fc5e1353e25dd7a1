/*
 * Turns a SparseArray argument into a ValueSet and, for one action code, unpacks a view, two
 * floats and a flag and forwards them to ViewMover.move. Every call returns null.
 */
package com.lorradex.bridge.adapter;

import android.util.SparseArray;
import android.view.View;

import com.bykv.vk.openvk.api.proto.ValueSet;

import com.lorradex.host.ViewMover;

import com.lorradex.annotation.KeepMetadata;
import com.lorradex.proto.ValueSetBuilder;

import java.util.function.Function;

@KeepMetadata(value = {0, 1, 708, 23})
public class ViewMoveAdapter implements Function {

    public final ViewMover target;

    public ViewMoveAdapter(ViewMover target) {
        this.target = target;
    }

    @Override
    public Object apply(Object sender) {
        return this.invoke((SparseArray) sender);
    }

    public Object invoke(SparseArray<Object> sender) {
        // With no mover nothing is decoded, so a null target makes every call a no-op.
        if (null == this.target)
            return null;
        ValueSet value = ValueSetBuilder.from(sender).build();
        // key -99999987 holds the action code; code 142101 carries a view, two floats and a flag
        int code = value.intValue(-99999987);
        // Any other code is ignored, and the method still returns null.
        if (code == 142101) {
            View v = value.objectValue(0, View.class);
            float x = value.floatValue(1);
            float y = value.floatValue(2);
            boolean m = value.booleanValue(3);
            this.target.move(v, x, y, m);
        }
        return null;
    }
}
