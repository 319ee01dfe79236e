package net.brirodor.util;

/**
 * Read access to a list.
 *
 * @param <E> the element type
 */
public interface ReadOnlyList<E> extends Iterable<E>
{
    int size();

    E get(int index);
}
