/*
 * Checks EraseIni.patCopy against a small configuration: its [p] section becomes the patient
 * file's first section, [p.Holter] becomes Holter, and the h. sections are copied. A second call
 * on the edited file shows how a merge behaves. First-section values and h.Rhythm lines are kept
 * from the patient file, h.Label is restored from the configuration, and h.Color keeps its edited
 * value while the removed field comes back.
 */
package com.prinodex.erase;

import static org.junit.Assert.*;

import com.prinodex.share.Key;
import com.prinodex.share.S;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The patient file built from the diary configuration (EraseIni.patCopy), new and merged. */
public class IniTest {

  static String lines(Key k, String sect) {
    // Joining the raw lines with | compares a whole section as one string; a null name gives the
    // first section.
    return String.join("|", k.getSection(sect).getRawLines());
  }

  @Test public void patCopyBuildsANewPatientFileAndMergesIntoAnExistingOne() throws Exception {
    Gui.setUp();
    Files.write(new File(Gui.work, "config/cfg.ini").toPath(), ("Description = d\n[p]\nRelease = 2\n\n[p.Holter]\nMode = 1\n"
      + "[h.Label]\nA\nB\n[h.Rhythm]\nR1\n[h.Color]\nBg = 2\nFg = 3\n").getBytes());
    new EraseIni(S.iniFname()).configFile("cfg.ini");
    String fname = S.tmpFname("pat.001");

    Key pat = EraseIni.t.patCopy(fname);
    assertEquals("Configuration          = config" + File.separator + "cfg.ini|Release = 2", lines(pat, null));
    assertEquals("Mode = 1", lines(pat, "Holter"));
    assertEquals("A|B", lines(pat, "h.Label"));
    assertNull(pat.getSection("p", Key.SST.AllowNullResult));

    pat.getSectionZero().setField("Release", "5");
    pat.getSection("h.Label").getRawLines().remove(1);
    pat.getSection("h.Rhythm").getRawLines().set(0, "R0");
    pat.getSection("h.Color").setField("Bg", "1");
    // After setField, index 1 of h.Color is the Fg line, so Fg is the field removed.
    pat.getSection("h.Color").getRawLines().remove(1);
    pat.write();

    pat = EraseIni.t.patCopy(fname);
    assertEquals("5", pat.getSectionZero().fieldValue("Release"));
    assertEquals("A|B", lines(pat, "h.Label"));
    assertEquals("R0", lines(pat, "h.Rhythm"));
    assertEquals("Bg = 1|Fg = 3", lines(pat, "h.Color"));
    // The merged result has also been written to the file.
    assertEquals(lines(pat, "h.Color"), lines(new Key(fname), "h.Color"));
  }
}
