/*
 * Three line-end kinds, each holding its delimiter text, with a lookup of the one that matches
 * this JVM's line separator.
 */
package net.brirodor.util;

/**
 * Line ends.
 */
public enum EOL
{
    LF("\n"),
    CRLF("\r\n"),
    CR("\r");

    private final String delimiter;

    EOL(String delimiter)
    {
        this.delimiter = delimiter;
    }

    public String getDelimiter()
    {
        return this.delimiter;
    }

    /**
     * @return the line end of this system
     */
    public static EOL getSystemEOL()
    {
        String separator = System.lineSeparator();
        for (EOL eol : values())
        {
            if (eol.delimiter.equals(separator))
            {
                return eol;
            }
        }
        // A separator equal to none of the three falls back to LF.
        return LF;
    }
}
