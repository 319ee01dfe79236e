/*
 * Renders line-count metrics as template-driven pages written under a target directory.
 * createReport walks the metrics tree with one iterator. For each item the configured detail level
 * admits, a write method loads that item's figures into the shared ReplacementMapper as named
 * variables; generatePage then fills the common page template and saveFile writes the result. All
 * data passes through variables on that one mapper, so each step relies on values set by earlier
 * steps, and a later setter replaces what an earlier one left. The iterator, the current package
 * and the target directory are held in fields only while createReport runs.
 */
package net.brirodor.java.locc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.Logger;
import net.brirodor.util.ReplacementException;
import net.brirodor.util.ReplacementMapper;

/**
 * One instance holds the report in progress in its fields and template variables, so it builds a
 * single report at a time.
 */
public class ReportGenerator
{
  /**
   * Detail levels are cumulative: a level writes its own pages and those of every lower level, so
   * LEVEL_PACKAGES (3) produces overview, build and package pages but no file pages.
   */
  public static final int   LEVEL_NONE     = 0;
  public static final int   LEVEL_OVERVIEW = 1;
  public static final int   LEVEL_BUILDS   = 2;
  public static final int   LEVEL_PACKAGES = 3;
  public static final int   LEVEL_FILES    = 4;
  public static final int   LEVEL_ALL      = LEVEL_FILES;

  private static final Logger logger = Logger.getLogger(ReportGenerator.class);

  private NumberFormat decimalFormat, integerFormat;
  /**
   * Holds both the template texts and every variable set during a run; every page is filled from
   * it.
   */
  private ReplacementMapper templates;
  private int level;

  /**
   * Set only during createReport; writePackagePage and writeFilePage read the current item's path
   * from it.
   */
  private transient MetricItemIterator metricIterator;
  /**
   * Remembers whose package variables are loaded, so consecutive file pages of one package skip
   * recomputing them.
   */
  private transient PackageMetric currentPackage;
  /**
   * Base directory that saveFile resolves every relative output path against.
   */
  private transient File targetDir;

  public ReportGenerator(ReplacementMapper pTemplates, int pnLevel)
  {
    templates = ArgumentTool.nonNullArgument(pTemplates, "pTemplates");
    // Together with the next check this admits only levels 1 through 4.
    ArgumentTool.assertTrue(pnLevel > LEVEL_NONE, "pnLevel too small");
    ArgumentTool.assertTrue(pnLevel <= LEVEL_ALL, "pnLevel too large");
    level = pnLevel;
    integerFormat = NumberFormat.getIntegerInstance();
    decimalFormat = NumberFormat.getNumberInstance();
    // Decimal values always show exactly one fraction digit, so 5 becomes "5.0"; both formats
    // follow the default locale, e.g. 12345 as "12,345" in an English locale.
    decimalFormat.setMinimumFractionDigits(1);
    decimalFormat.setMaximumFractionDigits(1);
  }
  
  /**
   * Writes the stylesheet and help page first, then one page per item the level admits. The write
   * methods read the iterator and saveFile reads targetDir, so both fields must be set here before
   * any page is produced.
   */
  public void createReport(Metrics pMetrics, File pTargetDir)
    throws IOException, ReplacementException
  {
    ArgumentTool.nonNullArgument(pMetrics, "pMetrics");
    ArgumentTool.nonNullArgument(pTargetDir, "pTargetDir");
    if(logger.isDebugEnabled()) { logger.debug("creating target dir: " + pTargetDir); }
    pTargetDir.mkdirs();
    targetDir = pTargetDir;

    // Set before the first page so the stylesheet and help page can already use the report name.
    templates.setVariable("metrics.name", pMetrics.getName());

    copyResource("stylesheet");
    generatePage("help");

    // The iterator is kept in a field because the package and file writers need its current path,
    // not just the item.
    for(metricIterator = pMetrics.iterator(); metricIterator.hasNext();) {
      MetricItem item = metricIterator.next();

      // Items below the level are set to null so no page is generated for them.
      if(item instanceof FileMetric) {
        if(level >= LEVEL_FILES) {
          writeFilePage((FileMetric)item);
        }
        else
          item = null;
      }

      else if(item instanceof PackageMetric) {
        if(level >= LEVEL_PACKAGES) {
          writePackagePage((PackageMetric)item);
        }
        else
          item = null;
      }

      else if(item instanceof BuildMetric) {
        if(level >= LEVEL_BUILDS) {
          writeBuildPage((BuildMetric)item);
        }
        else
          item = null;
      }

      else if(item instanceof Metrics) {
        if(level >= LEVEL_OVERVIEW) {
          writeMetricsPage((Metrics)item);
        }
        else
          item = null;
      }

      else
        item = null;

      // The item's type name picks the page keys, so each item type needs its own set of
      // templates.
      if(item != null) {
        generatePage(item.getTypeName());
      }
    }
    // Cleared after the walk; the next run sets them again.
    metricIterator = null;
    targetDir = null;
  }
  
