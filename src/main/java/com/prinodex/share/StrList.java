/*
 * A string list with typed access to one element and to an array of all.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.Collection;

/**
A list of strings.

*/
public class StrList extends ArrayList<String> {

  public StrList() {
    }

  /**
   * Starts with the strings of from, in their order.
   */
  public StrList(Collection<String> from) {
    super(from);
    }

  public String getS(int ind)         { return get(ind); }

  public String[] toArrayS()          { return toArray(new String[size()]); }
  }
