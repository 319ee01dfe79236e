/*
 * Models a class node that has only its own code-line count and holds method nodes as children. It
 * reports child names as not unique, so the base class builds no name map for it. As a result,
 * getChild on a class always returns null, and overloaded methods can sit side by side in the
 * child list.
 */
package net.brirodor.java.locc;

import net.brirodor.util.DuplicateTool;

public final class ClassMetric extends MetricItem
{
    // constants

    public static final String TYPE_NAME = "class";

    private static final long serialVersionUID = -8672783933617912172L;


    // public constructors

    public ClassMetric(String pClassName, int pnCodeLines)
    {
        super(pClassName, pnCodeLines);
    }

    public ClassMetric(ClassMetric pClassMetric)
    {
        super(pClassMetric);
    }
    // public methods

    @Override
    public ClassMetric duplicate()
    {
        return DuplicateTool.checkDuplicated(this, new ClassMetric(this));
    }

    @Override
    public final String getTypeName()
    {
        return (TYPE_NAME);
    }

    // methods of a class may be overloaded, so names need not be unique
    @Override
    public boolean areChildNamesUnique()
    {
        return false;
    }

    public final void addMethod(MethodMetric pMethodMetric)
    {
        super.addChild(pMethodMetric);
    }
}
