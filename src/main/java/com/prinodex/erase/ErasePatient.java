/*
 * Opens a patient record as a working copy obtained from EraseIni and keeps its unnamed zero
 * section and two settings sections. It copies settings between those sections and EraseIni's
 * settings section. The constructor stores the instance in t and opens the info key. It then calls
 * open(), which writes and drops any earlier record, loads the record again and fixes the begin,
 * end and total offsets. open() also copies the ini settings into h2 and writes them. The class
 * also fills in scan numbers from a $seq/$date/$time template and formats the patient name as
 * "Last, First MI".
 */
package com.prinodex.erase;

import com.prinodex.share.DT;
import com.prinodex.share.Key;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

public class ErasePatient {

  static final String InfoFname   = "info.ini";
  static final String Fname = "pat.001";

  /**
   * Field names in the record's sections; TapeTimeBeg, ScanNo and the name fields are read or
   * written here.
   */
  static final String
      F_12InclMedNotCalc      = "LeadInclMedNotCalc",
      F_12RefThresh           = "LeadRefThresh",
      F_12ShowRefRatio        = "LeadRefRatio",
      F_Afib                  = "PauseAfib",
      F_Age                   = "Age",
      F_AgeUnit               = "AgeUnit",
      F_AltChan               = "AlternateChannel",
      F_Analyst               = "Analyst",
      F_AlternMax             = "SingleEventMax",
      F_AutoDiary             = "AutoStripDiary",
      F_Calibration           = "Calibration",
      F_DateRec               = "DateRecorded",
      F_DOB                   = "DOB",
      F_ExtraDeadTime         = "ExtraDeadTime",
      F_Gain                  = "Gain",
      F_HideChan              = "HideChannel",
      F_HookupTech            = "HookupTech",
      F_HrateBrady            = "HRateBrady",
      F_HrateSVT              = "HRateSVT",
      F_HrateTachy            = "HRateTachy",
      F_HrateVTAC             = "HRateVTAC",
      F_IdNo                  = "IdNo",
      F_IgnoreFlash           = "IgnoreFlashFile",
      F_IsLock                = "IsLock",
      F_Invert                = "Invert",
      F_LenPause              = "LengthPause",
      F_ModeArtFilter         = "ModeArtifactFilter",
      F_ModeNarrowQRS         = "ModeNarrowQRS",
      F_Notes                 = "Notes",
      F_PaceHrateMax          = "PaceHrateMax",
      F_PaceHrateMin          = "PaceHrateMin",
      F_PaceIntPrMax          = "PaceIntPrMax",
      F_PaceIntVpaceRMax      = "PaceIntVpaceRMax",
      F_PaceSvpbAllowed       = "PaceSvpbAllowed",
      F_PaceType              = "PaceType",
      F_PatFullName           = "PatientName",
      F_PatNameLast           = "PatientNameLast",
      F_PatNameFirst          = "PatientNameFirst",
      F_PatNameMI             = "PatientNameMI",
      F_Physician             = "Physician",
      F_PhysicianInterp       = "PhysicianInterp",
      F_PremSVPB              = "PrematuritySVPB",
      F_PremVPB               = "PrematurityVPB",
      F_PrimChan              = "PrimaryChannel",
      F_ProcAutoChanSel       = "ProcAutoChanSelect",
      F_ProcAutoStSel         = "ProcAutoStSelect",
      F_ProcNumChans          = "ProcNumChans",
      F_ProcStEvents          = "ProcStEvents",
      F_RecNo                 = "RecorderNo",
      F_Release               = "Release",
      F_RepIntervSize         = "RepIntervSize",
      F_ScanNo                = "ScanNo",
      F_Sex                   = "Sex",
      F_SignalQuality         = "ProcSignalQuality",
      F_StDepression          = "StDepressionTime",
      F_StElevation           = "StElevationTime",
      F_Status                = "status",
      F_StatusDate            = "StatusDate",
      F_StatusTime            = "StatusTime",
      F_StripSaveMaxSt        = "StripSaveMaxSt",
      F_Summary               = "h.settings/summary",
      F_TimeBeg               = "TapeTimeBeg",
      F_TimeReq               = "TapeTimeReq",
      F_TimeTotal             = "TapeTimeTotal",
      F_VerificationNo        = "VerificationNo";

