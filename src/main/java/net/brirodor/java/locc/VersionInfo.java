/*
 * Supplies this program's version details to the base class and passes command-line arguments to
 * its doMain through one shared instance.
 */
package net.brirodor.java.locc;

import net.brirodor.util.VersionInfoBase;

public final class VersionInfo extends VersionInfoBase
{
  public static final VersionInfo INSTANCE = new VersionInfo();

  public static void main(String pArgs[])
  {
    INSTANCE.doMain(pArgs);
  }

  private VersionInfo()
  {
    super("Example Author (private), Example Country", "0.19.784", "alpha");
  }
}
