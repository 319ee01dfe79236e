/*
 * Orders metric items for sorting child lists: nulls first, then by kind in the fixed rank
 * metrics, build, package, file, interface, class, method, then by name, and finally by own code
 * lines, bytes and raw lines. Children and totals take no part, so two items that differ only
 * there compare as 0.
 */
package net.brirodor.java.locc;

import java.util.Comparator;

import net.brirodor.util.CompareTool;

public final class MetricItemComparator implements Comparator<MetricItem>
{
	// Construction.
	
	public MetricItemComparator()
	{
	}


	// Comparator overrides.

	@Override
	public int compare(MetricItem pO1, MetricItem pO2) throws ClassCastException
	{
		// Null sorts before any item, and two nulls are equal.
		if ((pO1 == null) && (pO2 == null))
			return (0);
		if ((pO1 == null) && (pO2 != null))
			return (-1);
		if ((pO1 != null) && (pO2 == null))
			return (1);
		int lnCompareResult;
		// A package (rank 2) sorts before a class (rank 5) whatever their names; a kind not in the
		// chain below gets -1 and sorts before all the listed kinds.
		lnCompareResult = CompareTool.compare(getTypeOrder(pO1), getTypeOrder(pO2));
		if (lnCompareResult != 0)
			return (lnCompareResult);
		lnCompareResult = CompareTool.compare(pO1.getName(), pO2.getName());
		if (lnCompareResult != 0)
			return (lnCompareResult);
		// Items with the same name, such as overloaded methods, fall through to the counts.
		lnCompareResult = CompareTool.compare(pO1.getOwnCodeLines(), pO2.getOwnCodeLines());
		if (lnCompareResult != 0)
			return (lnCompareResult);
		lnCompareResult = CompareTool.compare(pO1.getOwnBytes(), pO2.getOwnBytes());
		if (lnCompareResult != 0)
			return (lnCompareResult);
		lnCompareResult = CompareTool.compare(pO1.getOwnRawLines(), pO2.getOwnRawLines());
		if (lnCompareResult != 0)
			return (lnCompareResult);
		return (0);
	}


	// Helpers.

	private int getTypeOrder(MetricItem pItem)
	{
        int lObjectPos = -1;
        if (pItem instanceof MethodMetric)
            lObjectPos = METHOD_METRIC_ORDER;
        else if (pItem instanceof ClassMetric)
            lObjectPos = CLASS_METRIC_ORDER;
        else if (pItem instanceof FileMetric)
            lObjectPos = FILE_METRIC_ORDER;
        else if (pItem instanceof InterfaceMetric)
            lObjectPos = INTERFACE_METRIC_ORDER;
        else if (pItem instanceof PackageMetric)
            lObjectPos = PACKAGE_METRIC_ORDER;
        else if (pItem instanceof BuildMetric)
            lObjectPos = BUILD_METRIC_ORDER;
        else if (pItem instanceof Metrics)
            lObjectPos = FULL_METRIC_ORDER;
        

		return (lObjectPos);
	}
    
    /**
     * Only the relative order of these ranks matters; getTypeOrder maps each concrete class to one
     * of them.
     */
    public static final int FULL_METRIC_ORDER = 0;
    public static final int BUILD_METRIC_ORDER = 1;
    public static final int PACKAGE_METRIC_ORDER = 2;
    public static final int FILE_METRIC_ORDER = 3;
    public static final int INTERFACE_METRIC_ORDER = 4;
    public static final int CLASS_METRIC_ORDER = 5;
    public static final int METHOD_METRIC_ORDER = 6;
}
