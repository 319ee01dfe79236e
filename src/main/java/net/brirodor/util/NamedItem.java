package net.brirodor.util;

/**
 * An item that has a name.
 */
public interface NamedItem
{
    String getName();
}
