package com.lorradex.host;

/** Host side that EventAdapter forwards to. */
public interface EventHost {
}
