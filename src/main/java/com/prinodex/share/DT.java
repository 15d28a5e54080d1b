package com.prinodex.share;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
The date and time now.

*/
public final class DT {

  /** {yyyy-mm-dd, hh:mm:ss} of now. */
  public static String[] iso() {
    LocalDateTime
      now = LocalDateTime.now();
    return new String[] {
      now.format(DateTimeFormatter.ISO_LOCAL_DATE),
      now.format(DateTimeFormatter.ofPattern("HH:mm:ss")) };
    }
  }
