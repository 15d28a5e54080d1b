/*
 * Drives the erase program's command handler and FlashInitDialog through Gui. It checks which
 * window each command opens and how the progress dialog follows a shell script's output and stops
 * it.
 */
package com.prinodex.erase;

import static com.prinodex.erase.Gui.*;
import static org.junit.Assert.*;

import com.prinodex.share.AboutDialog;
import com.prinodex.share.symbol.Symbol;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The command handler, and the progress dialog over a program. */
public class CmdTest {

  @Before public void setUp() throws Exception { Gui.setUp(); }
  @After public void tearDown() throws Exception { closeAll(); }

  @Test public void commandsOpenTheAboutBoxAndTheEraseDialogsAndAnUnknownOneIsFatal() throws Exception {
    FlashTest.startMain();
    Gui.start(() -> Cmd.t.cmd("menu.help.about"));
    AboutDialog about = window(AboutDialog.class);
    assertEquals(EraseMainFrame.Title, about.getTitle());
    assertNotNull(find(about, JLabel.class, l -> l.getText().equals(EraseMainFrame.Version)));
    click(about, "OK");
    waitFor(() -> !about.isShowing());

    Gui.start(() -> Cmd.t.cmd("menu.file.flash.sd360"));
    window(Flash.class, f -> f.getTitle().equals("Erase flash card (360)"));
    Gui.start(() -> Cmd.t.cmd("menu.file.flash.zero"));
    window(Flash.class, f -> f.getTitle().equals("Erase flash card (180)"));

    Gui.start(() -> Cmd.t.cmd("menu.no.such"));
    click(message("Unknown command: menu.no.such"), "OK");
    // An unknown command shows its message, and once that is closed the program ends with exit
    // status 1, as recorded in Gui's exits.
    waitFor(() -> exits.contains(1));
  }

  static File script(String name, String body) throws Exception {
    // Where / separates folders, a name such as c:/temp/testrun.exe is resolved against the
    // current folder, so its folders are made there.
    File f = new File(name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), ("#!/bin/sh\n" + body).getBytes());
    f.setExecutable(true);
    return f;
  }

  @Test public void mainShowsTheTestProgramsProgressAndOutput() throws Exception {
    // The script prints total: 4, one other line, four current: lines and then written.
    File exe = script("c:/temp/testrun.exe", "echo total: 4\necho total size unknown\nfor i in 1 2 3 4; do echo current: $i; done\necho written\n");
    try {
      Gui.start(() -> FlashInitDialog.main(new String[0]));
      FlashInitDialog d = window(FlashInitDialog.class);
      waitFor(() -> edt(() -> find(d, JButton.class, b -> b.getText().equals("OK")) != null));
      // The current: lines are kept out of the text area, since the other line is followed
      // directly by written.
      assertTrue(find(d, JTextArea.class, x -> true).getText().contains("total size unknown\nwritten"));
      click(d, "OK");
      waitFor(() -> !d.isShowing());
    } finally {
      exe.delete();
    }
  }

  @Test public void cancelOrTheCloseControlStopsTheProgram() throws Exception {
    // A hundred steps of 0.2 seconds keep the script running for about 20 seconds, long enough to
    // stop it.
    File exe = script("slow/run.sh", "echo total: 100\nfor i in $(seq 1 100); do echo current: $i; sleep 0.2; done\n");
    File catalog = new File(work, "en/stop.ini");
    // Relabels the cancel button as Stop in the catalog, so finding the button by that text shows
    // the dialog takes its label from Flash.Button.Cancel.
    Files.write(catalog.toPath(), "Flash.Button.Cancel = Stop\n".getBytes());
    Symbol.load(catalog.getPath());
    for (boolean close : new boolean[] {false, true}) {
      // The status starts at 1, so the check after stopping shows that run has not returned before
      // OK is pressed; after OK it returns -3.
      AtomicInteger status = new AtomicInteger(1);
      Gui.start(() -> status.set(FlashInitDialog.run(exe.getAbsolutePath(), "")));
      FlashInitDialog d = window(FlashInitDialog.class);
      waitFor(() -> edt(() -> find(d, JButton.class, b -> b.getText().equals("Stop")).isEnabled()));
      if (close) edt(() -> { d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)); return null; });
      else click(d, "Stop");
      waitFor(() -> edt(() -> find(d, JButton.class, b -> b.getText().equals("OK")) != null));
      assertEquals(1, status.get());
      click(d, "OK");
      waitFor(() -> status.get() == -3);
    }
  }
}
