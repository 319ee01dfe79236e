/*
 * Exposes the BCELContext that tracks a bytecode traversal's current position.
 */
package net.brirodor.java.bytecode;

public interface BCELContextProvider
{
	public BCELContext getContext();
}
