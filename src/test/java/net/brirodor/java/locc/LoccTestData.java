package net.brirodor.java.locc;

import java.io.IOException;
import java.io.StringReader;

/** The small JMetrics CSV that the locc tests share. */
final class LoccTestData {

  /** Files A.java and B.java (last, no class rows) in a.b, C.java in a; other rows have the name in
   * column 7 (after the 5 columns skipped), a method row its name and lines in columns 10 and 11. */
  static final String CSV = String.join("\n",
      "A.java,20,0,0,0,a.b",
      ",,,,,,A,12,x", // class A
      ",,,,,,,,,run,5", // method of A
      ",,,,,,(Inner class) In,3", // inner class of A
      ",,,,,,I,2", // interface I
      "C.java,9,0,0,0,a",
      ",,,,,,,,,go,4", // method of the implicit class C
      "B.java,7,0,0,0,a.b");

  private LoccTestData() {
  }

  static Metrics parse() throws IOException {
    return MetricsCsvHelper.parse(new StringReader(CSV), "proj", "b1");
  }
}
