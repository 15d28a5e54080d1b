package com.prinodex.share;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
The dialogs' text field. With _selectAll its text is all selected when it gains the focus.

*/
public class MText extends JTextField {

  public static boolean
    _selectAll;

  public MText() {
    addFocusListener(new FocusAdapter() {
      @Override public void focusGained(FocusEvent e) {
        if(_selectAll)
          selectAll();
        }
      });
    }
  }
