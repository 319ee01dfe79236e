/*
 * Builds hash codes by multiplying by 31 and adding, with null counting as 0.
 */
package net.brirodor.util;

/**
 * Helpers for computing hash codes.
 */
public final class HashTool
{
    private static final int FACTOR = 31;

    private HashTool()
    {
    }

    /**
     * @return the object's hash code, 0 for null
     */
    public static int compute(Object value)
    {
        return (value == null) ? 0 : value.hashCode();
    }

    public static int combine(int first, int second)
    {
        return FACTOR * first + second;
    }

    public static int combine(int[] hashes)
    {
        // Starting at 1 keeps leading zeros counted: {0} gives 31 * 1 + 0 = 31, while an empty
        // array gives 1.
        int result = 1;
        for (int hash : hashes)
        {
            result = combine(result, hash);
        }
        return result;
    }
}
