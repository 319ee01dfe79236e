package net.brirodor.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * An {@link ArrayList} that can be handed out as a {@link ReadOnlyList}.
 *
 * @param <E> the element type
 */
public class ShieldableArrayList<E> extends ArrayList<E> implements ReadOnlyList<E>
{
    private static final long serialVersionUID = 1L;

    public ShieldableArrayList()
    {
    }

    public ShieldableArrayList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Sorts the list.
     *
     * @param comparator the order, {@code null} for the elements' natural order
     */
    public void legacySort(Comparator<? super E> comparator)
    {
        sort(comparator);
    }
}
