package com.prinodex.share;

/**
One section of an ini file: its name (null for the unnamed zero section) and its lines, without
the header. Field lines read {@code name = value}; blank lines and lines starting with the
key's comment character hold no field. Field names match without regard to case.

*/
public class Sect {

  /** What fieldValue gives for a missing field: an empty value, or null. */
  public enum EFieldReturnBehavior { Fake, Null }

  private final Key
    _key;
  private final String
    _name;
  private StrList
    _lines;

  public Sect(Key key, String name, StrList lines) {
    _key   = key;
    _name  = name;
    _lines = lines == null ? new StrList() : new StrList(lines);
    }

  public Key key()                    { return _key; }
  public String getName()             { return _name; }
  public StrList getRawLines()        { return _lines; }
  public int length()                 { return _lines.size(); }

  public void setRawLines(StrList lines) {
    _lines = new StrList(lines);
    _key.setDirty(true);
    }

  /** Counts all lines, or with all false only those that are neither blank nor comments. */
  public int length(boolean all)      { return v(all).size(); }

  /** The lines, or with all false only those that are neither blank nor comments. */
  public StrList v(boolean all) {
    StrList
      Result = new StrList();
    for(String line : _lines)
      if(all || !isBlankOrComment(line))
        Result.add(line.trim());
    return Result;
    }

  /** The ind-th line that is neither blank nor a comment, or an empty value. */
  public String findFieldLine(int ind) {
    StrList
      list = v(false);
    return ind < list.size() ? list.getS(ind) : "";
    }

  /** Line ind as {name, value}, or null when it holds no field. */
  public String[] line2Fld(int ind) {
    String
      line = _lines.getS(ind);
    int
      pos = line.indexOf(_key.delimCh());
    if(isBlankOrComment(line) || pos < 1 || S.isBlank(line.substring(0, pos)))
      return null;
    return new String[] { line.substring(0, pos).trim(), line.substring(pos + 1).replaceFirst("^\\s+", "") };
    }

  public String fieldValue(String name) {
    return fieldValue(name, EFieldReturnBehavior.Fake);
    }

  public String fieldValue(String name, EFieldReturnBehavior missing) {
    int
      ind = find(name);
    if(ind < 0)
      return missing == EFieldReturnBehavior.Null ? null : "";
    return line2Fld(ind)[1].trim();
    }

  public int intValue(String name)    { return S.atoi(fieldValue(name)); }

  public int intValue(String name, EFieldReturnBehavior missing) {
    return S.atoi(fieldValue(name, EFieldReturnBehavior.Fake));
    }

  public boolean booleanValue(String name) {
    return booleanValue(name, EFieldReturnBehavior.Fake);
    }

  /** 1, true, yes and on are true; anything else, or a missing field, is false. */
  public boolean booleanValue(String name, EFieldReturnBehavior missing) {
    String
      v = fieldValue(name, EFieldReturnBehavior.Fake).toLowerCase();
    return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
    }

  public void setField(String name, int value) {
    setField(name, S.ltoa(value));
    }

  /** Replaces the field's value, or adds the field at the end. */
  public void setField(String name, String value) {
    int
      ind = find(name);
    String
      line = (ind < 0 ? name : line2Fld(ind)[0]) + " " + _key.delimCh() + " " + value;
    if(ind < 0)
      _lines.add(line);
     else
      _lines.set(ind, line);
    _key.setDirty(true);
    }

  private int find(String name) {
    String[]
      fld;
    for(int ia = 0; ia < _lines.size(); ia++)
      if((fld = line2Fld(ia)) != null && fld[0].equalsIgnoreCase(name))
        return ia;
    return -1;
    }

  private boolean isBlankOrComment(String line) {
    String
      t = line.trim();
    return t.length() == 0 || t.charAt(0) == _key.commentCh();
    }
  }
