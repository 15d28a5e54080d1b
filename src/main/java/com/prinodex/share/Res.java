/*
 * Lays out a dialog's controls on a panel with no layout manager, in cells one character wide and
 * one line high, from the rows of a UIDescription. A row's position may be relative to the row
 * before it, and an "e" size reaches the furthest edge seen so far. The list _flds is the one
 * registry behind the finders, valid(), keyRead and keyWrite. A radio button's group is the index
 * of the first radio in that group. Borders are added after all the controls, so they lie behind
 * them.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
The controls of a dialog, built from its UIDescription, found by name, checked, and read from
and written into a Key.

A control's name ties it to a field: ".Field" is a field of the zero section, "pre.Field" one of
the section "pre.Settings". Text, combo, choice and radio controls are so tied; names without a
dot, and names starting with "_", are not.

*/
public class Res {

  /**
   * Every button gets this as its margin.
   */
  public static final Insets
    Inset0 = new Insets(0, 0, 0, 0);

  /** One control of the description. */
  public static class Fld {
    /**
     * _type is the row's type in lower case; _name is null for a "-" name. _group is the index in
     * _flds of the group's first radio, or -1 for any other control.
     */
    final String
      _type,
      _name;
    final JComponent
      _c;
    final int
      _group;
    boolean
      _skip;

    Fld(String type, String name, JComponent c, int group) {
      _type  = type;
      _name  = name;
      _c     = c;
      _group = group;
      }

    /** A skipped control is not checked by valid(). */
    public void setSkip(boolean skip) { _skip = skip; }
    }

  /**
   * In description order; the finders return the first match.
   */
  private final List<Fld>
    _flds = new ArrayList<Fld>();
  /**
   * No layout manager: each control is placed by setBounds.
   */
  private final JPanel
    _pane = new JPanel(null);

  Res(UIDescription desc, ActionListener al, FocusListener fl) {

    // Cell size in pixels: cw is the width of 'n' plus 1, ch is the font height plus 6. With 7 and
    // 16 that gives 8 by 22, so a row at x 2 with w 30 spans pixels 16 to 256.
    FontMetrics
      fm = _pane.getFontMetrics(UIManager.getFont("Label.font"));
    // px, py, pw and ph hold the previous row's box for relative positions; maxX and maxY hold the
    // furthest right and bottom edges so far.
    double
      cw = fm.charWidth('n') + 1,
      ch = fm.getHeight() + 6,
      px = 0, py = 0, pw = 0, ph = 0,
      maxX = 0, maxY = 0;
    List<JComponent>
      borders = new ArrayList<JComponent>();
    ButtonGroup
      group = null;
    int
      first = -1;

    for(String[] f : desc._fields) {
      // A "-" name gives no name, and a "$" name takes the label without its first character, as
      // "$Abc" gives "Abc". A "-" label is empty; any other label goes through S.expand.
      String
        type  = f[4].toLowerCase(),
        name  = f[5].equals("-") ? null : f[5].equals("$") ? f[6].substring(1) : f[5],
        label = f[6].equals("-") ? "" : S.expand(f[6]);
      // An "e" size counts as 0 for the position, then reaches one unit past the furthest edge so
      // far: with maxX 40 and x 2, w becomes 39.
      double
        w = f[2].equals("e") ? 0 : num(f[2]),
        h = f[3].equals("e") ? 0 : num(f[3]),
        x = pos(f[0], px, pw, w),
        y = pos(f[1], py, ph, h);
      if(f[2].equals("e")) w = maxX + 1 - x;
      if(f[3].equals("e")) h = maxY + 1 - y;

      JComponent
        c,
        outer = null;
      switch(type) {
        case "label":
          c = new JLabel(label, "right".equalsIgnoreCase(f[7]) ? SwingConstants.RIGHT :
                                "center".equalsIgnoreCase(f[7]) ? SwingConstants.CENTER : SwingConstants.LEFT);
          break;
        case "button":
          c = new JButton(label);
          ((JButton) c).setActionCommand(name);
          ((JButton) c).addActionListener(al);
          ((JButton) c).setMargin(Inset0);
          break;
        case "scroll":
          c = new JScrollPane();
          break;
        case "listv":
          c = new JList<String>();
          ((JList<?>) c).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          outer = new JScrollPane(c);
          break;
        case "radio":
          c = new JRadioButton(label);
          // A radio starts a new group unless its name starts with "_" and a group exists; "_"
          // radios join the last group, even across other controls. The rows a.Mode, _m2 and _m3
          // form one group whose first is a.Mode's index.
          if(name == null || !name.startsWith("_") || group == null) {
            group = new ButtonGroup();
            first = _flds.size();
            }
          group.add((JRadioButton) c);
          break;
        case "border":
          c = new JPanel();
          c.setBorder(BorderFactory.createEtchedBorder());
          borders.add(c);
          break;
        case "combo":
        case "choice":
          c = new JComboTA();
          ((JComboTA) c).setEditable(type.equals("combo"));
          Symbol
            sym = type.equals("choice") && f[6].startsWith("$") ? Symbol.ensureSymbol(f[6].substring(1)) : null;
          if(sym != null)
            for(String item : sym.getTextList())
              ((JComboTA) c).addItem(item);
          break;
        case "text":
        case "date":
        case "int":
          c = new MText();
          if(fl != null)
            c.addFocusListener(fl);
          break;
        default:
          S.fatal("Unknown control type " + f[4]);
          // After S.fatal the build stops, with the panel partly filled.
          return;
        }
      if(outer == null)
        outer = c;
      // The name goes on the inner control, the one that the finders and keyRead use.
      c.setName(name);
      // The bounds go on the outer component, so a list's scroll pane fills the cell.
      outer.setBounds((int) (x * cw), (int) (y * ch), (int) (w * cw), (int) (h * ch));
      if(!type.equals("border"))
        _pane.add(outer);
      // The group is only recorded for radios; every other control gets -1.
      _flds.add(new Fld(type, name, c, type.equals("radio") ? first : -1));
      // The next row's "+" and "--" positions are measured from this box.
      px = x; py = y; pw = w; ph = h;
      maxX = Math.max(maxX, x + w);
      maxY = Math.max(maxY, y + h);
      }
    // Borders go last, behind the controls drawn on them.
    for(JComponent c : borders)
      _pane.add(c);
    // One spare column and half a spare row: with maxX 31, maxY 5, cw 8 and ch 22 the panel is 256
    // by 121 pixels.
    _pane.setPreferredSize(new Dimension((int) ((maxX + 1) * cw), (int) ((maxY + .5) * ch)));
    }

