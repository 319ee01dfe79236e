/*
 * Holds the node logic shared by the metrics tree: a validated name, three non-negative own
 * counts, an ordered child list, and, when child names are unique, a name-to-child map kept
 * alongside the list. Subtree totals are computed on first read and cached. addChild and the
 * own-count setters mark them stale, but only on the node they are called on, so ancestors keep
 * totals cached before the change. Own-kind counts stop at package children, while total counts
 * descend the whole subtree. Equality and hashing use the name, own counts, children and map,
 * never the cached totals.
 */
package net.brirodor.java.locc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.Assignable;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.NamedItem;

/**
   Base class of all nodes in a metrics tree. Holds the item's own counts,
   its children and lazily computed totals over the subtree.
 */
public abstract class MetricItem implements Assignable<MetricItem>, Duplicatable<MetricItem>, NamedItem, Serializable
{
    // constants

    private static final long serialVersionUID = -1804030779767701798L;


    // public methods

    @Override
    public abstract MetricItem duplicate();


    // Assignable interface methods

    @Override
    public final void assign(MetricItem pSrc)
    {
        // Only the exact same concrete class may be assigned, so a ClassMetric cannot receive a
        // MethodMetric even though both are MetricItems; assigning an item to itself does nothing.
        if (getClass() != pSrc.getClass())
            throw (new ClassCastException("cannot assign " + pSrc.getClass() + " to " + getClass()));
        if (pSrc != this)
            doAssign(pSrc);
    }

    /**
     * Subclasses can override this to copy more state; the base version replaces every field,
     * including cached totals and children, through copyFrom.
     */
    protected void doAssign(Object pSrc)
    {
        copyFrom((MetricItem)pSrc);
    }


    // Object overrides

    @Override
    final public boolean equals(Object pOther)
    {
        if (pOther == this)
            return (true);
        // Requires the exact same class, matching the rule in assign, so items of different kinds
        // are never equal even when their fields match.
        if ((pOther == null) || (getClass() != pOther.getClass()))
            return (false);
        return (isEqual(pOther));
    }

    protected boolean isEqual(Object pOther)
    {
        MetricItem lOther = (MetricItem)pOther;
        // Cached totals are left out, so an item whose totals have been read still equals an
        // identical one whose totals are stale; children are compared in list order.
        return (EqualTool.equals(mName, lOther.mName) &&
                EqualTool.equals(mnOwnBytes, lOther.mnOwnBytes) &&
                EqualTool.equals(mnOwnRawLines, lOther.mnOwnRawLines) &&
                EqualTool.equals(mnOwnCodeLines, lOther.mnOwnCodeLines) &&
                EqualTool.equals(mChildren, lOther.mChildren) &&
                EqualTool.equals(mNameMap, lOther.mNameMap));
    }

    @Override
    final public int hashCode()
    {
        // Mixing in the class hash keeps a class and a method with the same name and counts from
        // hashing alike; like equals, it ignores cached totals.
        return (HashTool.combine(getClass().hashCode(), computeHashCode()));
    }

    protected int computeHashCode()
    {
        return (HashTool.combine(new int[]
            {
                HashTool.compute(mName),
                HashTool.compute(mnOwnBytes),
                HashTool.compute(mnOwnRawLines),
                HashTool.compute(mnOwnCodeLines),
                HashTool.compute(mChildren),
                HashTool.compute(mNameMap)
            }));
    }


    @Override
    public String toString()
    {
        // Prints the type, name, own bytes, raw lines, code lines and child count; for example, a
        // class Foo with 12 code lines and 3 methods gives class-Foo:0/0/12/3.
        return (getTypeName() + "-" + mName + ":" + mnOwnBytes + "/" + mnOwnRawLines + "/" + mnOwnCodeLines + "/" + mChildren.size());
    }
    public String toFullString()
    {
        // The list's toString calls each child's plain toString, so grandchildren are not printed.
        return (toString() + ":" + mChildren.toString());
    }
    // protected constructors

    protected MetricItem(String pName)
    {
        this(pName, 0, 0, 0);
    }

    protected MetricItem(String pName, long pnCodeLines)
    {
        this(pName, 0, 0, pnCodeLines);
    }

