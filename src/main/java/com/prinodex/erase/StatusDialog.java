/*
 * Shows a non-modal progress dialog that the user cannot close, holding one status label that
 * callers update through status.
 */
package com.prinodex.erase;

import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.UIDescription;

import java.awt.Dimension;

import javax.swing.JLabel;

class StatusDialog extends MDialog {

  final JLabel
    _status;

  int
    _cnt,
    _refresh = 10;

  /**
   * w is the width of the status field in the dialog layout; a null title keeps the layout's
   * Text.Working title.
   */
  StatusDialog(int w, String title) {

    // The user cannot close this dialog.

    String[] dlg = {
      "Title = Text.Working",
      "Field = 2 1 " + w + " 1 Label status - left",
      };
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    defaultPanel(new UIDescription(dlg));
    if(title != null)
      setTitle(title);
    _status = _res.findLabelControl("status");
    setModal(false);
    setVisible(true);
    }

  /**
   * With _refresh at 10, the full repaint happens on calls 1, 11, 21 and so on, since _cnt is
   * tested before it increments; the label itself updates on every call.
   */
  void status(String buf) {

    // Repaint the whole pane every _refresh updates.
    if(_cnt++ % _refresh == 0) {
      Dimension
        d = getSize();
      _pane.paintImmediately(0, 0, d.width, d.height);
      }
    S.paintNow(_status, buf);
    }
  }
