/*
 * Tests the patient screen and the scan-number sequence against a patient file made in setUp,
 * which holds a recording date and a patient name. setUp also writes an info.ini that supplies the
 * physician lists. Screens open on a background thread and are driven through components named
 * after their fields, such as .dob or .Age, and results are read back from the patient file on
 * disk. The scan-number test calls ErasePatient.autoSequence directly to check how $seq, $SEQ and
 * $date are filled and how the stored counter moves.
 */
package com.prinodex.erase;

import static com.prinodex.erase.Gui.*;
import static org.junit.Assert.*;

import com.prinodex.share.DT;
import com.prinodex.share.Key;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The patient screen and the scan number sequence. */
public class PatientTest {

  @Before public void setUp() throws Exception {
    Gui.setUp();
    // Each physician section lists one name per line for the physician combo boxes.
    Files.write(new File(work, "info.ini").toPath(),
      "[physician name]\nDr. Who\nDr. No\n[physician interp]\nDr. Strange\n".getBytes());
    new EraseIni(S.iniFname());
    new ErasePatient();
    Sect s0 = ErasePatient.t.s();
    // Every age worked out below is counted up to this recording date.
    s0.setField("DateRecorded", "03/15/2004");
    s0.setField("PatientName", "Smith");
    ErasePatient.t.write();
  }
  @After public void tearDown() throws Exception { closeAll(); }

  static Patient open() throws Exception {
    // Built on a background thread so the test thread can drive the window while it is open.
    Gui.start(() -> new Patient());
    return window(Patient.class);
  }

  static JTextField text(Patient p, String name) {
    return find(p, JTextField.class, t -> name.equals(t.getName()));
  }

  static JComboBox<?> combo(Patient p, String name) {
    return find(p, JComboBox.class, c -> name.equals(c.getName()));
  }

  static void dob(Patient p, String date) throws Exception {
    JTextField dob = text(p, ".dob");
    // Calling every focusLost listener runs the same handling as leaving the field, without
    // needing real keyboard focus.
    edt(() -> {
      dob.setText(date);
      for (java.awt.event.FocusListener l : dob.getFocusListeners()) l.focusLost(new FocusEvent(dob, FocusEvent.FOCUS_LOST));
      return null;
    });
  }

  static Sect pat0() {
    // Reads section zero fresh from disk, so only saved values are seen.
    return new Key(ErasePatient.t.fname()).getSectionZero();
  }

  @Test public void theAgeFollowsTheBirthDateAndStartSavesThePatient() throws Exception {
    Patient p = open();
    // Item 1 is the second name listed in the physician name section.
    assertEquals("Dr. No", combo(p, ".Physician").getItemAt(1));
    assertEquals("Dr. Strange", combo(p, ".PhysicianInterp").getItemAt(0));
    // With the settings made in setUp, the settings and import buttons are both hidden.
    assertFalse(find(p, JButton.class, b -> "settings".equals(b.getName())).isVisible());
    assertFalse(find(p, JButton.class, b -> "import".equals(b.getName())).isVisible());
    // Against the recording date, a birth four years earlier gives 4 in unit 0, six months earlier
    // gives 6 in unit 1, and ten days earlier gives 10 in unit 2.
    dob(p, "03/15/2000");
    assertEquals("4", text(p, ".Age").getText());
    assertEquals(0, combo(p, ".AgeUnit").getSelectedIndex());
    dob(p, "09/15/2003");
    assertEquals("6", text(p, ".Age").getText());
    assertEquals(1, combo(p, ".AgeUnit").getSelectedIndex());
    dob(p, "03/05/2004");
    assertEquals("10", text(p, ".Age").getText());
    assertEquals(2, combo(p, ".AgeUnit").getSelectedIndex());
    String recorded = text(p, ".DateRecorded").getText();
    TimeZone zone = TimeZone.getDefault();
    // In this zone, the nine days between the two dates cross a daylight-saving change and so last
    // one hour less than nine whole days; the age must still come out as 9.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      edt(() -> { text(p, ".DateRecorded").setText("04/10/2004"); return null; });
      dob(p, "04/01/2004");
      assertEquals("9", text(p, ".Age").getText());
    } finally {
      // The zone and the recording date are restored even when the assertion fails.
      TimeZone.setDefault(zone);
      edt(() -> { text(p, ".DateRecorded").setText(recorded); return null; });
    }

    // A birth date one day after the recording date is refused with a message, and the screen
    // stays open.
    dob(p, "03/16/2004");
    click(p, "Start");
    click(message("The date of birth is after the recording date."), "OK");
    assertTrue(p.isShowing());