    protected MetricItem(String pName, long pnBytes, long pnRawLines, long pnCodeLines)
    {
        // The name must be non-empty.
        mName = ArgumentTool.nonEmptyString(pName, "pName");
        // Own counts are non-negative, so every computed total is too and can never be mistaken
        // for the stale marker.
        mnOwnBytes = ArgumentTool.nonNegativeValue(pnBytes, "pnOwnBytes");
        mnOwnRawLines = ArgumentTool.nonNegativeValue(pnRawLines, "pnOwnRawLines");
        mnOwnCodeLines = ArgumentTool.nonNegativeValue(pnCodeLines, "pnOwnCodeLines");
        // totals are computed on demand; -1 marks them as not yet computed
        mnTotalPackages = -1;
        mnTotalFiles = -1;
        mnTotalClasses = -1;
        mnTotalInterfaces = -1;
        mnTotalMethods = -1;
        mnTotalBytes = -1;
        mnTotalRawLines = -1;
        mnTotalCodeLines = -1;
        mChildren = new ArrayList<MetricItem>();
        // The map exists only when the concrete class reports unique child names; this runs during
        // construction, so an override must return a constant without using subclass fields.
        if (areChildNamesUnique() == true)
            mNameMap = new HashMap<String, MetricItem>();
    }

    protected MetricItem(MetricItem pMetricItem)
    {
        // The map must exist before copyFrom, which refills it only when it is non-null.
        if (areChildNamesUnique() == true)
            mNameMap = new HashMap<String, MetricItem>();
        copyFrom(pMetricItem);
    }


    // private methods

    private void copyFrom(MetricItem pSrc)
    {
        mName = pSrc.mName;
        mnOwnBytes = pSrc.mnOwnBytes;
        mnOwnRawLines = pSrc.mnOwnRawLines;
        mnOwnCodeLines = pSrc.mnOwnCodeLines;
        mnTotalPackages = pSrc.mnTotalPackages;
        mnTotalFiles = pSrc.mnTotalFiles;
        mnTotalClasses = pSrc.mnTotalClasses;
        mnTotalInterfaces = pSrc.mnTotalInterfaces;
        mnTotalMethods = pSrc.mnTotalMethods;
        mnTotalBytes = pSrc.mnTotalBytes;
        mnTotalRawLines = pSrc.mnTotalRawLines;
        mnTotalCodeLines = pSrc.mnTotalCodeLines;
        // The child list is rebuilt through DuplicateTool, and the name map below is filled from
        // that new list, so it refers to the same objects as this item's children; when names
        // repeat, the later child wins.
        mChildren = DuplicateTool.duplicateList(pSrc.mChildren);
        if (mNameMap != null)
        {
            mNameMap.clear();
            Iterator<MetricItem> lChildIterator = getChildren();
            while (lChildIterator.hasNext())
            {
                MetricItem lChild = lChildIterator.next();
                mNameMap.put(lChild.getName(), lChild);
            }
        }

    }

    public abstract String getTypeName();

    final public String getName()
    {
        return (mName);
    }
    private String mName;

    public long getOwnBytes()
    {
        return (mnOwnBytes);
    }

    final void setOwnBytes(long pnOwnBytes)
    {
        mnOwnBytes = ArgumentTool.nonNegativeValue(pnOwnBytes, "pnOwnBytes");
        // Only this item's byte total is marked stale; the raw-line and code-line totals are
        // unaffected, and ancestors keep whatever totals they cached.
        mnTotalBytes = -1l;
    }
    private long mnOwnBytes;


	
    public long getOwnRawLines()
    {
        return (mnOwnRawLines);
    }

    final void setOwnRawLines(long pnOwnRawLines)
    {
        mnOwnRawLines = ArgumentTool.nonNegativeValue(pnOwnRawLines, "pnOwnRawLines");
        mnTotalRawLines = -1l;
    }
    private long mnOwnRawLines;
	
	

	public long getOwnCodeLines()
	{
		return (mnOwnCodeLines);
	}
	
	final void setOwnCodeLines(long pnOwnCodeLines)
	{
		mnOwnCodeLines = ArgumentTool.nonNegativeValue(pnOwnCodeLines, "pnOwnCodeLines");
        mnTotalCodeLines = -1l;
	}
	private long mnOwnCodeLines;

    /**
     * Subclasses return false when siblings may share a name, which decides at construction
     * whether a name map is kept.
     */
    public boolean areChildNamesUnique()
    {
        return (true);
    }
    
    final public int getChildCount()
    {
        return (mChildren.size());
    }

	final public MetricItem getChild(String pName)
	{
		ArgumentTool.nonEmptyString(pName, "pName");
		MetricItem lChild = null;
		// Without a name map, lookups always return null, even when a child with that name is in
		// the list.
		if (mNameMap != null)
			lChild = mNameMap.get(pName);
		return (lChild);
	}
    
    final public MetricItemIterator iterator()
    {
        return (new MetricItemIterator(this));
    }

	final public Iterator<MetricItem> getChildren()
	{
		// The unmodifiable view stops callers from removing children, and the order is the live
		// list order; adding a child while this iterator is open fails fast, as with any ArrayList
		// iterator.
		return (Collections.<MetricItem>unmodifiableList(mChildren).iterator());
	}

