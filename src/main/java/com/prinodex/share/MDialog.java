package com.prinodex.share;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
A dialog built from a UIDescription, modal unless set otherwise. Its button "Ok" calls ok(),
"Can" and closing the window call shutdown(), any other button action1(button). ok() saves and
closes when valid(). A dialog that is a FocusListener hears its text fields.

*/
public class MDialog extends JDialog implements ActionListener {

  protected Res
    _res;
  protected Key
    _key;
  protected JPanel
    _pane;

  public MDialog() {
    super(S.getTopFrame());
    setModal(true);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent e) {
        if(getDefaultCloseOperation() != DO_NOTHING_ON_CLOSE)
          shutdown();
        }
      });
    }

  public void defaultPanel(UIDescription desc) {
    _res  = new Res(desc, this, this instanceof FocusListener ? (FocusListener) this : null);
    _pane = _res.pane();
    setContentPane(_pane);
    setTitle(desc._title);
    JButton
      ok = _res.findButtonControl("Ok", false);
    if(ok != null)
      getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(getOwner());
    }

  /** The description in section sect of the ini file fname ("$app/" is the app folder with its language). */
  public void defaultPanel(String fname, String sect) {
    fname = fname.replace("$app/", S.dirAppLang());
    Key
      key = new Key(fname);
    if(!key.good())
      S.fileNotFound(fname, 3);
    defaultPanel(new UIDescription(key.getSection(sect).getRawLines()));
    }

  /** The same, its controls then read from key. */
  public void defaultPanel(String fname, String sect, Key key) {
    defaultPanel(fname, sect);
    _key = key;
    _res.keyRead(key);
    }

  public void actionPerformed(ActionEvent e) {
    if("Ok".equals(e.getActionCommand()))
      ok();
     else if("Can".equals(e.getActionCommand()))
      shutdown();
     else
      action1(e.getSource());
    }

  /** A button other than Ok and Can; returns whether it was handled. */
  public boolean action1(Object o)    { return false; }

  public boolean valid()              { return _res.valid(); }

  /** Writes the controls into the key and the key's file. */
  public void save() {
    if(_key == null)
      return;
    _res.keyWrite(_key);
    _key.write();
    }

  /** Saves when valid, and stays open. */
  public boolean apply() {
    if(!valid())
      return false;
    save();
    return true;
    }

  /** Saves and closes when valid. */
  public boolean ok() {
    if(!apply())
      return false;
    shutdown();
    return true;
    }

  public void shutdown() {
    dispose();
    }
  }
