/*
 * Shared constants: the flash and cleric data file names, a dialog layout string, the localized
 * new-patient label, and MB as a decimal million.
 */
package com.prinodex.erase;

import com.prinodex.share.symbol.Symbol;

final class E {

  static final String
    FlashFn     = "flash.dat",
    DlgBorder   = "Field = 0 +1.5 e 2.2 Border - -",
    ClericFn    = "cleric.dat",
    I_NewPat    = Symbol.Patient_List_New.getText();

  static final int
    MB          = 1000000;
  }