	final public void sortChildren(boolean pbIncludeDescendants)
	{
		if (mChildren.size() > 1)
		{
			// Orders by kind, then name, then own code lines, bytes and raw lines; the name map is
			// keyed by name, so it stays valid after the reorder.
			Collections.sort(mChildren, new MetricItemComparator());
		}
		if (pbIncludeDescendants)
		{
			Iterator<MetricItem> lChildren = getChildren();
			while (lChildren.hasNext())
			{
				MetricItem lChild = lChildren.next();
				// Recursing makes the whole subtree sorted, not just this level.
				lChild.sortChildren(pbIncludeDescendants);
			}
		}
	}

    final protected void addChild(MetricItem pChild)
    {
        ArgumentTool.nonNullArgument(pChild, "pChild");

        // Names are not checked for repeats: the child is always appended, and in a name map it
        // replaces an older child of the same name, which stays in the list.
        mChildren.add(pChild);
        if (mNameMap != null)
            mNameMap.put(pChild.getName(), pChild);

        // All eight cached totals of this item go stale, since the new child can change any of
        // them.
        mnTotalPackages = -1;
        mnTotalFiles = -1;
        mnTotalClasses = -1;
        mnTotalInterfaces = -1;
        mnTotalMethods = -1;
        mnTotalBytes = -1;
        mnTotalRawLines = -1;
        mnTotalCodeLines = -1;
    }
	private ArrayList<MetricItem> mChildren;
    private HashMap<String, MetricItem> mNameMap;
    
	public final long getOwnPackages()
	{
		// Counts only direct package children and looks inside no child.
		long lnOwnPackages = 0;
		Iterator<MetricItem> lItems = getChildren();
		while (lItems.hasNext())
		{
			MetricItem lItem = lItems.next();
			if (lItem instanceof PackageMetric)
				lnOwnPackages++;
		}
		return (lnOwnPackages);
	}

	public final long getOwnFiles()
	{
		long lnOwnFiles = 0;
		Iterator<MetricItem> lChildren = getChildren();
		while (lChildren.hasNext())
		{
			MetricItem lChild= lChildren.next();
			// File children count one each and are not searched further; packages are skipped
			// entirely, and other children are searched for files beneath them.
			if (lChild instanceof FileMetric)
				lnOwnFiles++;
			else if (lChild instanceof PackageMetric)
				;
            else
				lnOwnFiles += lChild.getOwnFiles();
		}
		return (lnOwnFiles);
	}

	public final long getOwnClasses()
	{
		long lnOwnClasses = 0;
		Iterator<MetricItem> lChildren = getChildren();
		while (lChildren.hasNext())
		{
			MetricItem lChild= lChildren.next();
			// For a package holding a file F with classes A and B plus a subpackage P, this gives
			// 2: F is searched, A and B count, and P is skipped.
			if (lChild instanceof ClassMetric)
				lnOwnClasses++;
			else if (lChild instanceof PackageMetric)
				;
            else
				lnOwnClasses += lChild.getOwnClasses();
		}
		return (lnOwnClasses);
	}

	public final long getOwnInterfaces()
	{
		long lnOwnInterfaces = 0;
		Iterator<MetricItem> lChildren = getChildren();
		while (lChildren.hasNext())
		{
			MetricItem lChild= lChildren.next();
			if (lChild instanceof InterfaceMetric)
				lnOwnInterfaces++;
			else if (lChild instanceof PackageMetric)
				;
            else
				lnOwnInterfaces += lChild.getOwnInterfaces();
		}
		return (lnOwnInterfaces);
	}

	public final long getOwnMethods()
	{
		long lnOwnMethods = 0;
		Iterator<MetricItem> lItems = getChildren();
		while (lItems.hasNext())
		{
			MetricItem lItem = lItems.next();
			// Methods inside classes inside files are reached by descending, so a file with two
			// classes of three methods each reports 6.
			if (lItem instanceof MethodMetric)
				lnOwnMethods++;
			else if (lItem instanceof PackageMetric)
				;
            else
				lnOwnMethods += lItem.getOwnMethods();
		}
		return (lnOwnMethods);
	}

	public final long getTotalPackages()
	{
		// A negative value means stale; the loop adds one per package child plus that child's own
		// total, so a build holding package a with subpackage b gets 1 + 1 = 2.
		if (mnTotalPackages < 0)
		{
			mnTotalPackages = 0;
			Iterator<MetricItem> lItems = getChildren();
			while (lItems.hasNext())
			{
				MetricItem lItem = lItems.next();
				if (lItem instanceof PackageMetric)
					mnTotalPackages++;
				mnTotalPackages += lItem.getTotalPackages();
			}
		}
		return (mnTotalPackages);
	}
	private long mnTotalPackages;

