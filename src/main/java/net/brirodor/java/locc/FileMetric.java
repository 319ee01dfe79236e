/*
 * Models a source file node, the only kind here built with all three own counts (bytes, raw lines,
 * code lines), holding class and interface nodes as children. Classes and interfaces share one
 * child list and one name map, so if a class and an interface have the same name, only the one
 * added later is reachable through getChild.
 */
package net.brirodor.java.locc;

import net.brirodor.util.DuplicateTool;

public final class FileMetric extends MetricItem
{
    // constants

    public static final String TYPE_NAME = "file";

    private static final long serialVersionUID = 1941015948999152240L;


    // public constructors

    public FileMetric(String pFileName, int pnBytes, int pnRawLines, int pnCodeLines)
    {
        super(pFileName, pnBytes, pnRawLines, pnCodeLines);
    }

    public FileMetric(FileMetric pFileMetric)
    {
        super(pFileMetric);
    }
    // public methods

    @Override
    public FileMetric duplicate()
    {
        return DuplicateTool.checkDuplicated(this, new FileMetric(this));
    }

    @Override
    public final String getTypeName()
    {
        return (TYPE_NAME);
    }

    public final void addInterface(InterfaceMetric pInterfaceMetric)
    {
        super.addChild(pInterfaceMetric);
    }

    public final void addClass(ClassMetric pClassMetric)
    {
        super.addChild(pClassMetric);
    }
}
