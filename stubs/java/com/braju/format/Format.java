// STAND-IN for the third-party printf library's Format: hands the format and its Parameters
// on to String.format.
package com.braju.format;

public final class Format {

  public static String sprintf(String format, Parameters params) {
    return String.format(format, params._values.toArray());
    }
  }
