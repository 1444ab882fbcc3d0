/*
 * Compares two references for equality, with two nulls counting as equal.
 */
package com.meltano.liichki.jonon;

import java.util.Objects;

public final class ObjectUtils
{

    private ObjectUtils()
    {
    }

    public static boolean equal(Object a, Object b)
    {
        return Objects.equals(a, b);
    }
}
