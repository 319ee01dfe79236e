package net.brirodor.java.locc;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.DirInfo;
import net.brirodor.util.DirInfoDirectory;
import net.brirodor.util.DirInfoFile;
import net.brirodor.util.DirInfoHelper;
import net.brirodor.util.Logger;

/** Helper class to merge {@link Metrics} with {@link DirInfo}. */
public final class MetricsDirInfoHelper {

  /** logger for this class. */
  private static final Logger logger = Logger.getLogger(MetricsDirInfoHelper.class);


  /** private constructor since this is a static helper class. */
  private MetricsDirInfoHelper() {
  }

  /**
   * Merges metrics, containing all the information not measured by jMetrics, with collected directory
   * information. FileMetrics for which there is no found DirInfoFile entry result in an info() log message and
   * keep their file size and raw lines unchanged.
   *
   * @param pMetrics metrics to merge.
   * @param pDirInfo directory information.
   */
  public static void merge(MetricItem pMetrics, DirInfoDirectory pDirInfo) {
    ArgumentTool.nonNullArgument(pMetrics, "pMetrics");
    ArgumentTool.nonNullArgument(pDirInfo, "pDirInfo");
    // The iterator walks the whole tree; only FileMetric nodes are merged, and all others are
    // passed over.
    MetricItemIterator iterator = pMetrics.iterator();
    while (iterator.hasNext()) {
      MetricItem metricItem = iterator.next();
      if (metricItem instanceof FileMetric) {
        FileMetric metricFile = (FileMetric) metricItem;
        DirInfo treeInfo = new DirInfoFile(metricFile.getName());
        // insert implicit directories into path
        MetricItem[] parents = iterator.curPath();
        // Walking the ancestors from nearest to farthest wraps the file in one directory per
        // package, innermost first. For example, package "util" over "A.java" gives directory
        // "util" holding "A.java". Non-package ancestors add no level, and a package name is used
        // whole as a single directory.
        for (int i = parents.length; i > 0; i--) {
          MetricItem item = parents[i - 1];
          if (item instanceof PackageMetric) {
            DirInfoDirectory dir = new DirInfoDirectory(item.getName());
            dir.addEntry(treeInfo);
            treeInfo = dir;
          }
        }
        if (logger.isDebugEnabled()) logger.debug("searching for " + DirInfoHelper.format(treeInfo));
        // try to find tree
        DirInfo fileInfo = DirInfoHelper.find(pDirInfo, treeInfo);
        // A match that is a directory counts as not found. Only size and raw lines are copied;
        // code lines stay as parsed.
        if ((fileInfo != null) && fileInfo.isFile()) {
          DirInfoFile info = (DirInfoFile) fileInfo;
          metricFile.setOwnBytes(info.getSize());
          metricFile.setOwnRawLines(info.getLines());
        } else {
          if (logger.isInfoEnabled())
            logger.info("not found: " + DirInfoHelper.format(treeInfo));
        }
      }
    }
  }

}
