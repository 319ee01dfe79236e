package net.brirodor.util;

/**
 * An object whose state can be overwritten by the state of another object of its type.
 *
 * @param <T> the type to assign from
 */
public interface Assignable<T>
{
    void assign(T source);
}
