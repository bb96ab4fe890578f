/*
 * Stand-in for the Android platform's hidden interface com.android.internal.util.Predicate, which
 * older Android releases carry and the ACRA library calls; the SDK 35 host no longer has it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
