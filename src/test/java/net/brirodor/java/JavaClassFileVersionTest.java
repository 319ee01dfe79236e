/*
 * Checks JavaClassFileVersion.toString for old and newer class-file versions, and for a pair
 * matching no JDK, which is shown as unknown.
 */
package net.brirodor.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaClassFileVersionTest
{
    @Test
    void describesKnownComputedAndUnknownVersions()
    {
        assertEquals("45.3 JDK 1.1", JavaClassFileVersion.fromVersion(45, 3).toString());
        assertEquals("52.0 JDK 1.8 (Java 8)", JavaClassFileVersion.fromVersion(52, 0).toString());
        assertEquals("61.0 JDK 17 (Java 17)", JavaClassFileVersion.fromVersion(61, 0).toString());
        // Minor 3 with major 50 matches no release, whereas the same minor with major 45 does.
        assertEquals("50.3 JDK unknown", JavaClassFileVersion.fromVersion(50, 3).toString());
    }
}
