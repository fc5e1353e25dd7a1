package com.lorradex.host;

/** Host side that ActionAdapter forwards to. */
public interface ActionHost {
}
