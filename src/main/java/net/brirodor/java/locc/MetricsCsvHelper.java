package net.brirodor.java.locc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.StringTokenizer;

/**
 * This helper class can be used to parse {@link net.brirodor.java.locc.Metrics} information from the CSV file
 * that JMetrics generates.
 */
public final class MetricsCsvHelper {

  /** private constructor because class is a static helper class. */
  private MetricsCsvHelper() {
  }

  /**
   * Parse a {@link net.brirodor.java.locc.Metrics} object from the specified JMetrics/CSV input stream. The
   * {@link net.brirodor.java.locc.PackageMetric} names match the package column of the CSV file.
   *
   * @param pDefinitionCsv CSV metrics source input stream
   * @param pMetricsName   {@link net.brirodor.java.locc.Metrics} name
   * @param pBuildName     {@link net.brirodor.java.locc.BuildMetric} name
   * @return the parsed {@link net.brirodor.java.locc.Metrics}
   * @throws IOException if an IO error occurs parsing the input stream.
   */
  public static Metrics parse(InputStream pDefinitionCsv, String pMetricsName, String pBuildName)
          throws IOException {
    // The bytes are decoded with the platform default charset, and the stream is left open for the
    // caller to close.
    return parse(new InputStreamReader(new BufferedInputStream(pDefinitionCsv)), pMetricsName, pBuildName);
  }

  /**
   * Parse a {@link net.brirodor.java.locc.Metrics} object from the specified JMetrics/CSV {@link java.io.Reader}.
   * The {@link net.brirodor.java.locc.PackageMetric} names match the package column of the CSV file.
   *
   * @param pDefinitionCsv CSV metrics source reader
   * @param pMetricsName   {@link net.brirodor.java.locc.Metrics} name
   * @param pBuildName     {@link net.brirodor.java.locc.BuildMetric} name
   * @return the parsed {@link net.brirodor.java.locc.Metrics}
   * @throws IOException if an IO error occurs parsing the input stream.
   */
  public static Metrics parse(Reader pDefinitionCsv, String pMetricsName, String pBuildName)
          throws IOException {
    ArgumentTool.nonNullArgument(pDefinitionCsv, "pDefinitionCsv");
    BufferedReader reader = new BufferedReader(pDefinitionCsv);
    Metrics metrics = new Metrics(pMetricsName);
    BuildMetric buildMetrics = new BuildMetric(pBuildName);
    FileMetric curFileMetrics = null;
    ClassMetric curClassMetric = null;
    // Rows are read until end of input; an empty input yields metrics holding one empty build.
    String line = reader.readLine();
    while (line != null) {
      StringTokenizer tokenizer = new StringTokenizer(line, ",");
      String name = tokenizer.nextToken();
      // A first column ending in ".java" starts a new file; every other row belongs to the most
      // recent file.
      if (name.endsWith(".java")) {
        int ownCodeLines = Integer.parseInt(tokenizer.nextToken());
        // Columns 3 to 5 are parsed and discarded, so a non-numeric value there still throws
        // NumberFormatException.
        Integer.parseInt(tokenizer.nextToken());
        Integer.parseInt(tokenizer.nextToken());
        Integer.parseInt(tokenizer.nextToken());
        String packageName = tokenizer.nextToken();
        // if empty package name, we need one
        if (packageName.length() == 0)
          packageName = "<default>";
        PackageMetric packageMetrics = buildMetrics.getPackageSafely(packageName);
        // if last file had no classes, create one
        addImplicitClass(curFileMetrics);
        // Cleared so that inner-class rows cannot attach to a class of the previous file.
        curClassMetric = null;
        // new file
        curFileMetrics = new FileMetric(name, 0, 0, ownCodeLines);
        packageMetrics.addFile(curFileMetrics);
      } else {
        // if we have a file, process additional data
        if (curFileMetrics != null) {
          // first 5 fields ignored
          for (int i = 0; i < 5; i++) {
            tokenizer.nextToken();
          }
          // field 6 is the name
          String ownItemName = tokenizer.nextToken();
          // if empty, then implicit class with same name as file
          if (ownItemName.length() > 0) {
            // see if it's an inner class
            if (ownItemName.startsWith("(Inner class) ")) {
              // An inner class is stored as a method of the current class named "Outer$Inner",
              // e.g. "Foo$Bar". With no current class, as after an interface row, the row is
              // dropped.
              if (curClassMetric != null) {
                int lineCount = Integer.parseInt(tokenizer.nextToken());
                String className = curClassMetric.getName() + '$'
                        + ownItemName.substring("(Inner class) ".length());
                curClassMetric.addMethod(new MethodMetric(className, lineCount));
              }
              // names containing a space are skipped
            } else if (ownItemName.indexOf(" ") == -1) {
              // Column 7 holds the code lines of the class or interface.
              int ownCodeLinesInt = Integer.parseInt(tokenizer.nextToken());
              // no further fields means an interface
              if (!tokenizer.hasMoreTokens()) {
                // it's an interface
                InterfaceMetric interfaceMetric = new InterfaceMetric(ownItemName, ownCodeLinesInt);
                curFileMetrics.addInterface(interfaceMetric);
                // Cleared so that following inner-class rows are not attached to an earlier class.
                curClassMetric = null;
              } else {
                curClassMetric = new ClassMetric(ownItemName, ownCodeLinesInt);
                curFileMetrics.addClass(curClassMetric);
              }
            }
            // implicit class
          } else {
            // create if not already created
            if (curClassMetric == null) {
              String implicitClassName = curFileMetrics.getName();
              // remove the ".java"
              implicitClassName = implicitClassName.substring(0, implicitClassName.length() - 5);
              curClassMetric = new ClassMetric(implicitClassName, 0);
              curFileMetrics.addClass(curClassMetric);
            }
            // two junk fields
            for (int i = 0; i < 2; i++) {
              tokenizer.nextToken();
            }
            // After the two skipped columns, column 9 is the method name and column 10 its line
            // count.
            String methodName = tokenizer.nextToken();
            int lineCount = Integer.parseInt(tokenizer.nextToken());
            curClassMetric.addMethod(new MethodMetric(methodName, lineCount));
          }
        }
      }
      // read next line from metrics comma separated value file
      line = reader.readLine();
    }
    // the final file gets its implicit class too
    addImplicitClass(curFileMetrics);
    metrics.addBuild(buildMetrics);
    // Children are sorted and own counts adjusted only after every row is added, so each item sees
    // its complete set of children.
    metrics.sortChildren(true);
    metrics.subtractChildrenFromOwnCounts();
    return metrics;
  }

  /** Adds the implicit class, named like the file, to a file that has no classes. */
  private static void addImplicitClass(FileMetric curFileMetrics) {
    if (curFileMetrics != null && curFileMetrics.getChildCount() == 0) {
      String implicitClassName = curFileMetrics.getName();
      // remove the ".java"
      implicitClassName = implicitClassName.substring(0, implicitClassName.length() - 5);
      int ownCodeLinesInt = (int) curFileMetrics.getOwnCodeLines();
      // back off one line of code for the class declaration
      if (ownCodeLinesInt > 1)
        ownCodeLinesInt--;
      else
        ownCodeLinesInt = 0;
      ClassMetric implicitClassMetrics = new ClassMetric(implicitClassName, ownCodeLinesInt);
      curFileMetrics.addClass(implicitClassMetrics);
    }
  }

}
