package net.brirodor.util;

/**
 * Exception helpers.
 */
public final class ExceptionTool
{
    private ExceptionTool()
    {
    }

    /**
     * @return the message of the throwable, or its class name when it has none
     */
    public static String getMessageOf(Throwable throwable)
    {
        String message = throwable.getMessage();
        return (message == null) ? throwable.getClass().getName() : message;
    }
}
