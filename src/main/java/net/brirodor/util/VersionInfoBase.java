package net.brirodor.util;

/**
 * Base of the {@code VersionInfo} program of each package: prints the package of the subclass,
 * its version, status and author.
 */
public abstract class VersionInfoBase
{
    private final String author;
    private final String version;
    private final String status;

    protected VersionInfoBase(String author, String version, String status)
    {
        this.author = ArgumentTool.nonNullArgument(author, "author");
        this.version = ArgumentTool.nonNullArgument(version, "version");
        this.status = ArgumentTool.nonNullArgument(status, "status");
    }

    /**
     * Prints the version information on standard output. The arguments are not used.
     */
    public void doMain(String[] args)
    {
        System.out.println("Package: " + getClass().getPackage().getName());
        System.out.println("Version: " + this.version);
        System.out.println("Status:  " + this.status);
        System.out.println("Author:  " + this.author);
    }
}
