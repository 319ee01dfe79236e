/*
 * Checks that MetricsDirInfoHelper.merge copies byte and raw-line counts from a directory read
 * into the matching file items of a metrics tree, and logs each lookup and each miss.
 */
package net.brirodor.java.locc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.brirodor.util.DirInfoHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricsDirInfoTest {

  @Test
  void mergeTakesBytesAndRawLinesFromTheSourceTreeRead(@TempDir Path src) throws Exception {
    Files.createDirectories(src.resolve("a/b"));
    Files.writeString(src.resolve("a/b/A.java"), "class A {\n}\n\n"); // 13 bytes, 3 lines
    Files.writeString(src.resolve("a/C.java"), "class C {}"); // 10 bytes, 1 line
    Metrics metrics = LoccTestData.parse();
    List<String> log = new ArrayList<>();
    // Collects log messages so the order of lookups can be asserted.
    Handler handler = new Handler() {
      @Override public void publish(LogRecord pRecord) { log.add(pRecord.getMessage()); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    Logger logger = Logger.getLogger(MetricsDirInfoHelper.class.getName());
    // FINE lets the search messages reach the handler; setting null afterwards makes the logger
    // inherit its parent's level again.
    logger.setLevel(Level.FINE);
    logger.addHandler(handler);
    try {
      // The directory holds A.java and C.java but not B.java, so B's counts must stay at zero.
      MetricsDirInfoHelper.merge(metrics, DirInfoHelper.read(src.toFile()));
    } finally {
      logger.removeHandler(handler);
      logger.setLevel(null);
    }
    MetricItem a = metrics.getChild("b1").getChild("a");
    MetricItem fileA = a.getChild("b").getChild("A.java");
    MetricItem fileB = a.getChild("b").getChild("B.java");
    MetricItem fileC = a.getChild("C.java");
    assertEquals(List.of(13L, 3L, 10L, 1L, 0L, 0L), List.of(fileA.getOwnBytes(), fileA.getOwnRawLines(),
        fileC.getOwnBytes(), fileC.getOwnRawLines(), fileB.getOwnBytes(), fileB.getOwnRawLines()));
    // Files are looked up in tree order by paths relative to the source root, and only B.java is
    // reported as not found.
    assertEquals(List.of("searching for a/b/A.java", "searching for a/b/B.java", "not found: a/b/B.java",
        "searching for a/C.java"), log);
  }
}
