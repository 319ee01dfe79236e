package net.brirodor.java;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

// ###########################################################################
// CLASS
// ###########################################################################
/**
 * Contains functionality to sort the imports in a source file 
 * (Sort All Imports).
 */
public final class ImportSorter
{
    // =======================================================================
    // STATIC METHODS
    // =======================================================================

    /**
     * Sorts the Java imports in the given source file (Sort All Imports).
     * The system line terminator is used.
     * @param source  The source to sort
     * @param target  The stream to write to.
     * @throws IOException On read or write exception.
     * @see #sortImports(Reader, Writer, String)
     */
    public static void sortImports(Reader source, Writer target) throws IOException
    {
        // Uses the platform's line.separator system property.
        sortImports(source, target, System.getProperty("line.separator")); 
    }


    /**
     * Sorts the Java imports in the given source file (Sort All Imports).
     * @param source  The source to sort
     * @param target  The stream to write to.
     * @param stLineSeparator The line separator to use in the sorted result 
     *                       (e.g. "\n").
     * @see #sortImports(Reader, Writer)
     */
    public static void sortImports( Reader source,  
                                    Writer target, 
                                    String stLineSeparator ) throws IOException
    {
        // The streams are wrapped but never closed here, only flushed at the end, so the caller
        // keeps ownership.
        BufferedReader reader = new BufferedReader(source);
        BufferedWriter writer = new BufferedWriter(target);
    
        ArrayList vecImports = new ArrayList();
        
        // Read until first import is given
        String stLine = reader.readLine();
        String stCurrentPackage;
        String stCurrentGroup;
        // Phase 1 copies lines through until the first import line. The package name comes from
        // the first line before it that parses as a package statement. The loop's update reads one
        // more line before the size check ends the loop, so stLine then holds the line after the
        // first import.
        for ( stCurrentPackage = null; 
              (stLine != null) && (vecImports.size() == 0); 
              stLine = reader.readLine() )
        {
            // Obtain name of current package
            if ( stCurrentPackage == null )
                stCurrentPackage = ImportComparator.getTargetPackageName(stLine);
                
            // Is import statement?            
            if ( ImportComparator.isImportStatement(stLine) )
                vecImports.add( stLine );
            else
            {
                // not an import statement -> forward it to the intermediate
                // stream.
                writer.write( stLine );
                writer.write( stLineSeparator );
            }
        }    
    
        // If there is no import line, the input is copied through unchanged, except that every
        // line ending becomes stLineSeparator.
        if ( vecImports.size() > 0 )
        {
            // Add remaining imports
            while ( stLine != null )
            {
                // Phase 2 gathers imports and drops blank or whitespace-only lines. The first
                // other line ends the import block and is later written trimmed.
                if ( ImportComparator.isImportStatement(stLine) )
                    vecImports.add( stLine );
                else
                    if ( stLine.length() > 0 )
                    {
                        stLine = stLine.trim();
                        if ( stLine.length() > 0 )
                            break;
                    }
                    
                stLine = reader.readLine();
            }
    
            // The root prefix is the first two package segments plus a trailing dot:
            // "net.brirodor.java" gives "net.brirodor.". A package with fewer than three
            // segments, or no package, keeps "<default>", which no import name starts with.
            stCurrentGroup = "<default>";            
            if ( stCurrentPackage != null )
            {
                int index1 = stCurrentPackage.indexOf('.');
                if ( index1 > 0 )
                {
                    int index2 = stCurrentPackage.indexOf('.', index1+1);
                    if ( index2 > index1 )
                        stCurrentGroup = stCurrentPackage.substring( 0, index2+1 );
                }        
            }
                
                
            // Sort imports
            String[] stLineArray = new String[ vecImports.size() ];
            vecImports.toArray(stLineArray);
            Arrays.sort(stLineArray, new ImportComparator(stCurrentGroup) );
            
            String stPrevLine = null;
            for ( int i=0; i<stLineArray.length; i++ )
            {
                String stImport = stLineArray[i];    
                // A blank line separates imports whose first segment differs; "java.util" and
                // "java.io" stay together.
                if ( 
                    (i > 0) && 
                    (!ImportComparator.areSameGroup(stPrevLine, stImport))
                   )
                {
                    writer.write( stLineSeparator );
                }
                
                writer.write( stImport );
                writer.write( stLineSeparator );
                stPrevLine = stImport;
            }
            // Two more line separators leave two blank lines between the imports and the rest of
            // the file.
            writer.write( stLineSeparator );
            writer.write( stLineSeparator );
        }
        
        // forward all remaining lines
        while ( stLine != null )
        {
            writer.write( stLine );
            writer.write( stLineSeparator );
    
            stLine = reader.readLine();
        }
    
        // Flushes but does not close the target.
        writer.flush();
    }
    
    
    // =======================================================================
    // CONSTRUCTION
    // =======================================================================
    
    /**
     * Not instantiable: this class only provides static methods.
     */
    private ImportSorter()
    {
        // NOOP
    }


}
