package net.brirodor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@link Duplicatable} objects.
 */
public final class DuplicateTool
{
    private DuplicateTool()
    {
    }

    /**
     * Checks that a duplicate is another object of the same class as its original.
     *
     * @return the duplicate
     */
    public static <T> T checkDuplicated(T original, T duplicate)
    {
        ArgumentTool.nonNullArgument(original, "original");
        ArgumentTool.nonNullArgument(duplicate, "duplicate");
        if (original == duplicate || original.getClass() != duplicate.getClass())
        {
            throw new IllegalStateException("bad duplicate of " + original.getClass().getName()
                    + ": " + duplicate.getClass().getName());
        }
        return duplicate;
    }

    /**
     * @return a new list holding the duplicate of each element
     */
    public static <T extends Duplicatable<T>> ArrayList<T> duplicateList(List<T> list)
    {
        ArrayList<T> copy = new ArrayList<>(list.size());
        for (T element : list)
        {
            copy.add(element.duplicate());
        }
        return copy;
    }
}
