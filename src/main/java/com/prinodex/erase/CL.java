/*
 * Loads the cleric.dat entries of a recorder flash file into static state that the rest of the
 * package reads. getFlashFileStatus calls getFlashFileKey, which runs procfl to place cleric.dat
 * in a temporary directory, opens it as _key and, when that key is good, calls getCleric.
 * getCleric reads section zero and several optional sections, then builds a synthetic "Patient"
 * section from section-zero fields. Every accessor returns the last loaded value, or null after
 * clear or after a failed load.
 */
package com.prinodex.erase;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Nms;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.util.StringTokenizer;

/**
Entries relating to the contents of cleric.dat.

*/
final class CL {

  // cleric.dat sections and fields.

  static final String
    F_Ccode          = "CustCode",
    F_DateRec        = "start_date",
    F_IdNo           = "patient_id",
    F_RecNo          = "serial_number",
    F_RecVer         = "Recorder_version",
    F_Reg            = "registration_no",
    F_TimeBeg        = "start_time",
    S_Pat0           = "Pat.0";

  private static Sect
    _sect0,
    _sectPat,
    _sectPatNew,
    _sectInd,
    _sectMed,
    _sectDiary;
  private static Key
    _key;

  static Sect sect0()           { return _sect0; }
  static Sect sectPat()         { return _sectPat; }
  static Sect sectPatNew()      { return _sectPatNew; }
  static Sect sectInd()         { return _sectInd; }
  static Sect sectMed()         { return _sectMed; }
  static Sect sectDiary()       { return _sectDiary; }
  static Key  key()             { return _key; }

  static String date2loc() {
    // Reads the DateRecorded line that getCleric writes into _sectPat, so a successful
    // getFlashFileKey must come first.
    return MDate.sb2loc(_sectPat.fieldValue("DateRecorded"), true);
  }

  /**
   * Returns the absolute path when the file exists, and returns null when loading fails, because
   * getFlashFileKey then clears _sect0; the error message is formatted with the file name.
   */
  static String getFlashFileStatus(String fname) {

    if(S.isFile(fname))
      fname = new File(fname).getAbsolutePath();

    if(!getFlashFileKey(fname).good()) {
      String buf = Format.sprintf(Symbol.Err_FlashNoData.getText(),
        new Parameters().
          add(fname));
      S.err(buf);
    }

    return _sect0 != null ? fname : null;
  }

  static void clear() {
    _key       =
      null;
    _sectMed   =
    _sectInd   =
    _sectDiary =
    _sectPatNew=
    _sectPat   =
    _sect0     =
      null;
  }

  static Key getFlashFileKey(String fname) {

    String clericDir = S.tmpDir();
    procfl(fname, clericDir);

    Key Result;
    // _key is set before getCleric runs, because getCleric reads its sections from _key.
    _key = Result = new Key(clericDir, "cleric.dat", Key.KST.KnoZip);
    S.rm(Result.fname());
    if(Result.good())
      getCleric();
    else {
      // Only the key, the patient section and section zero are reset here.
      _key       =
        null;
      _sectPat   =
      _sect0     =
        null;
    }

    return Result;
  }

  static void getCleric() {

    // Section zero is required; the diary, Pat.0, indication and medication sections use
    // AllowNullResult and may be null.
    _sect0      = _key.getSectionZero();
    _sectDiary  = _key.getSection("DIARY-SELECTIONS", Key.SST.AllowNullResult);
    _sectPatNew = _key.getSection(S_Pat0,             Key.SST.AllowNullResult);
    _sectInd    = _key.getSection("Pat.indication",   Key.SST.AllowNullResult);
    _sectMed    = _key.getSection("Pat.medication",   Key.SST.AllowNullResult);

    // Defaults.

    String
      date    = _sect0.fieldValue(F_DateRec, Sect.EFieldReturnBehavior.Fake),
      time    = _sect0.fieldValue(F_TimeBeg, Sect.EFieldReturnBehavior.Fake),
      timeFmt = MTimeUtils.sb2loc(time, 10, true),
      dateFmt;
    StringTokenizer
      st = new StringTokenizer(date, "/");
    StrList
      list;

    // The start date is read as month/day/year; for example "03/15/2004" gives mm=3, dd=15,
    // yy=2004, and MDate.sb receives month 2 because the month is passed minus one. Any other
    // token count falls back to MDate.sb() with no arguments.
    if(st.countTokens() == 3) {
      int
        mm = S.atoi(st.nextToken()),
        dd = S.atoi(st.nextToken()),
        yy = S.atoi(st.nextToken());
      dateFmt = MDate.sb(yy, mm - 1, dd);
    } else
      dateFmt = MDate.sb();

    // Each entry is a "name=value" line; the resulting section is named "Patient" and is what
    // date2loc and sectPat return.
    list = new StrList();
    list.add("IdNo="       + _sect0.fieldValue(F_IdNo      , Sect.EFieldReturnBehavior.Fake));
    list.add("RecorderNo=" + _sect0.fieldValue(F_RecNo     , Sect.EFieldReturnBehavior.Fake));
    list.add("VerificationNo=" + _sect0.fieldValue("VerificationNo", Sect.EFieldReturnBehavior.Fake));

    list.add("TapeTimeBeg="  + timeFmt);
    list.add("DateRecorded=" + dateFmt);
    _sectPat = new Sect(_key, "Patient", list);
  }

  static void procfl(String fname, String clericDir) {

    // The Nms.procfl command line is used only when R3.decrypt360 returns false.
    if(!R3.decrypt360(fname, clericDir)) {
      Nms.procfl("dummy 0 " + clericDir + " " + fname + " 0");
    }
  }
}
