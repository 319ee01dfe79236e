/*
 * Checks the metrics model built from the shared CSV: how packages nest, how own counts leave out
 * children, and that exporting to XML and parsing it back gives an equal tree while schema
 * violations fail.
 */
package net.brirodor.java.locc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class MetricsCsvXmlTest {

  @Test
  void csvParseNestsPackagesAndSubtractsChildrenFromOwnCounts() throws Exception {
    Metrics metrics = LoccTestData.parse();
    MetricItem build = metrics.getChild("b1");
    MetricItem a = build.getChild("a");
    MetricItem fileA = a.getChild("b").getChild("A.java");
    // toFullString gives kind-name, four counts, then the children; the third count is own code
    // lines and the fourth the number of children.
    assertEquals("build-b1:0/0/0/1:[package-a:0/0/0/2]", build.toFullString());
    assertEquals("package-a:0/0/0/2:[package-b:0/0/0/2, file-C.java:0/0/5/1]", a.toFullString());
    assertEquals("package-b:0/0/0/2:[file-A.java:0/0/6/2, file-B.java:0/0/1/1]", a.getChild("b").toFullString());
    // Own lines after subtracting children: A.java has 20, class A 12 and interface I 2, which
    // leaves 20 - 12 - 2 = 6.
    assertEquals("file-A.java:0/0/6/2:[interface-I:0/0/2/0, class-A:0/0/4/2]", fileA.toFullString());
    // Class A's 12 lines minus In's 3 and run's 5 leave 4. The inner class is listed as A$In with
    // the method kind.
    assertEquals("class-A:0/0/4/2:[method-A$In:0/0/3/0, method-run:0/0/5/0]", fileA.getChild("A").toFullString());
    assertEquals("file-B.java:0/0/1/1:[class-B:0/0/6/0]", a.getChild("b").getChild("B.java").toFullString());
    // A method row with no class row before it in its file goes to a class named after the file.
    assertEquals("class-C:0/0/0/1:[method-go:0/0/4/0]", a.getChild("C.java").getChild("C").toFullString());
    // Build totals are 2 packages, 3 files, 3 classes, 1 interface and 3 methods. Total code lines
    // add own lines back, so the project has 20 + 9 + 7 = 36 and A.java totals 20.
    assertArrayEquals(new long[] {2, 3, 3, 1, 3, 36, 20},
        new long[] {build.getTotalPackages(), build.getTotalFiles(), build.getTotalClasses(),
            build.getTotalInterfaces(), build.getTotalMethods(), metrics.getTotalCodeLines(),
            fileA.getTotalCodeLines()});
  }

  @Test
  void subtractAfterTotalsWereReadRecomputesThem() {
    // Before subtracting, the given counts act as totals: 20 + 12 + 5 = 37.
    FileMetric file = new FileMetric("F.java", 0, 0, 20);
    ClassMetric clazz = new ClassMetric("F", 12);
    clazz.addMethod(new MethodMetric("m", 5));
    file.addClass(clazz);
    assertEquals(37, file.getTotalCodeLines());
    file.subtractChildrenFromOwnCounts();
    // Subtracting leaves the file 20 - 12 = 8 own lines and recomputes its total back to 20.
    assertArrayEquals(new long[] {8, 20}, new long[] {file.getOwnCodeLines(), file.getTotalCodeLines()});
  }

  @Test
  void xmlFormatThenParseGivesAnEqualTree() throws Exception {
    Metrics metrics = LoccTestData.parse();
    StringWriter xml = new StringWriter();
    MetricsXmlHelper.format(metrics, xml);
    assertEquals(metrics, MetricsXmlHelper.parse(new StringReader(xml.toString())));
  }

  @Test
  void xmlParseRejectsWhatBreaksTheSchema() {
    // An unknown element, a non-numeric loc and a bare metrics element must each fail schema
    // validation.
    for (String xml : new String[] {"<metrics name='m'><bogus name='x'/></metrics>",
        "<metrics name='m'><build name='b' loc='many'/></metrics>", "<metrics/>"})
      assertThrows(SAXException.class, () -> MetricsXmlHelper.parse(new StringReader(xml)), xml);
  }
}
