package com.prinodex.share.symbol;

import com.prinodex.share.Key;
import com.prinodex.share.Parse;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
The text catalog: ids such as "Flash.Exit" and their texts, loaded from the {@code id = text}
lines of catalog files (S.init1 loads ids.ini). A text may hold "\n" for a line break.

*/
public final class Symbol {

  public static final Symbol
    Err_FlashNoData       = new Symbol("Err.FlashNoData"),
    Patient_List_New      = new Symbol("Patient.List.New"),
    SD360x_Permitted      = new Symbol("SD360x.Permitted"),
    Title_Erase           = new Symbol("Title.Erase"),
    YN_Flash_Zero_Format  = new Symbol("YN.Flash.Zero.Format");

  private static final Map<String, String>
    _texts = new HashMap<String, String>();

  private final String
    _id;

  private Symbol(String id)           { _id = id; }

  /** Adds the texts of a catalog file; returns false when it could not be read. */
  public static boolean load(String fname) {
    Key
      key = new Key(fname);
    for(Sect sect : key.sects())
      for(int ia = 0; ia < sect.length(); ia++) {
        String[]
          fld = sect.line2Fld(ia);
        if(fld != null)
          _texts.put(fld[0].toLowerCase(Locale.US), fld[1].trim().replace("\\n", "\n"));
        }
    return key.good();
    }

  /** The symbol of a catalog id, or null when the catalog has no text for it. */
  public static Symbol ensureSymbol(String id) {
    return _texts.containsKey(id.toLowerCase(Locale.US)) ? new Symbol(id) : null;
    }

  /** The text, or "$id" when the catalog has none. */
  public String getText() {
    String
      Result = _texts.get(_id.toLowerCase(Locale.US));
    return Result == null ? "$" + _id : Result;
    }

  /** The text split into its items at white space; an item in double quotes keeps its blanks. */
  public StrList getTextList() {
    Parse
      p = new Parse(getText());
    StrList
      Result = new StrList();
    for(int ia = 0; ia < p.cnt(); ia++)
      Result.add(p.get(ia));
    return Result;
    }
  }