  private void writeMetricsPage(Metrics pMetrics)
    throws ReplacementException
  {

    // The overview page sits at the target root, so page.root is empty.
    setPageRoot(0);
    templates.setVariable("metrics.name", pMetrics.getName());

    StringBuilder listBuf = new StringBuilder();

    // ******************************
    // * list the builds
    // ******************************

    ArrayList<BuildMetric> children = new ArrayList<BuildMetric>();
    // Inserting at index 0 reverses the child order, so the build listed last comes first on the
    // page; the cast requires every child of the root to be a build.
    for(Iterator<MetricItem> cur = pMetrics.getChildren(); cur.hasNext();)
      children.add(0, (BuildMetric)cur.next());

    for(BuildMetric build : children) {
      setBuildVariables(build);
      // The first entry uses the .one variant and the rest the normal entry template, chosen by
      // whether anything has been appended yet.
      if(listBuf.length() > 0)
        listBuf.append(templates.fill("${metrics.build.entry}"));
      else
        listBuf.append(templates.fill("${metrics.build.entry.one}"));
    }

    templates.setVariable("metrics.build.list", listBuf.toString());
  }

  private void setBuildVariables(BuildMetric pBuild)
  {
    // Counts are formatted as integers and derived values with one decimal.
    templates.setVariable("build.name", pBuild.getName());

    // *****************************
    // * count metrics of this build
    // *****************************

    templates.setVariable("build.packages", integerFormat.format(pBuild.getTotalPackages()));
    templates.setVariable("build.files", integerFormat.format(pBuild.getTotalFiles()));
    templates.setVariable("build.classes", integerFormat.format(pBuild.getTotalClasses()));
    templates.setVariable("build.interfaces", integerFormat.format(pBuild.getTotalInterfaces()));
    templates.setVariable("build.methods", integerFormat.format(pBuild.getTotalMethods()));
    templates.setVariable("build.lines", integerFormat.format(pBuild.getTotalRawLines()));
    templates.setVariable("build.loc", integerFormat.format(pBuild.getTotalCodeLines()));
    templates.setVariable("build.bytes", integerFormat.format(pBuild.getTotalBytes()));

    // ***************************
    // * calculate metrics
    // ***************************

    templates.setVariable("build.method-avg",
                          decimalFormat.format((double)pBuild.getTotalMethods()/pBuild.getTotalClasses()));
    // line-avg is bytes per raw line: 42000 bytes over 1000 lines gives "42.0".
    templates.setVariable("build.line-avg",
                          decimalFormat.format((double)pBuild.getTotalBytes()/pBuild.getTotalRawLines()));
    // Code ratio is the percentage of raw lines counted as code, and docu-ratio is its complement:
    // 800 of 1000 gives "80.0" and "20.0".
    double ratio = (((double)pBuild.getTotalCodeLines()) / pBuild.getTotalRawLines()) * 100.0;
    templates.setVariable("build.code-ratio", decimalFormat.format(ratio));
    templates.setVariable("build.docu-ratio", decimalFormat.format(100.0 - ratio));
  }
  
