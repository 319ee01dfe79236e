package net.brirodor.util;

/**
 * A named entry of a directory tree: a {@link DirInfoFile} or a {@link DirInfoDirectory}.
 */
public abstract class DirInfo implements NamedItem
{
    private final String name;

    protected DirInfo(String name)
    {
        this.name = ArgumentTool.nonEmptyString(name, "name");
    }

    @Override
    public final String getName()
    {
        return this.name;
    }

    public abstract boolean isFile();
}
