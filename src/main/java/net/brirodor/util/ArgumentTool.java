/*
 * Static argument guards; the overloads without a name report the value as "argument", and the
 * string checks run the null check first, so a null string fails with "must not be null" instead
 * of a NullPointerException.
 */
package net.brirodor.util;

/**
 * Checks of method arguments. Each check returns the checked value, so it can be used in an
 * assignment, and throws {@link IllegalArgumentException} when the value is not acceptable.
 */
public final class ArgumentTool
{
    private ArgumentTool()
    {
    }

    public static <T> T nonNullArgument(T value)
    {
        return nonNullArgument(value, "argument");
    }

    public static <T> T nonNullArgument(T value, String name)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    public static String nonEmptyString(String value, String name)
    {
        // Only a zero length fails; a blank such as " " passes here but not in
        // nonEmptyWhenTrimmed.
        if (nonNullArgument(value, name).length() == 0)
        {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return value;
    }

    public static String nonEmptyWhenTrimmed(String value)
    {
        if (nonNullArgument(value).trim().length() == 0)
        {
            throw new IllegalArgumentException("argument must not be empty when trimmed");
        }
        return value;
    }

    public static int nonNegativeValue(int value)
    {
        // The int widens to long for the check, and the cast back is lossless; -1 fails with
        // "argument must not be negative: -1".
        return (int) nonNegativeValue(value, "argument");
    }

    public static long nonNegativeValue(long value, String name)
    {
        if (value < 0)
        {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
        return value;
    }

    public static void assertTrue(boolean condition, String message)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
