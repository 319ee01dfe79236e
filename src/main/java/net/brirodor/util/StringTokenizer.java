package net.brirodor.util;

import java.util.NoSuchElementException;

/**
 * Splits a text at delimiter characters. Unlike {@link java.util.StringTokenizer} it returns the
 * empty tokens between two delimiters and after a trailing delimiter.
 */
public final class StringTokenizer
{
    private final String text;
    private final String delimiters;
    /** Start of the next token, or -1 when none is left. */
    private int position;

    public StringTokenizer(String text, String delimiters)
    {
        this.text = ArgumentTool.nonNullArgument(text, "text");
        this.delimiters = ArgumentTool.nonNullArgument(delimiters, "delimiters");
        this.position = text.isEmpty() ? -1 : 0;
    }

    public boolean hasMoreTokens()
    {
        return this.position >= 0;
    }

    public String nextToken()
    {
        if (this.position < 0)
        {
            throw new NoSuchElementException();
        }
        int end = this.position;
        while (end < this.text.length() && this.delimiters.indexOf(this.text.charAt(end)) < 0)
        {
            end++;
        }
        String token = this.text.substring(this.position, end);
        this.position = (end < this.text.length()) ? end + 1 : -1;
        return token;
    }
}