  /**
   * Section names; S_H and S_H2 are created by open() when the record lacks them.
   */
  static final String
      S_12Label               = "h.12label",
      S_DiarySel              = "DIARY-SELECTIONS",
      S_Cleric                = "Cleric",
      S_Color                 = "h.Color",
      S_Diary                 = "h.Diary",
      S_Indication            = "indication",
      S_Medication            = "medication",
      S_Rhythm                = "h.Rhythm",
      S_SD360                 = "SD360",
      S_Spectral              = "Spectral",
      S_H                     = "h.Settings",
      S_H2                    = "h2.Settings",
      S_Label                 = "h.Label"
      ;

  /**
   * Set by the constructor so the current patient is reachable without holding a reference.
   */
  static ErasePatient t;

  private Key _info;
  private Key _key;
  /**
   * Unnamed zero section holding the patient fields such as name, scan number and tape start time.
   */
  private Sect _sect;
  private Sect _sh;
  private Sect _sh2;

  /**
   * Recording range computed by begEndTot() on every open().
   */
  private Off _beg;
  private Off _end;
  private Off _tot;

  String fname() { return _key.fname(); }
  Key key() { return _key; }
  Sect sh() { return _sh; }
  Sect s(String name, Key.SST kind) { return _key.getSection(name,kind); }
  Sect s(String name) { return _key.getSection(name); }
  Sect s() { return _sect; }
  Key info() { return _info; }
  void write() { _key.write(); }

  Off beg() { return _beg; }
  Off end() { return _end; }
  Off tot() { return _tot; }

  ErasePatient() {
    // t is assigned before open() so the instance is already published while the record loads.
    t = this;
    _info = new Key(S.dirWork(),InfoFname, Key.KST.KnoZip);
    open();
  }

  void open() {
    // Writes the previously loaded record before it is replaced, so its edits are kept.
    close();

    _key = EraseIni.t.patCopy(EraseIni.t.fname(Fname));
    _sect = _key.getSectionZero();
    _sh  = _key.getSection(S_H, Key.SST.AddIfMissing);
    _sh2 = _key.getSection(S_H2, Key.SST.AddIfMissing);

    // Resets the shared current offset before the new range is set.
    Off._cur._v = 0;
    begEndTot();
    iniToh2();
    EraseIni.t.chmod();
    openTest();
    }

  /**
   * Nulls _key after writing, so a second call does nothing until open() runs again.
   */
  void close() {
    if( _key == null )
      return;
    _key.write();
    _key = null;
    }

  void openTest() {
    setTitle();
    }

  /**
   * The total is fixed at 48 hours whatever the record holds: a begin value b gives an end of b +
   * Off.hours(48). The relative time base becomes b, and the shared maximum becomes the total.
   */
  void begEndTot() {
    _beg = new Off(_sect.fieldValue(F_TimeBeg));
    _tot = new Off( Off.hours(48) );
    _end = new Off(_beg._v + _tot._v);
    MTimeUtils.setOffRel(_beg._v);
    Off._max.set(_tot);
    }

  void setTitle() {
    String name = patName();
    StringBuffer sb = new StringBuffer(name);
    // A blank name falls back to the new-patient text.
    if( S.isBlank(name) ) {
      sb.setLength(0);
      sb.append(E.I_NewPat);
      }
    }

  /**
   * Copies h.Settings into the ini settings and saves the ini; h2ToIni does the same from
   * h2.Settings.
   */
  void hToIni() {
    sect2sect(_sh, EraseIni.t.set());
    EraseIni.t.write();
    }

  void h2ToIni() {
    sect2sect(_sh2, EraseIni.t.set());
    EraseIni.t.write();
    }

  /**
   * Reverse direction: ini settings overwrite h2.Settings, then the record is saved.
   */
  private void iniToh2() {
    sect2sect( EraseIni.t.set(), _sh2);
    _key.write();
    }

