package net.brirodor.java;

import java.util.Comparator;

// ###########################################################################
// CLASS
// ###########################################################################
/**
 *  Compares two Java 'import' statements.
 * 
 *  Ordering:
 *  - Imports are sorted according to their import name
 *  - Imports within the same package are grouped
 *  - Groups are sorted by their group name
 *  - Groups with a package name starting with the root package are placed first
 * 
 */
public final class ImportComparator implements Comparator<String>
{ 
    // =======================================================================
    // CONSTRUCTION
    // =======================================================================

    /**
    * Constructs a new comparator. The specified name is used as 'root' package
    * name: all groups starting with this name are listed first.
    * @param rootPackageName  The name of the package whose imports are listed
    *                         as first. Must not be <code>null</code> or empty.
    * @throws IllegalArgumentException If <code>rootPackageName</code> is 
    *                         empty.
    */
    public ImportComparator(String rootPackageName)
    {
        // trim() runs before the check, so a null name throws NullPointerException and a name of
        // only spaces is rejected as empty. Surrounding spaces are dropped from the stored prefix.
        this.rootPackage = rootPackageName.trim();
        if ( this.rootPackage.length() == 0 )
            throw new IllegalArgumentException("package root name may not be " +
                "empty");  
    }
    
    
    // =======================================================================
    // FIELDS
    // =======================================================================
    
    // **PRIVATE
    private String rootPackage;
    
    
    // =======================================================================
    // STATIC METHODS
    // =======================================================================

    /**
     *  Returns <code>true</code> if the given line seems to a Java 'import'
     *  statement, <code>false</code> otherwise.
     * param  o  ?(will normally be a (trimmed) <code>String</code>)
     * @return <code>true</code> if the given line seems to a Java 'import'
     *         statement, <code>false</code> otherwise.
     */
    public static boolean isImportStatement(Object o)
    {
        // Any line that extractImportPath accepts counts, including a commented-out import such as
        // "// import a.B;".
        String name = extractImportPath(o);
        return name!=null;        
    }
    
    
    /**
     *  Returns the target package name from the <u>first</u> package statement 
     *  in the given line. Returns <code>null</code> if no package is present.
     *  Must not match anything but 'pagkage' statements starting in the first 
     *  colmun of the source file.
     * param  o  ?(will normally be a (trimmed) <code>String</code>)
     * @return  The target package name from the <u>first</u> package statement 
     *          in the given line. Returns <code>null</code> if no package  is 
     *          present.
     */
    public static String getTargetPackageName(Object o)
    {
        String name = null;

        if ( o instanceof String )
        {
            // Only String input is examined; any other object yields null. Leading whitespace is
            // trimmed before the "package " test.
            String line = o.toString().trim();
            if ( line.startsWith("package ") )
            {
                int semicolonIndex = line.indexOf(';');
                // "package " has 8 characters, so the name runs from index 8 to the first
                // semicolon: "package a.b;" gives "a.b". "package ;" and a line without a
                // semicolon give null. The name is not trimmed, so "package a.b ;" gives "a.b ".
                if ( semicolonIndex > 8 )
                    name = line.substring(8, semicolonIndex); 
            }                    
        }
        
        return name;  // Ok!
    }


    /**
    * Returns <code>true</code> if the given import statements belong to the 
    * same group, <code>false</code> otherwise.
    * @param  stLine1  An import statement (e.g. "import foo.Bar;")
    * @param  stLine2  An import statement (e.g. "import foo.Bar;")
    * @return <code>true</code> if the given import statements belong to the 
    *         same group, <code>false</code> otherwise.
    */
    public static boolean areSameGroup(String stLine1, String stLine2)
    {
        boolean isSameGroup = false;
        String importName1 = extractImportPath( stLine1 );
        String importName2 = extractImportPath( stLine2 );
        
        if ( (importName1 != null) && (importName2 != null) )
        {
            // Only the first segment counts, so "java.util.List" and "java.io.File" share the
            // group "java". A name with no dot, or one starting with a dot, is never in a group,
            // not even with an identical name.
            int index1 = importName1.indexOf('.');
            int index2 = importName2.indexOf('.');
            if ( (index1 > 0) && (index2 > 0) )
            {
                String root1 = importName1.substring(0, index1);
                String root2 = importName2.substring(0, index2);
                isSameGroup = root1.equals(root2);
            }
        }
    
        return isSameGroup;
    }


