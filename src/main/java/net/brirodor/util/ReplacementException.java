package net.brirodor.util;

/**
 * Signals a variable that {@link ReplacementMapper} can't replace.
 */
public class ReplacementException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ReplacementException(String message)
    {
        super(message);
    }
}
