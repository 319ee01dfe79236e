package net.brirodor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a directory tree from disk and finds entries in it.
 */
public final class DirInfoHelper
{
    private DirInfoHelper()
    {
    }

    /**
     * Reads a directory on disk with the names, sizes in bytes and line counts of its files, and
     * its subdirectories in turn.
     *
     * @param directory the directory to read
     * @return the directory information, named like the directory
     * @throws IOException if the directory or a file can't be read
     */
    public static DirInfoDirectory read(File directory) throws IOException
    {
        File[] files = ArgumentTool.nonNullArgument(directory, "directory").listFiles();
        if (files == null)
        {
            throw new IOException("not a readable directory: " + directory);
        }
        Arrays.sort(files);
        DirInfoDirectory result = new DirInfoDirectory(directory.getName());
        for (File file : files)
        {
            result.addEntry(file.isDirectory() ? read(file) : new DirInfoFile(file.getName(), file.length(), countLines(file)));
        }
        return result;
    }

    /** Counts the lines as {@link java.io.BufferedReader#readLine()} reads them. */
    private static long countLines(File file) throws IOException
    {
        long lines = 0;
        int previous = '\n';
        try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            for (int c = in.read(); c >= 0; previous = c, c = in.read())
            {
                // "\r\n" ends a line at its "\n", a lone "\r" at the character after it.
                if (c == '\n' || previous == '\r')
                {
                    lines++;
                }
            }
        }
        return (previous == '\n') ? lines : lines + 1;
    }

    /**
     * @return the chain of names below and including the entry as a path, e.g. {@code util/A.java}
     */
    public static String format(DirInfo chain)
    {
        StringBuilder path = new StringBuilder(chain.getName());
        for (DirInfo cur = next(chain); cur != null; cur = next(cur))
        {
            path.append('/').append(cur.getName());
        }
        return path.toString();
    }

    /**
     * Follows the pattern's chain of names down from the root's entries.
     *
     * @return the entry matching the pattern's last name, or null when the chain isn't there
     */
    public static DirInfo find(DirInfoDirectory root, DirInfo pattern)
    {
        DirInfo found = root;
        for (DirInfo cur = pattern; cur != null && found != null; cur = next(cur))
        {
            DirInfo match = null;
            if (!found.isFile())
            {
                for (DirInfo entry : ((DirInfoDirectory) found).entries)
                {
                    match = entry.getName().equals(cur.getName()) ? entry : match;
                }
            }
            found = match;
        }
        return found;
    }

    /** The first entry of a directory in a chain, null for a file or an empty directory. */
    private static DirInfo next(DirInfo info)
    {
        return (info.isFile() || ((DirInfoDirectory) info).entries.isEmpty()) ? null : ((DirInfoDirectory) info).entries.get(0);
    }
}
