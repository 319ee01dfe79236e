/*
 * Models a method node, a leaf with only its own code-line count, with bytes and raw lines
 * starting at zero. Its TYPE_NAME is what toString prints first, and the comparator ranks methods
 * after every other kind.
 */
package net.brirodor.java.locc;

import net.brirodor.util.DuplicateTool;

public final class MethodMetric extends MetricItem
{
    // constants
    public static final String TYPE_NAME = "method";

    private static final long serialVersionUID = 432084223041945968L;


    // public constructors

    public MethodMetric(String pMethodName, int pnCodeLines)
    {
        super(pMethodName, pnCodeLines);
    }

    public MethodMetric(MethodMetric pMethodMetric)
    {
        super(pMethodMetric);
    }
    // public methods

    @Override
    public MethodMetric duplicate()
    {
        return DuplicateTool.checkDuplicated(this, new MethodMetric(this));
    }

    @Override
    public final String getTypeName()
    {
        return (TYPE_NAME);
    }
}
