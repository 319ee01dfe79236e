package net.brirodor.util;

/**
 * A file of a directory tree, with its size in bytes and its number of lines.
 */
public class DirInfoFile extends DirInfo
{
    private long size;
    private long lines;

    public DirInfoFile(String name)
    {
        super(name);
    }

    DirInfoFile(String name, long size, long lines)
    {
        super(name);
        this.size = size;
        this.lines = lines;
    }

    @Override
    public final boolean isFile()
    {
        return true;
    }

    public final long getSize()
    {
        return this.size;
    }

    public final long getLines()
    {
        return this.lines;
    }
}
