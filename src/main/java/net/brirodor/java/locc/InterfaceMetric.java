/*
 * Models an interface node that has only its own code-line count, with bytes and raw lines
 * starting at zero. It offers no typed add method, so it has no children unless one is added
 * through the base class.
 */
package net.brirodor.java.locc;

import net.brirodor.util.DuplicateTool;

public final class InterfaceMetric extends MetricItem
{
    // constants

    public static final String TYPE_NAME = "interface";

    private static final long serialVersionUID = -6321328230167539232L;


    // public constructors

    public InterfaceMetric(String pInterfaceName, int pnCodeLines)
    {
        super(pInterfaceName, pnCodeLines);
    }

    public InterfaceMetric(InterfaceMetric pInterfaceMetric)
    {
        super(pInterfaceMetric);
    }
    // public methods

    @Override
    public InterfaceMetric duplicate()
    {
        return DuplicateTool.checkDuplicated(this, new InterfaceMetric(this));
    }

    @Override
    public final String getTypeName()
    {
        return (TYPE_NAME);
    }
}
