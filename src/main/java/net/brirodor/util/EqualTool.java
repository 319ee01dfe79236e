package net.brirodor.util;

/**
 * Null-safe equality.
 */
public final class EqualTool
{
    private EqualTool()
    {
    }

    /**
     * @return {@code true} when both are null or {@code a.equals(b)}
     */
    public static boolean equals(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
