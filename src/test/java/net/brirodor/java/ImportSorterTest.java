/*
 * Checks ImportSorter.sortImports, which reads source text from a Reader, regroups the import
 * block and writes the result with the given line separator.
 */
package net.brirodor.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ImportSorterTest
{
    @Test
    void rootPackageFirstAndGroupsSplitByFirstSegment() throws Exception
    {
        // The imports come mixed: java, org, the source's own root package net, then java again.
        String source = String.join("\n",
                "package net.brirodor.tools;",
                "",
                "import java.util.List;",
                "import org.junit.Test;",
                "import net.brirodor.util.Logger;",
                "import java.io.File;",
                "",
                "public class A {",
                "  int x;",
                "}",
                "");
        StringWriter target = new StringWriter();
        ImportSorter.sortImports(new StringReader(source), target, "\n");
        // Imports of the root package net come first, then java and org, each group sorted and set
        // apart by a blank line. The blank line that followed the imports is kept, which gives two
        // empty lines before the class.
        assertEquals(String.join("\n",
                "package net.brirodor.tools;",
                "",
                "import net.brirodor.util.Logger;",
                "",
                "import java.io.File;",
                "import java.util.List;",
                "",
                "import org.junit.Test;",
                "",
                "",
                "public class A {",
                "  int x;",
                "}",
                ""), target.toString());
    }

    @Test
    void importWithoutDotSortsFirst() throws Exception
    {
        StringWriter target = new StringWriter();
        // The commented-out import has no dot in its name and is moved ahead of java.util.List,
        // and the blank line after the imports is kept here as well.
        ImportSorter.sortImports(new StringReader("import java.util.List;\n// import Foo;\nclass A {}\n"), target, "\n");
        assertEquals("// import Foo;\n\nimport java.util.List;\n\n\nclass A {}\n", target.toString());
    }
}