  private static double num(String s) {
    return Double.parseDouble(s);
    }

  /**
   * A plain number is absolute. "+n" starts n units after the previous control's end, and "+0"
   * takes its start. "--n" ends n units before its end. With prev 2 and prevSize 10: "+1" gives
   * 13, "+0" gives 2, and "--1" with size 4 gives 7.
   */
  private static double pos(String s, double prev, double prevSize, double size) {
    if(s.startsWith("--"))
      return prev + prevSize - size - num(s.substring(2));
    if(!s.startsWith("+"))
      return num(s);
    double
      n = num(s.substring(1));
    return n == 0 ? prev : prev + prevSize + n;
    }

  JPanel pane()                       { return _pane; }

  // Finding controls.

  public Fld getO(String name, boolean mustExist) {
    // Matches by name whatever the type; name must not be null.
    for(Fld f : _flds)
      if(name.equals(f._name))
        return f;
    if(mustExist)
      S.fatal("Program error: no control " + name);
    return null;
    }

  /**
   * The name and the class must both match, so a combo finder skips a label of the same name.
   * Subclasses match, as JComboTA for JComboBox and MText for JTextField.
   */
  private <T> T find(String name, Class<T> cls, boolean mustExist) {
    for(Fld f : _flds)
      if(name.equals(f._name) && cls.isInstance(f._c))
        return cls.cast(f._c);
    if(mustExist)
      S.fatal("Program error: no control " + name);
    return null;
    }

  public JLabel findLabelControl(String name)                   { return find(name, JLabel.class, true); }
  public JButton findButtonControl(String name, boolean must)   { return find(name, JButton.class, must); }
  public JTextField findTextControl(String name)                { return find(name, JTextField.class, true); }
  public JScrollPane findScrollPaneControl(String name)         { return find(name, JScrollPane.class, true); }
  public JScrollPane scroll(String name, boolean mustExist)     { return find(name, JScrollPane.class, mustExist); }
  public JRadioButton radio(String name)                        { return find(name, JRadioButton.class, true); }

  /** The text field, given value unless that is null. */
  public JTextField text(String name, String value, boolean mustExist) {
    JTextField
      Result = find(name, JTextField.class, mustExist);
    if(Result != null && value != null)
      Result.setText(value);
    return Result;
    }

  /**
   * The combo box, given items unless null, then sel selected unless null; sel "\0" keeps the
   * value it had.
   */
  @SuppressWarnings("unchecked")
  public JComboBox<String> combo(String name, String[] items, String sel, boolean mustExist) {
    JComboBox<String>
      Result = find(name, JComboBox.class, mustExist);
    if(Result == null)
      return null;
    // Taken before the items are replaced, so "\0" can restore it afterwards.
    Object
      old = Result.getSelectedItem();
    if(items != null) {
      Result.removeAllItems();
      for(String item : items)
        Result.addItem(item);
      }
    if("\0".equals(sel))
      Result.setSelectedItem(old);
     else if(sel != null)
      Result.setSelectedItem(sel);
    return Result;
    }

