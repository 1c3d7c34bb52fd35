/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.valdador.lagurhomaterbaik;

/**
 * Null-safe object helpers.
 */
public class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
