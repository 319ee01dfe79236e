/*
 * Static three-way comparisons that return a negative, zero or positive int.
 */
package net.brirodor.util;

/**
 * Comparison helpers; null sorts first.
 */
public final class CompareTool
{
    private CompareTool()
    {
    }

    public static int compare(int a, int b)
    {
        return Integer.compare(a, b);
    }

    public static int compare(long a, long b)
    {
        return Long.compare(a, b);
    }

    public static int compare(String a, String b)
    {
        if (a == null || b == null)
        {
            // Non-null counts as 1: (null, "a") gives 0 - 1 = -1, and two nulls give 0.
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return a.compareTo(b);
    }
}
