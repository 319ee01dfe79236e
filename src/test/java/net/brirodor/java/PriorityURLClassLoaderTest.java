/*
 * Checks that PriorityURLClassLoader searches its own URLs before its parent. Two copies of one
 * class are compiled into separate directories, and each copy reports which directory it came
 * from.
 */
package net.brirodor.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriorityURLClassLoaderTest
{
    @Test
    void ownCopyWinsOverParentCopy(@TempDir Path dir) throws Exception
    {
        Path parentDir = compile(dir.resolve("parent"), "parent");
        Path childDir = compile(dir.resolve("child"), "child");
        try (PriorityURLClassLoader parent = new PriorityURLClassLoader(new URL[] { parentDir.toUri().toURL() });
             PriorityURLClassLoader child = new PriorityURLClassLoader(new URL[] { childDir.toUri().toURL() }, parent))
        {
            // The child finds p.Origin itself instead of delegating first, so the class belongs to
            // the child and returns child.
            Class<?> type = child.loadClass("p.Origin");
            assertSame(child, type.getClassLoader());
            assertEquals("child", type.getMethod("get").invoke(null));
            // The parent still loads and runs its own copy.
            assertEquals("parent", parent.loadClass("p.Origin").getMethod("get").invoke(null));
        }
    }

    /**
     * Writes p/Origin.java with a get method that returns the given origin and compiles it in
     * place with the system compiler (0 means success). The directory is returned as a class-path
     * root.
     */
    private static Path compile(Path dir, String origin) throws Exception
    {
        Path source = dir.resolve("p/Origin.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package p; public class Origin { public static String get() { return \"" + origin + "\"; } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        return dir;
    }
}
