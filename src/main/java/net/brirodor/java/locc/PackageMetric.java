package net.brirodor.java.locc;

import java.util.Iterator;

import net.brirodor.util.DuplicateTool;

/**
 * Represents a directory or named package(s) set in JMetrics.
 * The children of a package are other packages and files
 */
public final class PackageMetric extends MetricItem {

  /**
   * ID for serializable classes, as recommended by {@link java.io.Serializable}.
   */
  private static final long serialVersionUID = -7439848983508177699L;

  /**
   * Tag name for package to use for XML.
   */
  public static final String TYPE_NAME = "package";

  /**
   * Constructs a new instance with the specified name.
   *
   * @param pName name of metrics item.
   */
  public PackageMetric(String pName) {
    // All stored counts start at 0; the own getters below compute them from children instead.
    super(pName, 0, 0, 0);
  }

  /**
   * Constructs a new instance from the specified instance.
   *
   * @param pItem item to copy.
   */
  public PackageMetric(PackageMetric pItem) {
    super(pItem);
  }

  /** {@inheritDoc} */
  @Override
  public PackageMetric duplicate() {
    return DuplicateTool.checkDuplicated(this, new PackageMetric(this));
  }

  /** {@inheritDoc} */
  @Override
  public final String getTypeName() {
    return TYPE_NAME;
  }

  /**
   * Add package child.
   *
   * @param pChild new item to add.
   */
  public final void addPackage(PackageMetric pChild) {
    // Packages and files share one child list, so the own getters tell them apart by type.
    super.addChild(pChild);
  }

  /**
   * Add file child.
   *
   * @param pChild new item to add.
   */
  public final void addFile(FileMetric pChild) {
    super.addChild(pChild);
  }

  /**
   * Calculate the bytes of this package from its direct non-package children.
   *
   * @return the sum of the {@link #getTotalBytes() totals} of all children that are not packages.
   */
  @Override
  public long getOwnBytes() {
    // Only direct non-package children count, each with its total; sub-packages are left out. For
    // example, files of 100 and 50 bytes plus a sub-package of 300 give 150.
    long lOwnBytes = 0;
    for (Iterator<MetricItem> itr = getChildren(); itr.hasNext();) {
      MetricItem item = itr.next();
      if (!(item instanceof PackageMetric)) {
        lOwnBytes += item.getTotalBytes();
      }
    }
    return lOwnBytes;
  }

  /**
   * Calculate the raw lines of this package from its direct non-package children.
   *
   * @return the sum of the {@link #getTotalRawLines() totals} of all children that are not packages.
   */
  @Override
  public long getOwnRawLines() {
    // Same rule as getOwnBytes, applied to raw lines.
    long lOwnRawLines = 0;
    for (Iterator<MetricItem> itr = getChildren(); itr.hasNext();) {
      MetricItem item = itr.next();
      if (!(item instanceof PackageMetric)) {
        lOwnRawLines += item.getTotalRawLines();
      }
    }
    return lOwnRawLines;
  }

  /**
   * Calculate the code lines of this package from its direct non-package children.
   *
   * @return the sum of the {@link #getTotalCodeLines() totals} of all children that are not packages.
   */
  @Override
  public long getOwnCodeLines() {
    // Same rule as getOwnBytes, applied to code lines.
    long lOwnCodeLines = 0;
    for (Iterator<MetricItem> itr = getChildren(); itr.hasNext();) {
      MetricItem item = itr.next();
      if (!(item instanceof PackageMetric)) {
        lOwnCodeLines += item.getTotalCodeLines();
      }
    }
    return lOwnCodeLines;
  }
}
