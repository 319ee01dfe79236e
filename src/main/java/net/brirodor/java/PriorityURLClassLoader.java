package net.brirodor.java;

import java.net.URL;
import java.net.URLClassLoader;

// ###########################################################################
// CLASS
// ###########################################################################
/**
 * A URL class loader that tries its own URLs before delegating to the parent.
 *
 */
public class PriorityURLClassLoader extends URLClassLoader
{
    // =======================================================================
    // CONSTRUCTION
    // =======================================================================

    /**
     * Constructs a new instance without a parent class loader.
     */
    public PriorityURLClassLoader(URL[] urls) throws SecurityException 
    {
        // Passes null as the parent to URLClassLoader.
        this( urls, null );
    }
    
    
    /**
     * Creates a new ClassLoader for the specified URLs using the specified
     * <code>parent</code> class loader for the delegation model.
     * If <code>parent</code> is <code>null</code>, the new class loader's 
     * parent will be one indirectly specified by the default JVM class loader
     * (e.g. usually the JVM's <em>system</em> class loader).
     * @param urls
     * @param parent
     * @throws SecurityException
     */
    public PriorityURLClassLoader(URL[] urls, ClassLoader parent) throws SecurityException
    {
        super(urls,parent);
    }


    /** 
     * Finds and loads the class with the specified <code>className<code>.
     * Attempts to load the classes locally first before delegating calls to
     * parent classloaders.
     * @param className The name of the class
     * @param resolveIt <code>true</code> if classes must be resolved
     * @return The resulting <code>Class</code> object
     * @exception ClassNotFoundException If the class could not be found
     */ 
    protected Class loadClass(String className, boolean resolveIt) throws ClassNotFoundException
    {
        // A class this loader has already defined is returned as is; defining the same name twice
        // in one loader fails with a LinkageError.
        Class returnClass = this.findLoadedClass(className);
        
        if ( returnClass == null )
        try 
        {
            // Child-first: the loader's own URLs are searched before any parent. Every Throwable
            // from findClass is swallowed, so any failure here falls back to the parent.
            returnClass = findClass(className);
        } 
        catch (Throwable ignoreError)
        {
        }
        
        // Resolution happens here only for locally found classes. The parent path passes resolveIt
        // on to the standard lookup, which calls findClass again if the parent fails.
        if ( returnClass != null )             
        {
            if (resolveIt) 
                resolveClass(returnClass);
        }
        else
        {
            // Delegate request to parent
            returnClass = super.loadClass( className, resolveIt );
        }
        
        return returnClass;
    }


}
