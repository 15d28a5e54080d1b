// STAND-IN for the third-party printf library's Parameters: the values for Format.sprintf, in
// order.
package com.braju.format;

import java.util.ArrayList;
import java.util.List;

public class Parameters {

  final List<Object>
    _values = new ArrayList<Object>();

  public Parameters add(Object value) {
    _values.add(value);
    return this;
    }
  }
