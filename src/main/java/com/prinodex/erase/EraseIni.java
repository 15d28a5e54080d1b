/*
 * Holds the application's ini settings as a Key singleton in t, created once by the main frame.
 * The constructor fixes the working directory, the Settings and optional debug sections and the
 * configuration directory, and falls back to default.ini when the configured file is missing. Its
 * accessors read Settings fields, mostly with Fake behavior for missing values. patCopy merges
 * sections of the configuration file into a patient key, and autoSeq hands out per-prefix sequence
 * numbers stored in the AutoSequence section.
 */
package com.prinodex.erase;

import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.Nms;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
Erase ini entries.

*/
public class EraseIni extends Key {

  static final int
    S_Set           = 0;
  static final String[]
    S_                = {
      "Settings",
    };
  /**
   * The path-style names combine the section from S_ with a field name, as in
   * "Settings/ConfigDir"; they are passed to f and rep.
   */
  static final String
    ConfigDir       = S_[S_Set] + '/' + "ConfigDir",
    ConfigFile      = S_[S_Set] + '/' + "EraseFile",

    DefIni          = "default.ini",
    NewInstall      = ".newInstall",
    RepMod          = "report.mod",
    S000            = "s000.ini",

    F_DMY           = "DateFormat",

    F_EraseLast     = "EraseLast",

    F_StFlash       = "PcmciaFlashPath",
    F_FlashErase    = "Settings.FlashEraseFull";

  static EraseIni t;
  private final String
    _configDir,
    _curDir;
  private final Sect
    _debug,
    _set;

  String configDir         ()             { return _configDir; }
  String curDir            ()             { return _curDir; }
  Sect debug               ()             { return _debug; }
  int eraseLast            ()             { return _set.intValue(F_EraseLast,    Sect.EFieldReturnBehavior.Fake); }
  int eraseLast            (int v)        { _set.setField(F_EraseLast, v); return v; }
  String flashFn           ()             { return S.buildFileName(curDir(), E.FlashFn); }
  int flashRecorders       ()             { return _set.intValue("FlashRecorders", Sect.EFieldReturnBehavior.Fake); }
  String fname             (String fname) { return S.buildFileName(curDir(), fname); }
  boolean isAutoSeq        ()             { return _set.booleanValue("AutoSequence", Sect.EFieldReturnBehavior.Fake); }

  /**
   * Encryption counts as off only when the Encryption field equals this single value.
   */
  boolean isEncryptionOff  ()             { return _set.intValue ("Encryption",    Sect.EFieldReturnBehavior.Fake) == 28841; }
  boolean isDebug          ()             { return _debug != null; }
  boolean isSD360Adv       ()             { return _set.booleanValue( "SD360Advanced", Sect.EFieldReturnBehavior.Fake); }
  Sect set                 ()             { return _set; }
  boolean setB             (String fld)   { return _set.booleanValue(fld); }
  String setF              (String fld)   { return _set.fieldValue(fld); }
  int setI                 (String fld)   { return _set.intValue(fld); }

  /**
   * A DateFormat of 0 selects day-month-year order.
   */
  void setDateFormat       ()             { MDate.setDMY(_set.intValue(F_DMY) == 0);  }

  /**
   * Settings is created if absent, while debug may stay null, which is what isDebug tests. The
   * configuration directory is resolved under the work directory.
   */
  EraseIni(String fname) {
    super(fname);
    t = this;
    _curDir = S.tmpDir();
    _set    = getSection(S_[S_Set], Key.SST.AddIfMissing);
    _debug  = getSection("debug", Key.SST.AllowNullResult);
    _configDir = S.buildFileName(S.dirWork(), f(ConfigDir));

    // Fall back to the default configuration file.

    if(!S.isFile(configFile()))
      configFile(DefIni);
  }