  private void writeBuildPage(BuildMetric pBuild)
    throws ReplacementException
  {
    // Build pages lie one directory below the root.
    setPageRoot(1);
    setBuildVariables(pBuild);

    // *****************************
    // * list the packages
    // *****************************

    StringBuilder listBuf = new StringBuilder();
    // The build's own iterator supplies each package's path, which the breadcrumb lists are built
    // from.
    for(MetricItemIterator it = pBuild.iterator(); it.hasNext();) {
      MetricItem entry = it.next();
      if(entry instanceof PackageMetric) {
        setPackageVariables(pBuild, (PackageMetric)entry, it.curPath());
        listBuf.append(templates.fill("${build.package.entry}"));
      }
    }

    templates.setVariable("build.package.list", listBuf.toString());
  }

  /**
   * Loads breadcrumb lists for the package's ancestors, its own and total counts, and each count
   * as a percentage of the build's totals. pPath is the chain of items above the package, and only
   * its package entries contribute.
   */
  private void setPackageVariables(BuildMetric pBuild, PackageMetric pPackage,
                                   MetricItem pPath[])
    throws ReplacementException
  {
    // nTotal counts the package ancestors, so each breadcrumb knows how many levels it must climb.
    int nTotal = 0;
    for(int i = 0; i < pPath.length; i++) {
      if(pPath[i] instanceof PackageMetric) {
        nTotal++;
      }
    }

    StringBuilder entryBuf = new StringBuilder();
    StringBuilder linkBuf = new StringBuilder();
    StringBuilder pathBuf = new StringBuilder();
    for(int i = 0, n = 0; i < pPath.length; i++) {
      if(pPath[i] instanceof PackageMetric) {
        PackageMetric one = (PackageMetric) pPath[i];
        // Set per ancestor because the entry templates below read it; it is reset to the package
        // itself after the loop.
        templates.setVariable("package.name", one.getName());
        StringBuilder rootBuf = new StringBuilder();

        // The n-th ancestor gets nTotal - n root entries: with ancestors a and b, a gets two and b
        // one.
        for(int j = 0; j < nTotal - n; j++) {
          rootBuf.append(templates.fill("${package.root.entry}"));
        }
        templates.setVariable("package.root.list", rootBuf.toString());

        entryBuf.append(templates.fill("${package.name.entry}"));
        linkBuf.append(templates.fill("${package.link.entry}"));
        pathBuf.append(templates.fill("${package.path.entry}"));
        ++n;
      }
    }
    templates.setVariable("package.name.list", entryBuf.toString());
    templates.setVariable("package.link.list", linkBuf.toString());
    templates.setVariable("package.path.list", pathBuf.toString());

    // Must follow the loop, which left package.name at the last ancestor.
    templates.setVariable("package.name", pPackage.getName());
    templates.setVariable("package.own.files.count", integerFormat.format(pPackage.getOwnFiles()));
    templates.setVariable("package.own.classes.count", integerFormat.format(pPackage.getOwnClasses()));
    templates.setVariable("package.own.interfaces.count", integerFormat.format(pPackage.getOwnInterfaces()));
    templates.setVariable("package.own.methods.count", integerFormat.format(pPackage.getOwnMethods()));
    templates.setVariable("package.own.lines.count", integerFormat.format(pPackage.getOwnRawLines()));
    templates.setVariable("package.own.loc.count", integerFormat.format(pPackage.getOwnCodeLines()));
    templates.setVariable("package.own.bytes.count", integerFormat.format(pPackage.getOwnBytes()));
    templates.setVariable("package.total.files.count", integerFormat.format(pPackage.getTotalFiles()));
    templates.setVariable("package.total.classes.count", integerFormat.format(pPackage.getTotalClasses()));
    templates.setVariable("package.total.interfaces.count", integerFormat.format(pPackage.getTotalInterfaces()));
    templates.setVariable("package.total.methods.count", integerFormat.format(pPackage.getTotalMethods()));
    templates.setVariable("package.total.lines.count", integerFormat.format(pPackage.getTotalRawLines()));
    templates.setVariable("package.total.loc.count", integerFormat.format(pPackage.getTotalCodeLines()));
    templates.setVariable("package.total.bytes.count", integerFormat.format(pPackage.getTotalBytes()));
    // Ratios are percentages of the whole build: a package with 30 of the build's 120 files shows
    // "25.0".
    templates.setVariable("package.own.files.ratio", decimalFormat.format(((double)pPackage.getOwnFiles()/pBuild.getTotalFiles())*100.0));
    templates.setVariable("package.own.classes.ratio", decimalFormat.format(((double)pPackage.getOwnClasses()/pBuild.getTotalClasses())*100.0));
    templates.setVariable("package.own.interfaces.ratio", decimalFormat.format(((double)pPackage.getOwnInterfaces()/pBuild.getTotalInterfaces())*100.0));
    templates.setVariable("package.own.methods.ratio", decimalFormat.format(((double)pPackage.getOwnMethods()/pBuild.getTotalMethods())*100.0));
    templates.setVariable("package.own.lines.ratio", decimalFormat.format(((double)pPackage.getOwnRawLines()/pBuild.getTotalRawLines())*100.0));
    templates.setVariable("package.own.loc.ratio", decimalFormat.format(((double)pPackage.getOwnCodeLines()/pBuild.getTotalCodeLines())*100.0));
    templates.setVariable("package.own.bytes.ratio", decimalFormat.format(((double)pPackage.getOwnBytes()/pBuild.getTotalBytes())*100.0));
    templates.setVariable("package.total.files.ratio", decimalFormat.format(((double)pPackage.getTotalFiles()/pBuild.getTotalFiles())*100.0));
    templates.setVariable("package.total.classes.ratio", decimalFormat.format(((double)pPackage.getTotalClasses()/pBuild.getTotalClasses())*100.0));
    templates.setVariable("package.total.interfaces.ratio", decimalFormat.format(((double)pPackage.getTotalInterfaces()/pBuild.getTotalInterfaces())*100.0));
    templates.setVariable("package.total.methods.ratio", decimalFormat.format(((double)pPackage.getTotalMethods()/pBuild.getTotalMethods())*100.0));
    templates.setVariable("package.total.lines.ratio", decimalFormat.format(((double)pPackage.getTotalRawLines()/pBuild.getTotalRawLines())*100.0));
    templates.setVariable("package.total.loc.ratio", decimalFormat.format(((double)pPackage.getTotalCodeLines()/pBuild.getTotalCodeLines())*100.0));
    templates.setVariable("package.total.bytes.ratio", decimalFormat.format(((double)pPackage.getTotalBytes()/pBuild.getTotalBytes())*100.0));
    
    // ***************************
    // * calculate metrics
    // ***************************
    
    templates.setVariable("package.method-avg",
                          decimalFormat.format((double)pPackage.getOwnMethods()/pPackage.getOwnClasses()));
    // Averages and code ratio here use only the package's own counts, whereas the build versions
    // use totals.
    templates.setVariable("package.line-avg",
                          decimalFormat.format((double)pPackage.getOwnBytes()/pPackage.getOwnRawLines()));
    double ratio = (((double)pPackage.getOwnCodeLines()) / pPackage.getOwnRawLines()) * 100.0;
    templates.setVariable("package.code-ratio", decimalFormat.format(ratio));
    templates.setVariable("package.docu-ratio", decimalFormat.format(100.0 - ratio));
  }
  
