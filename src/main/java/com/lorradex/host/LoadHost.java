package com.lorradex.host;

/** Host side that LoadAdapter forwards to. */
public interface LoadHost {
}
