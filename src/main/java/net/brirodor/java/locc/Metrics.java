/*
 * Models the root of a metrics tree, named after the project and starting with zero own counts,
 * whose children are builds added through addBuild. Copying, equality and totals come from the
 * base class.
 */
package net.brirodor.java.locc;

import net.brirodor.util.DuplicateTool;

/**
   Top-level element for metrics information.
 */
public final class Metrics extends MetricItem
{
    // constants

    public static final String TYPE_NAME = "metrics";

    private static final long serialVersionUID = -3146758584337880141L;


    // public constructors

    public Metrics(String pProjectName)
    {
        super(pProjectName);
    }

    public Metrics(Metrics pMetrics)
    {
        super(pMetrics);
    }

    // public methods

    @Override
    public Metrics duplicate()
    {
        return DuplicateTool.checkDuplicated(this, new Metrics(this));
    }

    @Override
    public final String getTypeName()
    {
        return (TYPE_NAME);
    }

    public final void addBuild(BuildMetric pBuildMetric)
    {
        super.addChild(pBuildMetric);
    }
}
