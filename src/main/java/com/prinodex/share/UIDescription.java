package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
A dialog described in lines: {@code Title = id} and {@code Field = x y w h Type name label
[align]}.

Positions and sizes are in character cells. A position "+0" is the previous field's; "+n" is n
past the previous field's far edge; "--n" puts the field's far edge n inside the previous
field's far edge. A size "e" reaches the far edge of the fields before it, plus one.

Types: Label, Button, Scroll, ListV (a list in a scroll pane), radio (a name starting with "_"
joins the previous radio's group), Border, text, date and int (text fields checked as dates or
whole numbers), combo (editable, its value the text) and choice (its items the label's list,
its value the index). A name "-" is none, "$" takes its label's id. A label "-" is none,
"$id" is the id's catalog text, any other label is shown as it is.

*/
public class UIDescription {

  final String
    _title;
  final List<String[]>
    _fields = new ArrayList<String[]>();

  public UIDescription(String[] lines) {
    this(new StrList(Arrays.asList(lines)));
    }

  public UIDescription(StrList lines) {
    String
      title = "";
    for(String line : lines) {
      Parse
        p = new Parse(line);
      if(p.cnt() > 2 && p.get(0).equalsIgnoreCase("Title"))
        title = line.substring(line.indexOf('=') + 1).trim();
       else if(p.cnt() > 8 && p.get(0).equalsIgnoreCase("Field")) {
        String[]
          fld = new String[8];
        for(int ia = 0; ia < fld.length; ia++)
          fld[ia] = ia + 2 < p.cnt() ? p.get(ia + 2) : null;
        _fields.add(fld);
        }
      }
    Symbol
      sym = Symbol.ensureSymbol(title);
    _title = sym == null ? title : sym.getText();
    }
  }
