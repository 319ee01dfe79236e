package net.brirodor.java.bytecode;

/**
 * Signals issues encountered during verification of a byte code.
 */
public class JavaClassVerificationException extends Exception
{
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = -302793844571267674L;

	/**
	 * Constructor.
	 */
	public JavaClassVerificationException()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param sMessage message text
	 */
	public JavaClassVerificationException(String sMessage)
	{
		super(sMessage);
	}

	/**
	 * Constructor.
	 * 
	 * @param oCause underlying cause (e.g. original exception)
	 */
	public JavaClassVerificationException(Throwable oCause)
	{
		// Throwable(Throwable) sets the message to the cause's toString().
		super(oCause);
	}

	/**
	 * Constructor.
	 * 
	 * @param sMessage message text
	 * @param oCause underlying cause (e.g. original exception)
	 */
	public JavaClassVerificationException(String sMessage, Throwable oCause)
	{
		super(sMessage, oCause);
	}
}
