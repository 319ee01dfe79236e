/*
 * Stand-in for the Jasmin assembler library's jas.jasError, written for this project: no package
 * registry serves a Jasmin with the API that JavaAssembler calls. Thrown by the stand-in
 * jasmin.ClassFile.
 */
package jas;

/**
 * An assembly error. {@link #numTag} tells whether it belongs to the current position in the text.
 */
public class jasError extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Whether the error belongs to the position being read (so it is reported with its line).
	 */
	public boolean numTag;

	public jasError(String message, boolean numTag)
	{
		super(message);
		this.numTag = numTag;
	}
}
