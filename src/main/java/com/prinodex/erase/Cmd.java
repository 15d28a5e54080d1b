/*
 * Dispatches menu action commands by mapping each command string to its position in Cmds and
 * switching on the matching integer constant. The constructor stores itself in t and checks that
 * Cmds has exactly CmdZZZ entries, so the string table and the constants stay aligned. A new
 * command needs an entry in Cmds, a constant at the same index, CmdZZZ raised by one, and a case
 * in cmd(int, boolean).
 */
package com.prinodex.erase;

import com.prinodex.share.AboutDialog;
import com.prinodex.share.S;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Cmd implements ActionListener 
  {

  static final String
    Cmds[] = { 
      "menu.help.about",
      "menu.file.flash.zero",
      "menu.file.flash.find",
      "menu.file.flash.sd360"
      };

  static Cmd t;

  boolean cmd(String command) { return cmd(command, true); }
  boolean cmd(int    ind    ) { return cmd(ind    , true); }

  Cmd() {
    t = this;
    if(Cmds.length != CmdZZZ)
      S.fatal("Program error: " + Cmds.length + " " + CmdZZZ);
    }

  public void actionPerformed(ActionEvent evt) {
    cmd(evt.getActionCommand());
    }

  /**
   * Returns true for a handled index; unknown indexes return false, and also reach S.fatal when
   * isFatal is set.
   */
  boolean cmd(int ind, boolean isFatal) {

    boolean
      Result = true;

    switch (ind) {
      case CmdAbout:
        about();
        break;
      // The boolean passed to Flash separates the zero-erase command (false) from the SD360
      // command (true).
      case CmdFlashZero:
        new Flash(false);
        break;
      case Cmd360Flash:
        new Flash(true);
        break;
      default:
        Result = false;
        if(isFatal)
          S.fatal("Unknown command: " + ind);
      }

    return Result;
    }

  private void about() {
    new AboutDialog(EraseMainFrame.Title, EraseMainFrame.Version).setVisible(true);
    }

  /**
   * Linear search over Cmds; an unmatched string goes to S.fatal before the index dispatch.
   */
  boolean cmd(String command, boolean isFatal) {
    int
      ind = 0;
    while(ind < Cmds.length && !Cmds[ind].equals(command))
      ind++;
    if(ind >= Cmds.length)
      S.fatal("Unknown command: " + command);
    return cmd(ind, isFatal);
    }

  static final int
    CmdAbout  = 0,
    CmdFlashZero= 1,
    CmdFlashFind= 2,
    Cmd360Flash = 3,
    CmdZZZ      = 4;
  }