	public final long getTotalFiles()
	{
		if (mnTotalFiles < 0)
		{
			mnTotalFiles = 0;
			Iterator<MetricItem> lItems = getChildren();
			while (lItems.hasNext())
			{
				MetricItem lItem = lItems.next();
				// Unlike getOwnFiles, matching children are also descended into, and packages are
				// not skipped.
				if (lItem instanceof FileMetric)
					mnTotalFiles++;
				mnTotalFiles += lItem.getTotalFiles();
			}
		}
		return (mnTotalFiles);
	}
	private long mnTotalFiles;

	public final long getTotalClasses()
	{
		if (mnTotalClasses < 0)
		{
			mnTotalClasses = 0;
			Iterator<MetricItem> lItems = getChildren();
			while (lItems.hasNext())
			{
				MetricItem lItem = lItems.next();
				if (lItem instanceof ClassMetric)
					mnTotalClasses++;
				mnTotalClasses += lItem.getTotalClasses();
			}
		}
		return (mnTotalClasses);
	}
	private long mnTotalClasses;

	public final long getTotalInterfaces()
	{
		if (mnTotalInterfaces < 0)
		{
			mnTotalInterfaces = 0;
			Iterator<MetricItem> lItems = getChildren();
			while (lItems.hasNext())
			{
				MetricItem lItem = lItems.next();
				if (lItem instanceof InterfaceMetric)
					mnTotalInterfaces++;
				mnTotalInterfaces += lItem.getTotalInterfaces();
			}
		}
		return (mnTotalInterfaces);
	}
	private long mnTotalInterfaces;

	public final long getTotalMethods()
	{
		if (mnTotalMethods < 0)
		{
			mnTotalMethods = 0;
			Iterator<MetricItem> lItems = getChildren();
			while (lItems.hasNext())
			{
				MetricItem lItem = lItems.next();
				if (lItem instanceof MethodMetric)
					mnTotalMethods++;
				mnTotalMethods += lItem.getTotalMethods();
			}
		}
		return (mnTotalMethods);
	}
	private long mnTotalMethods;

	public final long getTotalBytes()
	{
		if (mnTotalBytes < 0)
		{
			// Starts from this item's own bytes and adds each child's full subtree total.
			mnTotalBytes = mnOwnBytes;
			Iterator<MetricItem> lChildren = getChildren();
			while (lChildren.hasNext())
			{
				MetricItem lChild = lChildren.next();
				mnTotalBytes += lChild.getTotalBytes();
			}
		}
		return (mnTotalBytes);
	}
	private long mnTotalBytes;
	
	public final long getTotalRawLines()
	{
		if (mnTotalRawLines < 0)
		{
			mnTotalRawLines = mnOwnRawLines;
			Iterator<MetricItem> lChildren = getChildren();
			while (lChildren.hasNext())
			{
				MetricItem lChild = lChildren.next();
				mnTotalRawLines += lChild.getTotalRawLines();
			}
		}
		return (mnTotalRawLines);
	}
	private long mnTotalRawLines;
	
	public final long getTotalCodeLines()
	{
		if (mnTotalCodeLines < 0)
		{
			mnTotalCodeLines = mnOwnCodeLines;
			Iterator<MetricItem> lChildren = getChildren();
			while (lChildren.hasNext())
			{
				MetricItem lChild = lChildren.next();
				mnTotalCodeLines += lChild.getTotalCodeLines();
			}
		}
		return (mnTotalCodeLines);
	}
	private long mnTotalCodeLines;

	
	// Removes the code lines counted in the subtree from this item's own count, never going below zero.
	final void subtractChildrenFromOwnCounts()
	{
		// Only code lines are adjusted; bytes and raw lines stay as they are.
		Iterator<MetricItem> lChildren = getChildren();
		while (lChildren.hasNext())
		{
			MetricItem lChild = lChildren.next();
			// The child is processed first, so its total already reflects its own subtraction when
			// it is read below.
			lChild.subtractChildrenFromOwnCounts();
			// For example, a file with 100 own code lines holds a class with 60, whose one method
			// has 45: the class drops to 15 and totals 15 + 45 = 60, and the file drops to 40, so
			// the file still totals 100.
			if (mnOwnCodeLines >= lChild.getTotalCodeLines())
			{
				mnOwnCodeLines -= lChild.getTotalCodeLines();
			}
			else
			{
				mnOwnCodeLines = 0;
			}
		}
		// The own count may have changed, so the cached total is recomputed on the next read.
		mnTotalCodeLines = -1;
	}
    
	
}
