/*
 * Drives the erase program's card screen through Swing, with the root folder / as the card drive
 * and /flash.dat as the card's flash file. Each test starts from a fresh copy of the work folder
 * made by Gui.setUp, and ends with every window disposed and /flash.dat removed. Tests start the
 * program through EraseMainFrame.main or build Flash directly, then set and click components on
 * the event thread. They read results back from the settings file, the patient file or the flash
 * file. Some tests run mount, fallocate or umount, and any of these that exits nonzero fails the
 * test.
 */
package com.prinodex.erase;

import static com.prinodex.erase.Gui.*;
import static org.junit.Assert.*;

import com.prinodex.share.Key;
import com.prinodex.share.S;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** On the card stand-in: start, drive table, configurations, preselection, erase, exit. */
public class FlashTest {

  @Before public void setUp() throws Exception { Gui.setUp(); }
  /**
   * Removing /flash.dat here and in Gui.setUp keeps a flash file written by one test from steering
   * the recorder type preselected in the next.
   */
  @After public void tearDown() throws Exception { closeAll(); new File("/flash.dat").delete(); }

  /**
   * Runs main on a background thread so a blocking or exiting main cannot hold the test, then
   * waits up to about 20 seconds for the Flash window.
   */
  static Flash startMain() throws Exception {
    Gui.start(() -> EraseMainFrame.main(new String[] {work.getPath()}));
    return window(Flash.class);
  }

  static String selectedRadio(Flash f) throws Exception {
    // Read on the event thread; this is the first selected radio button in a depth-first search of
    // the window.
    return edt(() -> find(f, JRadioButton.class, JRadioButton::isSelected).getText());
  }

  static void select(Flash f, String radio) throws Exception {
    // Only a button whose label equals radio exactly is selected, and setSelected runs on the
    // event thread.
    edt(() -> { find(f, JRadioButton.class, r -> r.getText().equals(radio)).setSelected(true); return null; });
  }