  /**
   * Copies patient sections from the configuration file into the key at fname and writes it. When
   * that key is empty, everything is copied; otherwise existing sections are kept or merged
   * according to their suffix.
   */
  Key patCopy(String fname) {

    // Both arrays must stay sorted in lowercase order, because they are searched with
    // Arrays.binarySearch.
    String[] skip = {
      "12label",
      "diary",
      "dir",
      "indication",
      "label",
      "medication",
      "morph",
      "paced",
      "rhythm",
      };
    String[] exact= {
      "label",
      "morph",
      "paced",
      };

    Key
      from = new Key(configFile()),
      to   = new Key(fname, Key.KST.KnoZip);
    boolean
      empty = to.empty();
    Sect
      sect;

    String confLn =
      "Configuration          = " + S.buildFileName(f(ConfigDir), f(ConfigFile));
    from.removeAllBlanks();
    // An empty target gets the "p" section as its first section, with the Configuration line
    // inserted at the top. A non-empty target gets the Configuration line and the "p" lines as two
    // unnamed sections.
    if(empty) {
      to.addSect(new Sect(to, null, from.getSection("p").getRawLines()));
      to.sects().get(0).getRawLines().add(0, confLn);
      }
     else {
      to.addSect(null, new String[]{confLn});
      to.addSect(null, from.getSection("p").getRawLines());
      }

    // Patient variants.

    for(int ia = 0; (sect = from.getSection(ia)) != null; ia++) {
      String
        name = sect.getName();
      // Sections named "p.<variant>" are copied under the variant name; for example, "P.Holter"
      // becomes "Holter".
      if(name.length() >= 3 && name.toLowerCase(Locale.US).startsWith("p.")) {
        if(empty) {
          to.addSect(new Sect(to, name.substring(2), sect.getRawLines()));
          }
         else
          {
          to.addSect(name.substring(2), sect.getRawLines());
          }
        }
      }

    // Non patient variants.

    for(int ia = 0; (sect = from.getSection(ia)) != null; ia++) {
      String
        name = sect.getName();
      // Any name starting with p or P was handled above, including "p" itself.
      if(Character.toLowerCase(name.charAt(0)) == 'p')
        continue;
      if(empty || to.getSection(name, Key.SST.AllowNullResult) == null) {
        to.addSect(new Sect(to, name, sect.getRawLines()));
        continue;
        }

      // Existing section: sections with a listed suffix are kept, others are added.

      int
        pos;
      // Existing sections whose name has no dot after the first character, or fewer than two
      // characters after the dot, are left untouched.
      if((pos = name.indexOf('.')) <= 0 || name.length() <= pos + 2)
        continue;  
      // For example, "Holter.label" gives the suffix "label", which is found in skip.
      // "Holter.other" is not found, so its lines go to the two-argument addSect.
      int bs = Arrays.binarySearch(skip, name.substring(pos + 1).toLowerCase(Locale.US));
      if(bs < 0) {
        to.addSect(name, sect.getRawLines());
        continue;
        }
      Sect       sto = to.getSection(name);
      // Only suffixes also listed in exact are replaced, and only when the line counts differ;
      // other skip suffixes such as "diary" keep the target's lines.
      if(Arrays.binarySearch(exact, skip[bs]) > -1 && sto.length(false) != sect.length(false)) {
        to.setDirty(true);
        sto.setRawLines(sect.getRawLines());
        }
      }

    to.write();
    return to;
  }

  String configFile    ()             {
    return S.buildFileName(_configDir, f(ConfigFile));
  }
  String configFile    (String fname) { rep(ConfigFile,       fname); return fname; }

  void chmod   () {
    // Make every file in the working directory writable.
    File[] files = new File(curDir()).listFiles();
    for(int ia = 0; ia < files.length; ia++) {
      Nms.chmod(files[ia].getAbsolutePath(), "+w");
      }
    }

  String autoSeq(String prefix) {

    // Returns the next five digit sequence number for prefix, wrapping after 99999.

    final String
      Seq = "Sequence";
    Sect
      sect = getSection("AutoSequence", Key.SST.AddIfMissing);
    StrList
      argv = sect.getRawLines();
    int
      seq = 1;
    int
      ia = 0;
    while(ia < argv.size()) {
      Parse
        p = new Parse(argv.getS(ia));
      int
        cnt = p.cnt();
      // A matching line has at least three tokens, starts with "Sequence" and carries the prefix
      // as its third token; a blank prefix matches only a blank stored prefix. The fourth token is
      // clamped to 1..99999.
      if(cnt >= 3 &&
        p.get(0).equalsIgnoreCase(Seq) &&
        ((S.isBlank(prefix) && S.isBlank(p.get(2))) ||
         p.get(2).equalsIgnoreCase(prefix))) {
        if(cnt > 3)
          seq = S.range(1, 99999, S.atoi(p.get(3)));
        break;
        }
      ia++;
      }

    String
      Result = S.ltoa(seq, 5, true);
    // The stored value wraps back to 1; for example, 99999 gives 100000 % 100000 = 0, which max
    // raises to 1.
    seq = Math.max(1, (seq + 1) % 100000);
    String
      fld = Seq + " " + delimCh() + " \"" + prefix + "\" " + seq;
    // A prefix with no line gets a new one appended; otherwise its existing line is replaced in
    // place.
    if(ia >= argv.size())
      argv.add(fld);
     else
      argv.set(ia, fld);
    // The key is only marked dirty here; writing it is left to the caller.
    setDirty(true);
    return Result;
    }

  }
