package net.brirodor.util;

/**
 * An object that can make an independent copy of itself.
 *
 * @param <T> the type of the copy
 */
public interface Duplicatable<T>
{
    T duplicate();
}
