/*
 * Models one build as a node whose children are packages, with all own counts starting at zero.
 * Nested packages form a chain with one node per dotted segment, which getPackageSafely finds or
 * creates through the inherited name lookup.
 */
package net.brirodor.java.locc;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.StringTokenizer;

public final class BuildMetric extends MetricItem
{
    // constants

    public static final String TYPE_NAME = "build";

    private static final long serialVersionUID = -238785062866204200L;


    // public constructors

    public BuildMetric(String pBuildName)
    {
        super(pBuildName);
    }

    public BuildMetric(BuildMetric pBuildMetric)
    {
        super(pBuildMetric);
    }


    // public methods

    @Override
    public BuildMetric duplicate()
    {
        return DuplicateTool.checkDuplicated(this, new BuildMetric(this));
    }
    
    @Override
    public final String getTypeName()
    {
        return (TYPE_NAME);
    }

    public final void addPackage(PackageMetric pPackageMetric)
    {
        super.addChild(pPackageMetric);
    }

	// Walks the dotted package name, creating any missing package levels on the way.
	public PackageMetric getPackageSafely(String pPackageName)
	{
		ArgumentTool.nonEmptyString(pPackageName, "pPackageName");
		PackageMetric lMetric = null;
		MetricItem lParentItem = this;
		StringTokenizer lTokenizer = new StringTokenizer(pPackageName, ".");
		while (lTokenizer.hasMoreTokens())
		{
			String lToken = lTokenizer.nextToken();
			// Each segment is looked up only among the current level's children, so "a.b" finds
			// "a" under the build and then "b" under "a".
			lMetric = (PackageMetric)lParentItem.getChild(lToken);
			if (lMetric == null)
			{
				lMetric = new PackageMetric(lToken);
				lParentItem.addChild(lMetric);
			}
			lParentItem = lMetric;
		}
		// Returns the node for the last segment; existing levels are reused, so a second call with
		// the same name returns the same object.
		return (lMetric);
	}
}
