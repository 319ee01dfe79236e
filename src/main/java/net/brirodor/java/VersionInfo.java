/*
 * Publishes one shared VersionInfo object, built from three fixed strings, and a console entry
 * point that passes its arguments to that object's inherited doMain.
 */
package net.brirodor.java;

import net.brirodor.util.VersionInfoBase;

// ###########################################################################
// CLASS
// ###########################################################################
/**
 * Version information for this package.
 *
 */
public final class VersionInfo extends VersionInfoBase
{
    // =======================================================================
    // MAIN
    // =======================================================================
    /**
     * Main console entry point for application.
     * @param args  The command line parameters.
     */
    public static void main(String[] args)
    {
        // INSTANCE is set by the static initializer, which runs before main, so it is never null
        // here.
        INSTANCE.doMain(args);
    }


    // =======================================================================
    // CONSTANTS
    // =======================================================================
    public static final VersionInfo INSTANCE = new VersionInfo();
    
    
    // =======================================================================
    // CONSTRUCTION
    // =======================================================================
    private VersionInfo()
    {
        // The constructor is private, so INSTANCE stays the only object of this class.
        super( "Example Author (private), Exampleland", 
               "0.19.784", 
               "alpha" );
    }
}
