package com.prinodex.share;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
Dates. The sortable form is yyyymmdd; the local form is mm/dd/yyyy, or dd/mm/yyyy after
setDMY(true).

*/
public final class MDate {

  private static boolean
    _dmy;

  public static void setDMY(boolean dmy) { _dmy = dmy; }

  /** Today, sortable. */
  public static String sb() {
    Calendar
      cal = Calendar.getInstance();
    return sb(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

  /** The sortable form of a date whose month counts from 0. */
  public static String sb(int yy, int mm, int dd) {
    return String.format("%04d%02d%02d", yy, mm + 1, dd);
    }

  /** The local form of a sortable date, with four or two year digits; empty when sb is no date. */
  public static String sb2loc(String sb, boolean fullYear) {
    if(sb == null || !sb.trim().matches("\\d{8}"))
      return "";
    sb = sb.trim();
    String
      yy = fullYear ? sb.substring(0, 4) : sb.substring(2, 4),
      mm = sb.substring(4, 6),
      dd = sb.substring(6, 8);
    return _dmy ? dd + "/" + mm + "/" + yy : mm + "/" + dd + "/" + yy;
    }

  /** A local date as {year, month from 0, day}, or null when it is no date. */
  public static int[] loc2ymd(String loc) {
    String[]
      part = loc == null ? new String[0] : loc.trim().split("[/.-]");
    if(part.length != 3)
      return null;
    for(String p : part)
      if(!p.matches("\\d{1,4}"))
        return null;
    int
      yy = S.atoi(part[2]),
      mm = S.atoi(part[_dmy ? 1 : 0]) - 1,
      dd = S.atoi(part[_dmy ? 0 : 1]);
    if(part[2].length() <= 2)
      yy += yy < 50 ? 2000 : 1900;
    GregorianCalendar
      cal = new GregorianCalendar();
    cal.setLenient(false);
    cal.clear();
    cal.set(yy, mm, dd);
    try {
      cal.getTime();
      }
    catch(IllegalArgumentException e) {
      return null;
      }
    return new int[] { yy, mm, dd };
    }

  /** True for a local date, or a blank one when allowBlank; with showErr a bad date is shown. */
  public static boolean valid(String loc, boolean allowBlank, boolean showErr) {
    boolean
      Result = (allowBlank && S.isBlank(loc)) || loc2ymd(loc) != null;
    if(!Result && showErr)
      S.err("$Err.Date " + loc);
    return Result;
    }
  }
