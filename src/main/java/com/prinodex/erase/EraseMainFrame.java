/*
 * Starts the erase application: main initializes shared state, sets two UI flags and builds the
 * frame. The constructor creates the EraseIni, ErasePatient and Cmd singletons in that order,
 * shows itself as a tiny iconified window, applies the time and date settings and then opens
 * Flash.
 */
package com.prinodex.erase;

import com.prinodex.share.JComboTA;
import com.prinodex.share.MText;
import com.prinodex.share.Nms;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import javax.swing.JFrame;

/**
Main frame.

*/
public class EraseMainFrame extends JFrame {

  static final String
    Title   = "QRS Erase",
    Version = "Version 1.0, \u00a9 2004";
  static EraseMainFrame t;

  EraseMainFrame() {

    t = this;
    S.setTopFrame(this);
    // Must come before the steps below, which read EraseIni.t.
    new EraseIni(S.iniFname());
    new ErasePatient();
    new Cmd();

    setBounds(S.w() / 2, S.h() / 2, 1, 1);

    setTitle(Symbol.Title_Erase.getText());
    setState(JFrame.ICONIFIED);
    setResizable(false);

    Nms.   date();
    Nms.time(EraseIni.t.set().fieldValue("override24", Sect.EFieldReturnBehavior.Null));
    EraseIni.t.setDateFormat();
    // Flash gets true when FlashRecorders is 2 or EraseLast is 1.
    new Flash(EraseIni.t.flashRecorders() == 2 || EraseIni.t.eraseLast() == 1);
    }

  public static void main (String[] argv) {

    S.init0(argv);
    S.init1("h4j", "ids.ini", "help.ini");
    MText._selectAll = true;
    JComboTA._ignoreCase = false;
    new EraseMainFrame();
    }
  }