  /**
   * Each line is split into name and value by line2Fld, and lines for which it returns null are
   * skipped. The comment character is taken from the source key. If it were ';', the value "12 ;
   * note" would be stored as "12".
   */
  static void sect2sect(Sect from, Sect to) {
    int ia, pos;
    char ch = from.key().commentCh();
    String[] flds;

    for( ia=0; ia<from.length(); ia++ ) {
      flds = from.line2Fld(ia);
      if( flds == null )
        continue;

      // strip trailing comment from the value
      if( (pos = flds[1].indexOf(ch)) > -1 )
        flds[1] = flds[1].substring(0, pos).trim();

      to.setField(flds[0], flds[1]);
      }
    }

  /**
   * Only acts when the ini enables auto sequencing. A blank ScanNo becomes "date HH:MM", and a
   * non-blank one is treated as a template.
   */
  void autoSequence() {
    if( ! EraseIni.t.isAutoSeq() )
      return;

    String fld = _sect.fieldValue(F_ScanNo).trim();
    String[] dt = DT.iso();
    String date = dt[0];
    // The first five characters of the ISO time give HH:MM.
    String time = dt[1].substring(0,5);

    if( ! S.isBlank(fld) )
      fld = autoSeq(fld,date,time);
    else
      fld = date + " " + time;

    _sect.setField(F_ScanNo, fld);
    }

  /**
   * Text before the first '$' is kept as a prefix and also keys the sequence counter in EraseIni;
   * if '$' is first or missing, the prefix is empty. Each variable is matched case-insensitively
   * and only its first occurrence is replaced; unknown text stays. Example: "AB$seq-$date" gives
   * prefix "AB", then the counter value for "AB", then "-", then the date.
   */
  String autoSeq(String fld, String date, String time) {
    String Seq = "$seq";
    String Date = "$date";
    String Time = "$time";
    String[] Var = { Seq, Date, Time };

    String prefix = "";

    int ind = fld.indexOf('$');
    if( ind > 0 ) {
      prefix = fld.substring(0,ind);
      fld = fld.substring(ind);
      }

    for( int ia=0; ia < Var.length; ia++ ) {
      String var = Var[ia];
      String val = "";
      String fld1 = fld.toLowerCase();
      int ind1 = fld1.indexOf(var);
      int len = var.length();

      if( ind1 >= 0 ) {
        // Identity comparison works because var is taken from the same local array as these
        // constants.
        if( var == Date )
          val = date;
        else if( var == Time )
          val = time;
        else if( var == Seq )
          val = EraseIni.t.autoSeq(prefix);
        fld = fld.substring(0,ind1) + val + fld.substring(ind1+len);
        }
      }

    return prefix+fld;
    }

  String patName() { return patName(_sect); }

  /**
   * Fields are read with Fake behavior. If only the full name is set, it is copied into the
   * last-name field; the local last stays blank, so the fallback below still returns the full
   * name. Otherwise last "Doe", first "Jan" and MI "Q" give "Doe, Jan Q", and the comma appears
   * only when first or MI is present.
   */
  static String patName(Sect sect) {
    String Result, last, first, mi, flm;
    Result = sect.fieldValue(F_PatFullName, Sect.EFieldReturnBehavior.Fake);
    last   = sect.fieldValue(F_PatNameLast, Sect.EFieldReturnBehavior.Fake);
    first  = sect.fieldValue(F_PatNameFirst, Sect.EFieldReturnBehavior.Fake);
    mi     = sect.fieldValue(F_PatNameMI, Sect.EFieldReturnBehavior.Fake);

    StringBuffer sb = new StringBuffer(last);

    if( !S.isBlank(Result) && S.isBlank(last + first + mi))
      sect.setField(F_PatNameLast,Result);

    if( !S.isBlank(mi) || !S.isBlank(first) ) {
      sb.append(",");
      if( ! S.isBlank(first) )
        sb.append(" " + first);
      if( ! S.isBlank(mi) )
        sb.append(" " + mi);
        }

    flm = sb.toString().trim();

    if( S.isBlank(flm) && !S.isBlank(Result) )
      return Result;
    else
      return flm;
    }
  }