    dob(p, "03/15/2000");
    // The first indication box's choice is saved as the first line of the indication section.
    edt(() -> { combo(p, "indication0").setSelectedItem("Syncope"); return null; });
    click(p, "Start");
    waitFor(() -> !p.isShowing());
    assertEquals("03/15/2000", pat0().fieldValue("DOB"));
    assertEquals("4", pat0().fieldValue("Age"));
    assertEquals("Syncope", new Key(ErasePatient.t.fname()).getSection("indication").findFieldLine(0));
  }

  @Test public void anAgeOfZeroIsSavedAsUnknown() throws Exception {
    Patient p = open();
    edt(() -> { text(p, ".Age").setText("0"); return null; });
    click(p, "Start");
    waitFor(() -> !p.isShowing());
    // Unknown is stored as AgeUnit 3 with the Age left empty.
    assertEquals("3", pat0().fieldValue("AgeUnit"));
    assertEquals("", pat0().fieldValue("Age"));
  }

  @Test public void settingsShowThePermittedSD360RowsAndSaveTheChosenOne() throws Exception {
    // Turns on the advanced SD360 settings and sets a storage format of 7 in memory before the
    // screen opens.
    EraseIni.t.set().setField("SD360Advanced", 1);
    ErasePatient.t.s("SD360").setField("SampleStorageFormat", "7");
    Patient p = open();
    // Once the screen has opened, the file's SD360 section holds SampleRate 128.
    assertEquals("128", new Key(ErasePatient.t.fname()).getSection("SD360").fieldValue("SampleRate"));
    click(p, "Settings");
    Patient.SettingsDialog d = window(Patient.SettingsDialog.class);
    JTable t = find(d, JTable.class, x -> true);
    // The table has one row per entry of P360.Permitted.
    assertEquals(P360.Permitted.length, t.getRowCount());
    // Choosing row 5 and pressing OK stores that row's values: SampleRate 256 and
    // SampleStorageFormat 1.
    edt(() -> { t.setRowSelectionInterval(5, 5); return null; });
    click(d, "OK");
    waitFor(() -> !d.isShowing());
    Sect sd = ErasePatient.t.s("SD360");
    assertEquals("256", sd.fieldValue("SampleRate"));
    assertEquals("1", sd.fieldValue("SampleStorageFormat"));
  }

  @Test public void importRunsTheProgramAndShowsWhatItWrote() throws Exception {
    File args = new File(work, "args.txt");
    // The script sleeps 1.5 s so its wait dialog shows long enough to be found, records its
    // arguments, then rewrites IdNo in the patient file with sed.
    Files.write(new File(work, "imp.sh").toPath(), ("#!/bin/sh\nsleep 1.5\necho \"$@\" > " + args + "\n" +
      "sed -i 's/^IdNo *=.*/IdNo = IMP42/' " + ErasePatient.t.fname() + "\n").getBytes());
    new File(work, "imp.sh").setExecutable(true);
    // $p.PatientName$ is filled from the patient file and $i.Settings.ConfigDir$ from the
    // settings, giving the patient name followed by config/x.
    ErasePatient.t.s().setField("importexe", "imp.sh $p.PatientName$ $i.Settings.ConfigDir$/x");
    ErasePatient.t.s().setField("importlabel", "Fetch");
    Patient p = open();
    click(p, "Fetch");
    waitFor(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w instanceof StatusDialog && w.isShowing()
      && ((StatusDialog) w).getTitle().equals("Waiting for the import program")));
    // The screen shows the IdNo that the script wrote to the file, so it reads the file back after
    // the run.
    waitFor(() -> edt(() -> text(p, ".IdNo") != null && "IMP42".equals(text(p, ".IdNo").getText())));
    assertEquals("Smith config/x", new String(Files.readAllBytes(args.toPath())).trim());
  }

  @Test public void anImportProgramThatCannotStartIsReportedAndTheScreenAnswers() throws Exception {
    // The script is never made executable, so starting it fails with an error containing
    // Permission denied.
    Files.write(new File(work, "imp.sh").toPath(), "#!/bin/sh\n".getBytes());
    ErasePatient.t.s().setField("importexe", "imp.sh");
    ErasePatient.t.s().setField("importlabel", "Fetch");
    Patient p = open();
    click(p, "Fetch");
    click(message("Permission denied"), "OK");
    // Start still closes the screen, so the failed import leaves it usable.
    click(p, "Start");
    waitFor(() -> !p.isShowing());
  }

  @Test public void theScanNumberFollowsItsTemplate() {
    Sect s0 = ErasePatient.t.s();
    String date = DT.iso()[0];
    s0.setField("ScanNo", "AB$seq-$date");
    // With AutoSequence off, the template is left unchanged.
    ErasePatient.t.autoSequence();
    assertEquals("AB$seq-$date", s0.fieldValue("ScanNo"));

    EraseIni.t.set().setField("AutoSequence", 1);
    // With it on, $seq becomes the next number in five digits and $date today's ISO date, here
    // 00001 for prefix AB.
    ErasePatient.t.autoSequence();
    assertEquals("AB00001-" + date, s0.fieldValue("ScanNo"));
    s0.setField("ScanNo", "AB$SEQ");
    // $SEQ is filled the same way, and the AB counter has moved on to 2.
    ErasePatient.t.autoSequence();
    assertEquals("AB00002", s0.fieldValue("ScanNo"));
    s0.setField("ScanNo", "$seq");
    // A bare $seq uses a counter of its own, which starts at 1.
    ErasePatient.t.autoSequence();
    assertEquals("00001", s0.fieldValue("ScanNo"));

    // The stored AB counter holds the next number to issue: set to 99999, it issues 99999 and then
    // wraps to 1.
    EraseIni.t.getSection("AutoSequence").getRawLines().set(0, "Sequence = \"AB\" 99999");
    s0.setField("ScanNo", "AB$seq");
    ErasePatient.t.autoSequence();
    assertEquals("AB99999", s0.fieldValue("ScanNo"));
    assertEquals("Sequence = \"AB\" 1", EraseIni.t.getSection("AutoSequence").getRawLines().getS(0));

    s0.setField("ScanNo", "");
    // An empty scan number is filled with today's date and the time as HH:MM.
    ErasePatient.t.autoSequence();
    assertTrue(s0.fieldValue("ScanNo").matches(date + " \\d\\d:\\d\\d"));
  }
}