  private void writePackagePage(PackageMetric pPackage)
    throws ReplacementException
  {
    // The current path ends with the item's parent, so its length is this page's depth, and its
    // index 1 must be the build.
    setPageRoot(metricIterator.curPath().length);
    setPackageVariables((BuildMetric)metricIterator.curPath()[1], pPackage, metricIterator.curPath());
    // Marks the package as loaded so the file pages that follow can reuse its variables.
    currentPackage = pPackage;

    // *****************************
    // * list the sub-packages and files
    // *****************************

    StringBuilder packageBuf = new StringBuilder();
    StringBuilder fileBuf = new StringBuilder();

    // Sub-packages contribute only their name, while file entries are filled with each file's full
    // variable set.
    for(Iterator<MetricItem> it = pPackage.getChildren(); it.hasNext();) {
      MetricItem entry = it.next();
      if(entry instanceof PackageMetric) {
        templates.setVariable("package.pkg.name", entry.getName());
        packageBuf.append(templates.fill("${package.pkg.entry}"));
      }
      else if(entry instanceof FileMetric) {
        setFileVariables((FileMetric)entry);
        fileBuf.append(templates.fill("${package.file.entry}"));
      }
    }
    templates.setVariable("package.pkg.list", packageBuf.toString());
    templates.setVariable("package.file.list", fileBuf.toString());
  }
  