  /** A sparse flash.dat of mib MiB whose bytes 3-4 are b3 b4. */
  static void flashDat(File f, int mib, int b3, int b4) throws Exception {
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      // Truncating to zero first drops whatever an earlier case wrote, so every byte except the
      // two written below reads as zero.
      raf.setLength(0);
      // The long factor keeps the size from overflowing int; for example, 128 gives 134,217,728
      // bytes.
      raf.setLength(mib * 1024L * 1024);
      // Offset 3 gets b3 and offset 4 gets b4; the tests pass 0x00 and then a marker such as 0x20
      // or 0x0E.
      raf.seek(3);
      raf.write(new byte[] {(byte) b3, (byte) b4});
    }
  }

  /** Erase, Yes to the format question, and OK once the initialiser has ended. */
  static void eraseAndClose(Flash f) throws Exception {
    click(f, "Erase");
    click(message("holds other files"), "Yes");
    FlashInitDialog d = window(FlashInitDialog.class);
    // The OK button is searched for on the event thread at each poll, and waitFor allows it about
    // 30 seconds.
    waitFor(() -> edt(() -> find(d, JButton.class, b -> b.getText().equals("OK")) != null));
    click(d, "OK");
  }

  static void settings(String field, String value) {
    // Writes one Settings field into the ini file on disk, so a program started afterwards reads
    // it.
    Key k = new Key(S.iniFname());
    k.rep("Settings/" + field, value);
    k.write(true);
  }

  static void sh(String... cmd) throws Exception {
    // Uses the test's console and fails on any nonzero status, so a failed mount stops the test
    // instead of letting it run on the wrong drive size.
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  @Test public void startOpensThe180OrThe360DialogWithTheCardAndThePatientFile() throws Exception {
    Flash f = startMain();
    // With no FlashRecorders setting, the dialog shown is the 180 one.
    assertEquals("Erase flash card (180)", f.getTitle());
    // Row 0 of the drive table is the root folder found as the card, and its column 2 starts
    // unchecked.
    JTable t = find(f, JTable.class, x -> true);
    assertEquals("/", t.getValueAt(0, 0));
    assertEquals(536L, t.getValueAt(0, 1));
    assertEquals(Boolean.FALSE, t.getValueAt(0, 2));
    // All four recorder types are offered, and each label is its own assertion message so a
    // missing one is named.
    for (String r : new String[] {"DR180 (128 MB)", "DR180, the whole card", "DR200, the whole card", "DR200, 48 hours (128 MB)"})
      assertNotNull(r, find(f, JRadioButton.class, x -> x.getText().equals(r)));
    // Opening the screen has already written pat.001 from the default configuration, including an
    // SD360 section and an h.indication section.
    Key pat = new Key(S.tmpFname("pat.001"));
    assertTrue(pat.getSectionZero().fieldValue("Configuration").endsWith("default.ini"));
    assertEquals("256", pat.getSection("SD360").fieldValue("SampleRate"));
    assertNotNull(pat.getSection("h.indication", Key.SST.AllowNullResult));
    // The window is closed before the setting changes, so the second start builds a fresh dialog
    // that reads FlashRecorders = 2.
    closeAll();

    settings("FlashRecorders", "2");
    assertEquals("Erase flash card (360)", startMain().getTitle());
  }

  @Test public void withoutACardSizedDriveTheProgramEnds() throws Exception {
    // With / resized to 3 GiB, the program finds no drive it accepts as a card and exits with
    // status 1, which Gui's security manager records instead of ending the JVM.
    sh("mount", "-o", "remount,size=3g", "/");
    try {
      Gui.start(() -> EraseMainFrame.main(new String[] {work.getPath()}));
      click(message("No flash card was found."), "OK");
      waitFor(() -> exits.contains(1));
    } finally {
      // Puts back the 512 MiB size the other tests expect, even when the test fails.
      sh("mount", "-o", "remount,size=512m", "/");
    }
  }

  @Test public void theConfigurationsAreListedAndAChoiceIsSavedAtOnce() throws Exception {
    Files.write(new File(work, "config/holter.ini").toPath(), "Description = Holter, 7 days\n[p]\n".getBytes());
    settings("EraseFile", "holter.ini");
    Flash f = startMain();
    JList<?> list = find(f, JList.class, x -> true);
    // Two entries: the default configuration and holter.ini, shown by its Description.
    assertEquals(2, list.getModel().getSize());
    assertEquals("Holter, 7 days", list.getSelectedValue());
    // Changing the selection writes EraseFile to disk at once, without Exit; index 0 is
    // default.ini.
    edt(() -> { list.setSelectedIndex(0); return null; });
    assertEquals("default.ini", setting("EraseFile"));
  }

  @Test public void theRecorderTypeFollowsTheCardsFlashFileElseTheLastChoice() throws Exception {
    // DR180plus = 1 is the saved choice that applies when no flash file exists.
    settings("DR180plus", "1");
    startMain();
    closeAll();
    File dat = new File("/flash.dat");
    // Each row is the size in MiB, byte 3, byte 4 and the expected radio: marker 0x20 gives DR200,
    // 0x0E or 0x00 gives DR180, and a 128 MiB file gives the 128 MB choice while 16 MiB gives the
    // whole card.
    Object[][] cases = {
      {128, 0x00, 0x20, "DR200, 48 hours (128 MB)"},
      {16, 0x00, 0x20, "DR200, the whole card"},
      {128, 0x00, 0x0E, "DR180 (128 MB)"},
      {128, 0x00, 0x00, "DR180 (128 MB)"},
      {0, 0x00, 0x00, "DR180, the whole card"},
    };
    for (Object[] c : cases) {
      flashDat(dat, (Integer) c[0], (Integer) c[1], (Integer) c[2]);
      // A size of 0 means no flash file at all, so the empty file just made is removed and the
      // saved setting decides.
      if (c[0].equals(0)) dat.delete();
      Gui.start(() -> new Flash(false));
      assertEquals(c[3], selectedRadio(window(Flash.class)));
      closeAll();
    }
    // A nearly full card holds a whole-card file.
    flashDat(dat, 100, 0x00, 0x0E);
    // Fills all but about 2,000,000 bytes of the free space on /, which leaves the card nearly
    // full.
    sh("fallocate", "-l", (new File("/").getFreeSpace() - 2000000) + "", "/filler");
    try {
      Gui.start(() -> new Flash(false));
      assertEquals("DR180, the whole card", selectedRadio(window(Flash.class)));
    } finally {
      // Deleting the filler in finally gives the space back even when the assertion fails.
      new File("/filler").delete();
    }
  }

  @Test public void eraseWritesTheCardAndTheNextStartKeepsTheChoices() throws Exception {
    Files.write(new File(work, "config/holter.ini").toPath(), "Description = Holter\n[p]\n".getBytes());
    Flash f = startMain();
    JList<?> list = find(f, JList.class, x -> true);
    // Picks Holter at index 1, together with the DR200 whole-card type, so the next start can be
    // checked for both.
    edt(() -> { list.setSelectedIndex(1); return null; });
    select(f, "DR200, the whole card");
    // With / at 510 MiB, the whole-card file must come out at exactly 510 MiB.
    sh("mount", "-o", "remount,size=510m", "/");
    // head is declared outside the try so its bytes can be checked after the drive size is
    // restored.
    byte[] head = new byte[5];
    try {
      click(f, "Erase");
      click(message("holds other files"), "Yes");
      FlashInitDialog d = window(FlashInitDialog.class);
      waitFor(() -> edt(() -> find(d, JButton.class, b -> b.getText().equals("OK")) != null));
      assertEquals("100%", find(d, JProgressBar.class, x -> true).getString());
      click(d, "OK");
      // Closing the init dialog returns to the card screen rather than ending the program.
      waitFor(() -> !d.isShowing());
      assertTrue(f.isShowing());
      try (RandomAccessFile raf = new RandomAccessFile("/flash.dat", "r")) {
        raf.readFully(head);
        assertEquals(510L * 1024 * 1024, raf.length());
      }
    } finally {
      sh("mount", "-o", "remount,size=512m", "/");
    }
    // Byte 4 holds 0x20, the same DR200 marker byte that flashDat writes.
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0x20}, head);
    assertEquals("/flash.dat", setting("PcmciaFlashPath"));

    closeAll();
    // With the flash file gone, the next start has nothing to read, so the DR200 choice and Holter
    // must come from the saved settings.
    new File("/flash.dat").delete();
    f = startMain();
    assertEquals("DR200, the whole card", selectedRadio(f));
    assertEquals("Holter", find(f, JList.class, x -> true).getSelectedValue());
  }

  @Test public void eraseAsksBeforeErasingAnErasedCardAndStopsOnNo() throws Exception {
    File drive = Files.createTempDirectory("card").toFile();
    // A 128 MiB file with the DR200 marker matches the type selected below, so the card counts as
    // erased already.
    flashDat(new File(drive, "flash.dat"), 128, 0x00, 0x20);
    Flash f = startMain();
    JTable t = find(f, JTable.class, x -> true);
    // Editing the drive cell in the table model points the erase at the temp folder.
    edt(() -> { t.getModel().setValueAt(drive.getPath(), 0, 0); return null; });
    select(f, "DR200, 48 hours (128 MB)");
    click(f, "Erase");
    click(message("erased already"), "No");
    // Half a second gives a wrongly opened init dialog time to appear, since the absence of a
    // window cannot be polled for with window().
    Thread.sleep(500);
    assertEquals(0, edt(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
      .filter(w -> w.isShowing() && w instanceof FlashInitDialog).count()).intValue());
  }

  @Test public void eraseReportsAMissingOrReadOnlyDriveAndAFailedInitialiser() throws Exception {
    Flash f = startMain();
    JTable t = find(f, JTable.class, x -> true);
    edt(() -> { t.getModel().setValueAt("/no/such/card", 0, 0); return null; });
    click(f, "Erase");
    click(message("not in its drive"), "OK");

    File ro = Files.createTempDirectory("ro").toFile();
    // A 1 MiB read-only tmpfs mounted on a temp folder gives a drive that exists but cannot be
    // written.
    sh("mount", "-t", "tmpfs", "-o", "ro,size=1m", "card", ro.getPath());
    try {
      edt(() -> { t.getModel().setValueAt(ro.getPath(), 0, 0); return null; });
      click(f, "Erase");
      click(message("cannot be written to"), "OK");
    } finally {
      sh("umount", ro.getPath());
    }

    edt(() -> { t.getModel().setValueAt("/", 0, 0); return null; });
    // With default.ini, the selected configuration, deleted, the initialiser run ends in the error
    // message carrying 2 and leaves no flash file on /.
    new File(work, "config/default.ini").delete();
    eraseAndClose(f);
    click(message("Error running flash initializer: 2"), "OK");
    assertFalse(new File("/flash.dat").exists());
  }

  @Test public void anInitialiserThatCannotStartNamesTheFlashFile() throws Exception {
    // The basedir property defaults to the current folder.
    String exe = new File(System.getProperty("basedir", "."), "stubs/initflash.exe").getPath();
    // Bind-mounting /dev/null over the initialiser leaves a file that cannot be run, so the
    // message names the flash file it was meant to write.
    sh("mount", "--bind", "/dev/null", exe);
    try {
      eraseAndClose(startMain());
      click(message("could not be written:\n/flash.dat"), "OK");
    } finally {
      sh("umount", exe);
    }
  }

  @Test public void exitWritesTheSettingsAndEndsTheProgram() throws Exception {
    Flash f = startMain();
    settings("PcmciaFlashPath", "");
    // The file holds an empty PcmciaFlashPath while the settings in memory hold /flash.dat, so
    // finding /flash.dat on disk after Exit shows that Exit writes the settings from memory.
    EraseIni.t.set().setField("PcmciaFlashPath", "/flash.dat");
    click(f, "Exit");
    waitFor(() -> exits.contains(0));
    assertEquals("/flash.dat", setting("PcmciaFlashPath"));
    assertEquals("default.ini", setting("EraseFile"));
  }
}
