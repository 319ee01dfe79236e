package net.brirodor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory of a directory tree, holding its entries in the order they were added.
 */
public class DirInfoDirectory extends DirInfo
{
    /** Read by {@link DirInfoHelper}. */
    final List<DirInfo> entries = new ArrayList<>();

    public DirInfoDirectory(String name)
    {
        super(name);
    }

    @Override
    public final boolean isFile()
    {
        return false;
    }

    public final void addEntry(DirInfo entry)
    {
        this.entries.add(ArgumentTool.nonNullArgument(entry, "entry"));
    }
}