    // =======================================================================
    // Comparator
    // =======================================================================
    // **IMPLEMENTATION
    public int compare( String importInfo1, String importInfo2 )
    {
        int retValue = 0;
    
        String importName1 = extractImportPath( importInfo1 );
        String importName2 = extractImportPath( importInfo2 );
    
        // Advance only if both strings are import statements
        if ( (importName1 != null) && (importName2 != null) )
        {
            // This is a plain text prefix test, not a test per package segment.
            boolean isRoot1 = importName1.startsWith( rootPackage );
            boolean isRoot2 = importName2.startsWith( rootPackage );
            
            // Both lines may only differ w/respect to the root package start...
            if ( isRoot1 == isRoot2 )
            {
                // Splits at the last dot: "java.util.List" gives group "java.util" (depth 1) and
                // class "List". "java.util.*" gives class "*", which compareTo puts before any
                // letter. A name without a dot, such as "Foo", has the empty group "" (depth 0).
                int index1 = importName1.lastIndexOf('.');
                int index2 = importName2.lastIndexOf('.');
                
                String importGroup1 = importName1.substring(0, Math.max(index1, 0));
                int    depth1       = countDots( importGroup1 );
                String importClz1   = importName1.substring(index1 + 1);
                
                String importGroup2 = importName2.substring(0, Math.max(index2, 0));
                int    depth2       = countDots( importGroup2 );
                String importClz2   = importName2.substring(index2 + 1);
                
                // Within one group, imports sort by simple name, case-sensitive, so upper-case
                // names come before lower-case ones.
                if ( importGroup1.equals(importGroup2) )
                    retValue = importClz1.compareTo(importClz2);
                else
                {
                    // A group nested under the other sorts after it, e.g. "java.util.concurrent"
                    // after "java.util". Other groups sort by plain text.
                    if ( (depth1 > depth2) && (importGroup1.startsWith(importGroup2)) )
                        retValue = 1;
                    else
                    {
                        if ( (depth2 > depth1) && (importGroup2.startsWith(importGroup1)) )
                            retValue = -1;
                        else
                            retValue = importGroup1.compareTo(importGroup2);
                    }
                }
            }
            else
            {
                // Exactly one name lies under the root package, and that one comes first whatever
                // its text.
                if ( isRoot1 )
                    retValue = -1;
                else
                {
                    retValue = 1;
                }
            }
        }
        else
        {
            // Lines that are not imports sort before imports. Two non-imports compare by text, and
            // +"" turns null into "null".
            if ( importName1 != null )
                retValue = 1;
            else
                if ( importName2 != null ) 
                    retValue = -1;
                else    
                    retValue = (importInfo1+"").compareTo(importInfo2+"");
        }
        
        return retValue;
    }
    
    
    // =======================================================================
    // **PRIVATE
    // =======================================================================
    
    
    /**
     *  Returns the number of dots ('.') in the given string.
     */
    private int countDots(String stName)
    {
        // This gives the depth of a group: "java.util" has 1 dot and "java" has none.
        int nDots = 0;
        for( int i=0; i<stName.length(); i++ )
            if ( stName.charAt(i) == '.' )
                nDots++;
                
        return nDots;
    }
    
    
    /**
     *  Extracts the import path (package name + class name, for example 
     *  "java.util.List") from an import statement. Returns <code>null</code> if
     *  the statement was not a java import statement. 
     */
    private static String extractImportPath( Object osImportStatement )
    {
        String importName = null;
    
        // Only String input is parsed; other objects and null give null.
        if ( osImportStatement instanceof String )
        {
            String importInfo = (String)osImportStatement;
            
            // Strip surrounding whitespace and leading line comment markers
            boolean isCommentStripped;
            // Repeats until neither whitespace nor a leading "//" remains, so "  // //import a.B;"
            // becomes "import a.B;". The path comes from this stripped text; the caller's line is
            // left unchanged.
            do
            {
                isCommentStripped = false;
                importInfo = importInfo.trim();
                if ( importInfo.startsWith("//") )
                {
                    importInfo = importInfo.substring(2);
                    isCommentStripped = true;
                }
            }
            while ( isCommentStripped );
            
            // "import " has 7 characters, so the path runs from index 7 to the first semicolon and
            // must be at least one character long. "import static a.B.c;" yields "static a.B.c".
            if ( importInfo.startsWith("import ") )
            {
                int semicolonIndex = importInfo.indexOf(';');
                if ( semicolonIndex > 7 )
                    importName = importInfo.substring(7, semicolonIndex); 
            }                    
        }
    
        return importName;
    }
}
