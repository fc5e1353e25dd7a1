package com.lorradex.host;

import android.view.View;

/** Host side that ViewMoveAdapter forwards action 142101 to. */
public interface ViewMover {
    void move(View view, float x, float y, boolean flag);
}
