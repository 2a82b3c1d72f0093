package android.support.v4.util;

import java.util.HashSet;

/**
 * Stand-in for the support library's ArraySet: a plain set (the original trades speed for memory).
 */
public class ArraySet<E> extends HashSet<E> {
}
