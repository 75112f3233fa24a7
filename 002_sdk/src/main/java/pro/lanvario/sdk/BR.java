// Stands in for the BR class that the data-binding compiler generates from the layouts' variables.
package pro.lanvario.sdk;

/** Ids of the bindable properties: the variables of tool_view (0 means all). */
public class BR {
  public static final int _all = 0;

  public static final int clickHandler = 1;

  public static final int toolModel = 2;
}
