package net.brirodor.util;

import java.util.logging.Level;

/**
 * A small logger named after a class that hands on to {@code java.util.logging}. Debug lines go
 * to {@link Level#FINE} and info lines to {@link Level#CONFIG}, so that with the default logging
 * configuration only warnings are written.
 */
public final class Logger
{
    private final java.util.logging.Logger logger;

    private Logger(Class<?> type)
    {
        this.logger = java.util.logging.Logger.getLogger(type.getName());
    }

    public static Logger getLogger(Class<?> type)
    {
        return new Logger(ArgumentTool.nonNullArgument(type, "type"));
    }

    public boolean isDebugEnabled()
    {
        return this.logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled()
    {
        return this.logger.isLoggable(Level.CONFIG);
    }

    public void debug(String message)
    {
        this.logger.fine(message);
    }

    public void info(String message)
    {
        this.logger.config(message);
    }

    public void warn(String message)
    {
        this.logger.warning(message);
    }
}
