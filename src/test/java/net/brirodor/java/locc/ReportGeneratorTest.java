/*
 * Runs ReportGenerator on the shared metrics into a temp directory and checks the HTML pages by
 * substring. Templates come from the generator's own properties resource and can be overridden. A
 * lower report level must leave out deeper pages, and an unknown template variable must raise an
 * error that names it.
 */
package net.brirodor.java.locc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.brirodor.util.ReplacementException;
import net.brirodor.util.ReplacementMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportGeneratorTest {

  /**
   * The arguments alternate key and value, and each pair replaces that template entry, e.g. build
   * followed by its new text.
   */
  private static ReplacementMapper templates(String... pKeyValues) throws Exception {
    Properties properties = new Properties();
    try (InputStream in = ReportGenerator.class.getResourceAsStream("ReportGenerator.properties")) {
      properties.load(in);
    }
    for (int i = 0; i < pKeyValues.length; i += 2)
      properties.setProperty(pKeyValues[i], pKeyValues[i + 1]);
    return new ReplacementMapper(properties);
  }

  /**
   * On failure, reports the file and its full text so a mismatch is easy to read.
   */
  private static void assertContains(Path pFile, String... pTexts) throws Exception {
    String text = Files.readString(pFile);
    for (String one : pTexts)
      assertTrue(text.contains(one), pFile + " lacks " + one + ":\n" + text);
  }

  @Test
  void reportWritesThePagesOfItsLevel(@TempDir Path dir) throws Exception {
    new ReportGenerator(templates(), ReportGenerator.LEVEL_ALL).createReport(LoccTestData.parse(), dir.toFile());
    assertContains(dir.resolve("style.css"), "body");
    assertContains(dir.resolve("help.html"), "<title>Help proj</title>", "href=\"style.css\"");
    // The top index lists each build with its package and file counts, 2 and 3 here.
    assertContains(dir.resolve("index.html"), "<a href=\"b1/index.html\">b1</a></td><td>2</td><td>3</td>");
    // Links from a build page are relative to its directory, so the stylesheet is one level up and
    // nested packages show with dotted names.
    assertContains(dir.resolve("b1/index.html"), "href=\"../style.css\"", "<a href=\"../b1/a/index.html\">a</a>",
        "<a href=\"../b1/a/b/index.html\">a.b</a>");
    assertContains(dir.resolve("b1/a/index.html"), "<a href=\"b/index.html\">b</a>",
        "<a href=\"C.java.html\">C.java</a>");
    assertContains(dir.resolve("b1/a/b/A.java.html"), "href=\"../../../style.css\"",
        "<a href=\"index.html\">a.b</a>", "<a href=\"B.java.html\">B.java</a>",
        "<th>interface I</th><td>0</td>", "<th>class A</th><td>2</td>",
        "<td>A$In</td><td></td><td></td><td>3</td>", "<td>run</td><td></td><td></td><td>5</td>");

    Path low = dir.resolve("low");
    new ReportGenerator(templates(), ReportGenerator.LEVEL_BUILDS).createReport(LoccTestData.parse(), low.toFile());
    assertTrue(Files.exists(low.resolve("b1/index.html")));
    // At LEVEL_BUILDS the build page is written but no package directories below it.
    assertFalse(Files.exists(low.resolve("b1/a")));
  }

  @Test
  void unknownVariableInATemplateThrows(@TempDir Path dir) throws Exception {
    // Overriding the build template with an unknown variable makes report creation fail.
    ReportGenerator generator = new ReportGenerator(templates("build", "${build.nonsense}"), ReportGenerator.LEVEL_ALL);
    ReplacementException e = assertThrows(ReplacementException.class,
        () -> generator.createReport(LoccTestData.parse(), dir.toFile()));
    assertTrue(e.getMessage().contains("build.nonsense"), e.getMessage());
  }
}