  /** The list, given items with item sel selected. */
  @SuppressWarnings("unchecked")
  public JList<String> listV(String name, StrList items, int sel, boolean mustExist) {
    JList<String>
      Result = find(name, JList.class, mustExist);
    if(Result != null) {
      // items must not be null; a sel outside the items leaves the selection alone.
      Result.setListData(items.toArrayS());
      if(sel >= 0 && sel < items.size()) {
        Result.setSelectedIndex(sel);
        Result.ensureIndexIsVisible(sel);
        }
      }
    return Result;
    }

  // Checking.

  /** Date and int fields that are shown and not skipped must be blank or hold what they name. */
  public boolean valid() {
    for(Fld f : _flds) {
      // Only text fields that are showing and not skipped are checked; other controls always pass.
      if(f._skip || !f._c.isShowing() || !(f._c instanceof JTextField))
        continue;
      String
        v = ((JTextField) f._c).getText().trim();
      // Blank passes for every type and text always passes. An int needs an optional sign and
      // digits, so "-3" passes and "12a" fails; a date must be one MDate accepts.
      if(v.length() == 0 ||
         (f._type.equals("date") && MDate.valid(v, true, false)) ||
         (f._type.equals("int") && v.matches("[-+]?\\d+")) ||
         f._type.equals("text"))
        continue;
      // The first bad field takes the focus and its value is reported; later fields are not
      // checked.
      f._c.requestFocus();
      S.err((f._type.equals("date") ? "$Err.Date " : "$Err.Number ") + v);
      return false;
      }
    return true;
    }

  // The Key.

  private Sect sect(Key key, Fld f) {
    // Names without a dot, names starting with "_", and types that hold no value are tied to no
    // field.
    if(f._name == null || f._name.startsWith("_") || f._name.indexOf('.') < 0 ||
       !"text date int combo choice radio".contains(f._type))
      return null;
    // ".Speed" is Speed in the zero section; "rec.Speed" is Speed in "rec.Settings". That section
    // is added when missing, which marks the key dirty even during keyRead.
    return f._name.startsWith(".") ? key.getSectionZero()
                                   : key.getSection(f._name.substring(0, f._name.indexOf('.')) + ".Settings", Key.SST.AddIfMissing);
    }

  private static String field(Fld f) {
    // The text after the first dot, so "a.b.c" gives "b.c".
    return f._name.substring(f._name.indexOf('.') + 1);
    }

  /** Sets the tied controls from the key's fields; a missing field leaves its control as it is. */
  public void keyRead(Key key) {
    for(Fld f : _flds) {
      Sect
        sect = sect(key, f);
      String
        v = sect == null ? null : sect.fieldValue(field(f), Sect.EFieldReturnBehavior.Null);
      if(v == null)
        continue;
      if(f._c instanceof JTextField)
        ((JTextField) f._c).setText(v);
       else if(f._type.equals("combo"))
        ((JComboBox<?>) f._c).setSelectedItem(v);
       else if(f._type.equals("choice") && S.atoi(v) < ((JComboBox<?>) f._c).getItemCount())
        ((JComboBox<?>) f._c).setSelectedIndex(Math.max(-1, S.atoi(v)));
       else if(f._type.equals("radio")) {
        // The value is an index into the group in description order: "1" selects its second radio,
        // and a value out of range selects none.
        List<Fld>
          radios = group(f);
        if(S.atoi(v) >= 0 && S.atoi(v) < radios.size())
          ((AbstractButton) radios.get(S.atoi(v))._c).setSelected(true);
        }
      }
    }

  /** Writes the tied controls' values into the key's fields. */
  public void keyWrite(Key key) {
    for(Fld f : _flds) {
      Sect
        sect = sect(key, f);
      if(sect == null)
        continue;
      if(f._c instanceof JTextField)
        sect.setField(field(f), ((JTextField) f._c).getText());
       else if(f._type.equals("combo")) {
        // The editor's item holds typed text that may not yet be the selected item, so that text
        // is what gets saved.
        Object
          v = ((JComboBox<?>) f._c).getEditor().getItem();
        sect.setField(field(f), v == null ? "" : v.toString());
        }
       else if(f._type.equals("choice"))
        sect.setField(field(f), ((JComboBox<?>) f._c).getSelectedIndex());
       else if(f._type.equals("radio")) {
        List<Fld>
          radios = group(f);
        // Saves the index of the selected radio; when none is selected the field keeps its value.
        for(int ia = 0; ia < radios.size(); ia++)
          if(((AbstractButton) radios.get(ia)._c).isSelected())
            sect.setField(field(f), ia);
        }
      }
    }

  /**
   * The radios that share f's group, in description order; the type check leaves out the other
   * controls, which all share the group -1.
   */
  private List<Fld> group(Fld f) {
    List<Fld>
      Result = new ArrayList<Fld>();
    for(Fld r : _flds)
      if(r._group == f._group && r._type.equals("radio"))
        Result.add(r);
    return Result;
    }
  }
