/*
 * Runs the VersionInfo main method of three packages with System.out redirected into a buffer.
 * Each run must print its own package name along with the shared version and author lines.
 */
package net.brirodor.java;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class VersionInfoTest
{
    @Test
    void eachPackagePrintsItsOwnVersionInfo()
    {
        check("net.brirodor.java", VersionInfo::main);
        check("net.brirodor.java.bytecode", net.brirodor.java.bytecode.VersionInfo::main);
        check("net.brirodor.java.locc", net.brirodor.java.locc.VersionInfo::main);
    }

    private static void check(String packageName, Consumer<String[]> main)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed is already in the buffer when it is read.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            main.accept(new String[0]);
        }
        finally
        {
            // Restoring in finally keeps later tests printing to the real console even if main
            // throws.
            System.setOut(out);
        }
        String text = buffer.toString();
        // The package line must end with the platform line separator, so a longer package name
        // that only begins with this one does not match.
        assertTrue(text.contains("Package: " + packageName + System.lineSeparator()), text);
        assertTrue(text.contains("0.19.784") && text.contains("alpha") && text.contains("Author:  ") && text.contains(" Author (private), Example"), text);
    }
}