  /**
   * Unlike package figures, file figures are not compared with the build; all come from the file
   * itself.
   */
  private void setFileVariables(FileMetric pFile)
  {
    templates.setVariable("file.name", pFile.getName());
    
    // **********************************
    // * count metrics of this file
    // **********************************
    
    templates.setVariable("file.classes", integerFormat.format(pFile.getTotalClasses()));
    templates.setVariable("file.interfaces", integerFormat.format(pFile.getTotalInterfaces()));
    templates.setVariable("file.methods", integerFormat.format(pFile.getTotalMethods()));
    templates.setVariable("file.lines", integerFormat.format(pFile.getTotalRawLines()));
    templates.setVariable("file.loc", integerFormat.format(pFile.getTotalCodeLines()));
    templates.setVariable("file.bytes", integerFormat.format(pFile.getTotalBytes()));

    // **********************************
    // * calculate metrics
    // **********************************

    templates.setVariable("file.method-avg",
                          decimalFormat.format((double)pFile.getTotalMethods()/pFile.getTotalClasses()));
    templates.setVariable("file.line-avg",
                          decimalFormat.format((double)pFile.getTotalBytes()/pFile.getTotalRawLines()));
    // Same code/docu split as for builds, applied to the file's lines.
    double ratio = (((double )pFile.getTotalCodeLines()) / pFile.getTotalRawLines()) * 100.0;
    templates.setVariable("file.code-ratio", decimalFormat.format(ratio));
    templates.setVariable("file.docu-ratio", decimalFormat.format(100.0 - ratio));
  }
  
  private void writeFilePage(FileMetric pFile)
    throws ReplacementException
  {
    // The path ends with the file's package and has the build at index 1; the casts below rely on
    // both.
    MetricItem path[] = metricIterator.curPath();
    // The path is one longer than the package's own, so length-1 gives file pages the same root
    // prefix as their package page.
    setPageRoot(path.length-1);

    PackageMetric pkg = (PackageMetric) path[path.length-1];
    // Trimming the package off the path yields the same ancestor chain the package page used.
    if(currentPackage != pkg) {
      currentPackage = pkg;
      MetricItem parentPath[] = new MetricItem[path.length-1];
      System.arraycopy(path, 0, parentPath, 0, parentPath.length);
      setPackageVariables((BuildMetric) path[1], currentPackage, parentPath);
    }

    // ***************************
    // * list the files
    // ***************************

    StringBuilder fileBuf = new StringBuilder();

    // Lists every sibling file, using the text variant for the file being rendered and the link
    // entry for the others.
    for(Iterator<MetricItem> it = pkg.getChildren(); it.hasNext();) {
      MetricItem entry = it.next();
      if(entry instanceof FileMetric) {
        setFileVariables((FileMetric)entry);
        if(entry == pFile ) {
          fileBuf.append(templates.fill("${file.file.text}"));
        }
        else
          fileBuf.append(templates.fill("${file.file.entry}"));
      }
    }
    templates.setVariable("file.file.list", fileBuf.toString());
    
    // The sibling loop left the last sibling's values loaded, so this restores the current file's
    // values for the page body.
    setFileVariables(pFile);
    // Dividing by 100 turns the later divisions into percentages of the file: with 40 methods
    // ratio is 0.4, and a class with 10 methods shows "25.0".
    double ratio = ((double) pFile.getTotalMethods()) / 100;
    double lineRatio = ((double) pFile.getTotalCodeLines()) / 100;
    
    StringBuilder classBuf = new StringBuilder();
    for(Iterator<MetricItem> it = pFile.getChildren(); it.hasNext();) {
      MetricItem entry = it.next();
      // The type name selects both the variable prefix and the entry template, so each such type
      // needs a matching ${file.<type>.entry} template.
      if(entry instanceof ClassMetric || entry instanceof InterfaceMetric) {
        String typeName = entry.getTypeName();
        templates.setVariable(typeName + ".name", entry.getName());
        templates.setVariable(typeName + ".methods.count", integerFormat.format(entry.getTotalMethods()));
        templates.setVariable(typeName + ".methods.ratio",
                              decimalFormat.format(((double) entry.getTotalMethods()) / ratio));
        templates.setVariable(typeName + ".loc.count", integerFormat.format(entry.getTotalCodeLines()));
        templates.setVariable(typeName + ".loc.ratio",
                              decimalFormat.format(((double) entry.getTotalCodeLines()) / lineRatio));
        classBuf.append(templates.fill("${file." + typeName + ".entry}"));

        for(Iterator<MetricItem> meths = entry.getChildren(); meths.hasNext();) {
          // Every child of a class or interface is cast to MethodMetric, and each method line is
          // appended right after its type's entry.
          MethodMetric meth = (MethodMetric) meths.next();
          templates.setVariable("method.name", meth.getName());
          templates.setVariable("method.loc.count", integerFormat.format(meth.getTotalCodeLines()));
          templates.setVariable("method.loc.ratio",
                                decimalFormat.format(((double) meth.getTotalCodeLines()) / lineRatio));
          classBuf.append(templates.fill("${file.method.entry}"));
        }
      }
    }
    templates.setVariable("file.class.list", classBuf.toString());
  }
  
