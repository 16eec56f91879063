// Stand-in for the App Inventor runtime's YailList (a list in the blocks language), which the
// host program that loads this extension provides; only the members that Util calls.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;

public class YailList extends ArrayList<Object> {

  static final long serialVersionUID = 1L;

  /** Makes a list of the given items, in order. */
  public static YailList makeList(Object[] objects) {
    YailList list = new YailList();
    list.addAll(Arrays.asList(objects));
    return list;
  }
}
