package net.brirodor.util;

/**
 * Helpers for Java names.
 */
public final class JavaTool
{
    private JavaTool()
    {
    }

    /**
     * @return the package of a fully qualified class name, {@code ""} for the default package
     */
    public static String getPackageName(String className)
    {
        int dot = className.lastIndexOf('.');
        return (dot < 0) ? "" : className.substring(0, dot);
    }
}