  /**
   * Sets page.root to one "../" per level, e.g. 3 gives "../../../", so templates can reach files
   * at the report root.
   */
  private void setPageRoot(int pathLen)
  {
    StringBuilder pathBuf = new StringBuilder();
    for(int i = 0; i < pathLen; i++)
      pathBuf.append("../");
    templates.setVariable("page.root", pathBuf.toString());
  }
  
  private void generatePage(String pagename) 
    throws IOException, ReplacementException
  {
    if(logger.isDebugEnabled()) { logger.debug("generating " + pagename + " page"); }
    
    // The page variables hold references to this page type's keys, e.g. for "help" page.file
    // becomes ${help.file}, so the one ${page} template serves every page type.
    templates.setVariable("page.dir", "${" + pagename + ".dir}");
    templates.setVariable("page.file", "${" + pagename + ".file}");
    templates.setVariable("page.name", "${" + pagename + ".name}");
    templates.setVariable("page.help", "${" + pagename + ".help}");
    templates.setVariable("page.home", "${" + pagename + ".home}");
    templates.setVariable("page.body", "${" + pagename + "}");
    templates.setVariable("page.title", "${text." + pagename + "} ${" + pagename + ".name}");
    
    String data = templates.fill("${page}");
    String name = templates.fill("${page.file}");
    String path = templates.fill("${page.dir}");
    // Directory and file name are concatenated and resolved against targetDir.
    saveFile(data, path + name);
  }
  
  private void copyResource(String pResKey)
    throws IOException, ReplacementException
  {
    if(logger.isDebugEnabled()) { logger.debug("copying " + pResKey + " file"); }
    
    // The resource text comes from the pResKey template and its destination path from
    // pResKey.file.
    saveFile(templates.fill("${" + pResKey + "}"), templates.fill("${" + pResKey + ".file}"));
  }
  
  private void saveFile(String pData, String pPath)
    throws IOException
  {
    // Parent directories are created first so nested page paths can be written.
    File file = new File(targetDir, pPath);
    if(file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    if(logger.isDebugEnabled()) { logger.info("saving file to " + file); }
    
    // FileOutputStream replaces any existing file of that name.
    PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
    out.print(pData);
    out.flush();
    out.close();
    // PrintStream keeps write errors to itself; a page that was not written whole fails here.
    if(out.checkError()) { throw new IOException("cannot write " + file); }
  }
}
