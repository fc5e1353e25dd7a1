package com.lorradex.it;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an IPC stub that must be kept. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ATSKeep {
}
