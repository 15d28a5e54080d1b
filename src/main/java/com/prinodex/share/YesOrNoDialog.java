package com.prinodex.share;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
A question answered Yes or No.

*/
public final class YesOrNoDialog {

  /** Asks the question ("$id" for a catalog text); true for Yes. Enter takes Yes when yes is true. */
  public static boolean ask(String question, boolean yes, Component parent) {
    Object[]
      answers = { S.expand("$Button.Yes"), S.expand("$Button.No") };
    return JOptionPane.showOptionDialog(parent, S.expand(question), S.expand("$Title.Question"),
      JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, answers, answers[yes ? 0 : 1]) == 0;
    }
  }
