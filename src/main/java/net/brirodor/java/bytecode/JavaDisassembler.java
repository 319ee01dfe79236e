/*
 * Produces Jasmin-style assembler text for a BCEL JavaClass. The instance only holds formatting
 * options. Each getJasmin call builds a new BCELJasminVisitor over a fresh StringWriter, copies
 * every option onto it, and walks the class through a BCELStructureVisitor that wraps it. The
 * writer's contents are the result.
 */
package net.brirodor.java.bytecode;

import java.io.StringWriter;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.EOL;

import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.JavaClass;

public class JavaDisassembler
{
   private EOL            eol;
   private String         indent;
   private boolean        printHeader;
   private boolean        verbose;
   private boolean        debug;
   /**
    * Labels are on by default; every other flag starts false.
    */
   private boolean        useLabels = true;
   private boolean        printOffsets;
   private boolean        relativeBranchTargetOffsets;

   public JavaDisassembler()
   {
      this(EOL.getSystemEOL(), "  ");
   }

   public JavaDisassembler(EOL pEOL, String pIndent)
   {
      this.eol = ArgumentTool.nonNullArgument(pEOL, "pEOL");
      // The same ArgumentTool checks guard the setters, so every value of these fields has passed
      // them.
      this.indent = ArgumentTool.nonEmptyString(pIndent, "pIndent");
   }

   public final EOL getEOL()
   {
      return this.eol;
   }

   public final void setEOL(EOL pEOL)
   {
      this.eol = ArgumentTool.nonNullArgument(pEOL, "pEOL");
   }

   public final String getIndent()
   {
      return this.indent;
   }
   public final void setIndent(String pIndent)
   {
      this.indent = ArgumentTool.nonEmptyString(pIndent, "pIndent");
   }

   public final boolean isPrintHeader()
   {
      return this.printHeader;
   }
   public final void setPrintHeader(boolean pPrintHeader)
   {
      this.printHeader = pPrintHeader;
   }

   public final boolean isVerbose()
   {
      return this.verbose;
   }
   public final void setVerbose(boolean pVerbose)
   {
      this.verbose = pVerbose;
   }

   public final boolean isDebug()
   {
      return this.debug;
   }
   public final void setDebug(boolean pDebug)
   {
      this.debug = pDebug;
   }

   public final boolean isUseLabels()
   {
      return this.useLabels;
   }
   public final void setUseLabels(boolean pUseLabels)
   {
      this.useLabels = pUseLabels;
   }

   public final boolean isPrintOffsets()
   {
      return this.printOffsets;
   }
   public final void setPrintOffsets(boolean pPrintOffsets)
   {
      this.printOffsets = pPrintOffsets;
   }

   public final boolean isRelativeBranchTargetOffsets()
   {
      return this.relativeBranchTargetOffsets;
   }
   public final void setRelativeBranchTargetOffsets(boolean pRelativeBranchTargetOffsets)
   {
      this.relativeBranchTargetOffsets = pRelativeBranchTargetOffsets;
   }

   public final String getJasmin(final JavaClass pJavaClass)
      throws ClassFormatException
   {
      StringWriter output = new StringWriter();
      // A fresh writer and visitor for each call mean no output carries over between calls.
      BCELJasminVisitor jasminVisitor = new BCELJasminVisitor(output);
      // Options are copied when getJasmin runs, so setter changes affect only later calls.
      jasminVisitor.setEOL(this.eol.getDelimiter());
      jasminVisitor.setIndent(this.indent);
      jasminVisitor.setPrintHeader(this.printHeader);
      jasminVisitor.setVerbose(this.verbose);
      jasminVisitor.setDebug(this.debug);
      jasminVisitor.setUseLabels(this.useLabels);
      jasminVisitor.setPrintOffsets(this.printOffsets);
      jasminVisitor.setRelativeBranchTargetOffsets(this.relativeBranchTargetOffsets);
      pJavaClass.accept(BCELStructureVisitor.newInstance(jasminVisitor, false));
      return output.toString();
   }

}
