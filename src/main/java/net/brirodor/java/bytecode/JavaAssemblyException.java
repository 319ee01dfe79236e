package net.brirodor.java.bytecode;

/**
 * Signals some issue encountered during assembly of Java byte code.
 */
public class JavaAssemblyException extends Exception
{
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 6627717513807514526L;

	/**
	 * The line number where the error occurred. (-1 if unknown)
	 */
	private final int mnLineNumber;

	/**
	 * The column number where the error occurred. (-1 if unknown)
	 */
	private final int mnColumnNumber;


	/**
	 * Constructor.
	 */
	public JavaAssemblyException()
	{
		// -1 marks an unknown position in every constructor that receives none.
		this.mnLineNumber = -1;
		this.mnColumnNumber = -1;
	}

	/**
	 * Constructor.
	 *
	 * @param sMessage message
	 */
	public JavaAssemblyException(String sMessage)
	{
		super(sMessage);
		this.mnLineNumber = -1;
		this.mnColumnNumber = -1;
	}

	/**
	 * Constructor.
	 *
	 * @param oCause underlying cause
	 */
	public JavaAssemblyException(Throwable oCause)
	{
		super(oCause);
		this.mnLineNumber = -1;
		this.mnColumnNumber = -1;
	}

	/**
	 * Constructor.
	 *
	 * @param sMessage message
	 * @param oCause underlying cause
	 */
	public JavaAssemblyException(String sMessage, Throwable oCause)
	{
		super(sMessage, oCause);
		this.mnLineNumber = -1;
		this.mnColumnNumber = -1;
	}

	/**
	 * Constructor.
	 *
	 * @param nLineNumber line number where error occurred
	 * @param nColumnNumber column number of error location
	 * @param sMessage message text
	 * @param oCause underlying cause
	 */
	public JavaAssemblyException(int nLineNumber, int nColumnNumber, String sMessage, Throwable oCause)
	{
		super(sMessage, oCause);

		// Values are stored unchecked; JavaAssembler passes only positive ones.
		this.mnLineNumber = nLineNumber;
		this.mnColumnNumber = nColumnNumber;
	}


	/**
	 * Get the line number.
	 *
	 * @return the line number where the error occurred or -1 if the line number is unknown.
	 */
	public final int getLineNumber()
	{
		return this.mnLineNumber;
	}

	/**
	 * Get the column number.
	 *
	 * @return the column number of the error occurred or -1 if the column number is unknown.
	 */
	public final int getColumnNumber()
	{
		return this.mnColumnNumber;
	}
}
