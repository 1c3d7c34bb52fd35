// Stand-in for the Android Support Library's ArraySet: a plain insertion-ordered Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the library's ArraySet, which iterates in hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
