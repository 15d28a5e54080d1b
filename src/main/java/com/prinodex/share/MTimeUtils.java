package com.prinodex.share;

/**
Times of day. The sortable form is hh:mm:ss (or hhmmss) in 24 hours; the local form is in 24
or 12 hours, as set24 chose.

*/
public final class MTimeUtils {

  private static boolean
    _is24 = true;
  private static long
    _offRel;

  public static void set24(boolean is24) { _is24 = is24; }

  /** The offset that times of the recording are relative to. */
  public static void setOffRel(long off) { _offRel = off; }

  /**
   * The local form of the first len characters of a sortable time, with or without seconds;
   * empty when they hold no time.
   */
  public static String sb2loc(String sb, int len, boolean secs) {
    String
      t = sb == null ? "" : sb.trim();
    t = t.substring(0, Math.min(len, t.length())).replace(":", "");
    if(!t.matches("\\d{4}(\\d{2})?.*"))
      return "";
    int
      hh = S.atoi(t.substring(0, 2)),
      mm = S.atoi(t.substring(2, 4)),
      ss = t.length() >= 6 && Character.isDigit(t.charAt(5)) ? S.atoi(t.substring(4, 6)) : 0;
    String
      Result = String.format(secs ? "%02d:%02d:%02d" : "%02d:%02d", _is24 ? hh : (hh + 11) % 12 + 1, mm, ss);
    return _is24 ? Result : Result + (hh < 12 ? " AM" : " PM");
    }
  }
