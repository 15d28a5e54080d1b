package com.prinodex.share;

/**
An offset into a recording, in milliseconds. _cur is the offset shown now, _max the length of
the recording.

*/
public class Off {

  public static final Off
    _cur = new Off(0),
    _max = new Off(0);

  public long
    _v;

  public Off(long v) {
    _v = v;
    }

  /** A time of day, hh:mm[:ss] with AM or PM after it in 12 hours, from midnight; 0 when blank. */
  public Off(String time) {
    String
      t = time == null ? "" : time.trim().toUpperCase();
    String[]
      part = t.replaceAll("[AP]M$", "").trim().split(":");
    if(part.length >= 2) {
      int
        hh = S.atoi(part[0]) % (t.endsWith("M") ? 12 : 24) + (t.endsWith("PM") ? 12 : 0);
      _v = hours(hh) + (S.atoi(part[1]) * 60L + (part.length > 2 ? S.atoi(part[2]) : 0)) * 1000;
      }
    }

  public static long hours(int hh)    { return hh * 3600000L; }

  public void set(Off off)            { _v = off._v; }
  }
