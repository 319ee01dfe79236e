package net.brirodor.java.bytecode;

import jas.jasError;

import jasmin.ClassFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import net.brirodor.util.ExceptionTool;

/**
 * Assemble given Java byte code.
 */
public class JavaAssembler
{
	/**
	 * Flag indicating whether line info is to be regenerated.
	 */
	private boolean regenerateLineInfo;


	/**
	 * Get the flag indicating whether line info is to be regenerated during assembly.
	 *
	 * @return <tt>true</tt> if line info is regenerated.
	 */
	public final boolean isRegenerateLineInfo()
	{
		return regenerateLineInfo;
	}

	/**
	 * Set the flag indicating whether line info is to be regenerated during assembly.
	 *
	 * @param bRegenerateLineInfo if <tt>true</tt> line info is regenerated.
	 */
	public final void setRegenerateLineInfo(boolean bRegenerateLineInfo)
	{
		this.regenerateLineInfo = bRegenerateLineInfo;
	}

    /**
     * Assemble Java byte code.
     *
     * @param sByteCode byte code
     * @return byte code as an array of bytes
     * @throws IOException errors writing to internal stream
     * @throws JavaAssemblyException errors during assembly
     */
    public byte[] assemble(final String sByteCode) throws JavaAssemblyException, IOException
    {
        final ClassFile oClassFile = new ClassFile();
        // Errors are collected rather than printed, so the first one can be turned into an
        // exception below.
        oClassFile.setPrintErrors(false);

        try
        {
            try (final StringReader oReader = new StringReader(sByteCode))
            {
                oClassFile.readJasmin(oReader, null, regenerateLineInfo);
            }
        }
        catch (final jasError e)
        {
            // Failures are added to the ClassFile's error list instead of being thrown, so one
            // check below handles parse errors and other exceptions alike.
            oClassFile.report_error("JAS Error: " + ExceptionTool.getMessageOf(e), e.numTag, e);
        }
        catch (final Exception e)
        {
            oClassFile.report_error("JAS " + e.getClass().getSimpleName() + ": " + ExceptionTool.getMessageOf(e), e);
        }

        /* check for errors */
        if (oClassFile.errorCount() > 0)
        {
            // Only the first reported error is thrown, with its "Warning - " or "Error - " prefix
            // removed.
            ClassFile.ErrorInfo info = oClassFile.getErrors()[0];
            final String sMessage = info.toString().replace("Warning - ", "").replace("Error - ", "");
            final int nLineNumber = info.getLineNumber();
            final int nColumnNumber = info.getColumnNumber();
            // A position is passed on only when both values are positive; otherwise both are
            // reported as -1.
            if (nLineNumber > 0 && nColumnNumber > 0)
			{
				throw new JavaAssemblyException(nLineNumber, nColumnNumber, sMessage, info.getCause());
			}
			else
			{
				throw new JavaAssemblyException(sMessage, info.getCause());
			}
        }

        /* write class */
        try
        {
            // Writing is reached only when no errors were reported. An IOException propagates
            // unchanged.
            try (final ByteArrayOutputStream oOutputStream = new ByteArrayOutputStream())
            {
                oClassFile.write(oOutputStream);
                return oOutputStream.toByteArray();
            }
        }
        catch (final jasError e)
        {
            throw new JavaAssemblyException("JAS error: " + ExceptionTool.getMessageOf(e), e);
        }
    }
}
