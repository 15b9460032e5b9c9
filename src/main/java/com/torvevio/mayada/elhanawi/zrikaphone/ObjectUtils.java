package com.torvevio.mayada.elhanawi.zrikaphone;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
