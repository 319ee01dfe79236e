package net.brirodor.java;

// ###########################################################################
// CLASS
// ###########################################################################
/**
 * Class file format version information, a combination of <code>major</code>
 * and <code>minor</code> version (e.g. version 48.0 is JDK 1.4)
 *
 */
public final class JavaClassFileVersion
{
    // =======================================================================
    // CONSTANTS	
    // =======================================================================
    /**
     * Major version value for Java 1.1. 
     */
    public static final int JDK_1_1 = 45;

    /**
     * Major version value for Java 1.2. 
     */
    public static final int JDK_1_2 = 46;

    /**
     * Major version value for Java 1.3. 
     */
    public static final int JDK_1_3 = 47;

    /**
     * Major version value for Java 1.4. 
     */
    public static final int JDK_1_4 = 48;

    /**
     * Major version value for Java 1.5. 
     */
    public static final int JDK_1_5 = 49;

    /**
     * Major version value for Java 1.6. 
     */
    public static final int JDK_1_6 = 50;

    /**
     * Major version value for Java 1.7. 
     */
    public static final int JDK_1_7 = 51;

    /**
     * Major version value for Java 1.8. 
     */
    public static final int JDK_1_8 = 52;

    /**
     * Major version value for Java 9. 
     */
    public static final int JDK_9_0 = 53;

    /**
     * Major version value for Java 10. 
     */
    public static final int JDK_10 = 54;
    
    
    /**
     * 1.1 is the only constant with a non-zero minor version (45.3). fromVersion returns these
     * shared instances for an exact match.
     */
    public static final JavaClassFileVersion JAVA_1_1
        = new JavaClassFileVersion(JDK_1_1, 3, "1.1");

    public static final JavaClassFileVersion JAVA_1_2
        = new JavaClassFileVersion(JDK_1_2, 0, "1.2");

    public static final JavaClassFileVersion JAVA_1_3
        = new JavaClassFileVersion(JDK_1_3, 0, "1.3");
    
    public static final JavaClassFileVersion JAVA_1_4
        = new JavaClassFileVersion(JDK_1_4, 0, "1.4");
    
    public static final JavaClassFileVersion JAVA_1_5
        = new JavaClassFileVersion(JDK_1_5, 0, "1.5");
    
    public static final JavaClassFileVersion JAVA_1_6
        = new JavaClassFileVersion(JDK_1_6, 0, "1.6");
    
    public static final JavaClassFileVersion JAVA_1_7
        = new JavaClassFileVersion(JDK_1_7, 0, "1.7");
    
    public static final JavaClassFileVersion JAVA_1_8
        = new JavaClassFileVersion(JDK_1_8, 0, "1.8");
    
    public static final JavaClassFileVersion JAVA_9_0
        = new JavaClassFileVersion(JDK_9_0, 0, "9.0");
    
    public static final JavaClassFileVersion JAVA_10_0
    = new JavaClassFileVersion(JDK_10, 0, "10.0");

    
    // =======================================================================
    // FIELDS	
    // =======================================================================
    /**
     * Major version number.
     */
    private final int major;
    
    /**
     * Minor version number
     */
    private final int minor;

    /**
     * Corresponding Java platform version (e.g. '1.3') or <code>null</code>.
     */
    private final String platformVersion;
    
    
    // =======================================================================
    // ACCESSOR METHODS	
    // =======================================================================
    /**
     * Returns the major version number.
     */
    public final int getMajor()
    {
        return major;
    }
    
    
    /**
     * Returns the minor version number.
     */
    public final int getMinor()
    {
        return minor;
    }
    

    /**
     * Returns the Java platform version represented by this information 
     * (e.g. '1.3'), or <code>null</code> if the version is not (yet) known.
     * @see #getPlatformDescription() 
     */
    public final String getPlatformVersion()
    {
        return platformVersion;
    }
    
    
    /**
     * Returns a description of the Java platform represented by this information. 
     * @see #getPlatformVersion() 
     */
    public final String getPlatformDescription()
    {
        if ( platformVersion != null )
        {
            StringBuilder description = new StringBuilder(platformVersion);
            // Descriptions are "1.4" for majors before 49, "1.8 (Java 8)" up to 52, "9.0 (Java 9)"
            // from 53, and "unknown" when there is no platform version.
            if ( major >= JDK_1_5 )
            {
                description.append(" (Java ");
                // From major 53 on, the text before the first dot is used. "9.0" gives "9", while
                // "11", as built by fromVersion, has no dot and is used whole.
                if ( major >= JDK_9_0 )
                {
                    // JDK 9.0 has version '9.0'                    
                    int index = platformVersion.indexOf(".");
                    if ( index > 0 )
                        description.append(platformVersion.substring(0, index));
                    else
                        description.append(platformVersion);
                }
                else
                    description.append(platformVersion.substring(2));
                
                description.append(")");
            }
                
            return description.toString();
        }
        else
            return "unknown";
    }
    
    
    // =======================================================================
    // CONSTRUCTION	
    // =======================================================================
    /**
     * Private; instances are obtained via the constants or 
     * {@link #fromVersion(int, int)}.
     * @param major  The major version
     * @param minor  The minor version
     */
    private JavaClassFileVersion(int major, int minor, String javaVersion)
    {
        // There is no range check; any major and minor are stored as given.
        this.major = major;
        this.minor = minor;
        this.platformVersion = javaVersion;
    }
    
    
    /**
     * Returns the class version for the specified version.
     * @param major
     * @param minor
     */
    public static JavaClassFileVersion fromVersion(int major, int minor)
    {
        // Only 45.3 maps to 1.1. 45.0 falls through and gets no platform version.
        if ( (major == JDK_1_1) && (minor == 3) )
            return JAVA_1_1;

        // Known pairs return the shared constants, so == holds between repeated results.
        if ( minor == 0 )
        {
            // Well known
            switch ( major )
            {
                case JDK_1_2: return JAVA_1_2;
                case JDK_1_3: return JAVA_1_3;
                case JDK_1_4: return JAVA_1_4;
                case JDK_1_5: return JAVA_1_5;
                case JDK_1_6: return JAVA_1_6;
                case JDK_1_7: return JAVA_1_7;
                case JDK_1_8: return JAVA_1_8;
                case JDK_9_0: return JAVA_9_0;
                case JDK_10 : return JAVA_10_0;
            }            
        }
        
        // Unlisted majors from 53 up with minor 0 are computed: 55 gives "11" and 61 gives "17".
        // Each call builds a new instance, so two results for the same version are not the same
        // object.
        if (   (minor == 0) && (major >= JDK_9_0) )
        {
            // Java 9 and later: the platform version is the major version minus 44
            final int MAJOR_OFFSET = 44;
            String javaVersion = Integer.toString(major - MAJOR_OFFSET);
            return new JavaClassFileVersion(major, minor, javaVersion);  
        }
        
        // Any other pair, e.g. 50.3 or a major below 45, has no platform version and describes
        // itself as "unknown".
        return new JavaClassFileVersion(major, minor, null);
    }


    // =======================================================================
    // Object
    // =======================================================================
    public String toString()
    {
        // Produces, for example, "52.0 JDK 1.8 (Java 8)" or "50.3 JDK unknown".
        return String.format( "%d.%d JDK %s",
                              major,
                              minor,
                              getPlatformDescription() );
    }
    
    
}
