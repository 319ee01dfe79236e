package net.brirodor.util;

/**
 * String helpers.
 */
public final class StringTool
{
    private StringTool()
    {
    }

    /**
     * Replaces each occurrence of a literal text (not a regular expression).
     */
    public static String replaceAll(String text, String search, String replacement)
    {
        return text.replace(search, replacement);
    }
}
