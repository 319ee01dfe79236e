/*
 * Holds the package's single version-information instance and passes command-line arguments to its
 * base class's doMain.
 */
package net.brirodor.java.bytecode;

import net.brirodor.util.VersionInfoBase;

/**
 * Displays version information.
 */
public final class VersionInfo 
   extends VersionInfoBase
{
   public static final VersionInfo INSTANCE  = new VersionInfo();

   /**
    * Default constructor.
    */
   private VersionInfo()
   {  
      super("Sample Author (private), Example Country", 
            "0.19.784", 
            "alpha");
   }
   
   public static void main(final String[] pArgs)
   {
      INSTANCE.doMain(pArgs);
   }
   
}
