package com.lorradex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a bridge class that must be kept, with its four version numbers. */
@Retention(RetentionPolicy.RUNTIME)
public @interface KeepMetadata {
    int[] value();
}
