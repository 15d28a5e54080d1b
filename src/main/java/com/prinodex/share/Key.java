package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
An ini file held in memory: the unnamed zero section (the lines before the first
{@code [section]} header), then the named sections. Changes mark the key dirty; write() saves
a dirty key, write(true) saves it always.

*/
public class Key {

  /** The kind of file: KnoZip is a plain text file, the kind all these files are. */
  public enum KST { KnoZip }

  /** What getSection does for a missing section: give null, or add it. */
  public enum SST { AllowNullResult, AddIfMissing }

  private final String
    _fname;
  private final List<Sect>
    _sects = new ArrayList<Sect>();
  private boolean
    _dirty,
    _good;

  public Key(String fname) {
    this(fname, KST.KnoZip);
    }

  public Key(String dir, String name, KST kind) {
    this(S.buildFileName(dir, name), kind);
    }

  /** A missing or unreadable file gives an empty key that is not good(). */
  public Key(String fname, KST kind) {
    _fname = fname;
    File
      f = new File(fname);
    if(!f.isFile())
      return;
    try {
      Sect
        sect = new Sect(this, null, null);
      _sects.add(sect);
      for(String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
        String
          t = line.trim();
        if(t.startsWith("[") && t.endsWith("]")) {
          _sects.add(sect = new Sect(this, t.substring(1, t.length() - 1).trim(), null));
          continue;
          }
        sect.getRawLines().add(line);
        }
      _good = true;
      }
    catch(IOException e) {
      S.debug(fname + ": " + e);
      }
    }

  public String fname()               { return _fname; }
  public boolean good()               { return _good; }
  public List<Sect> sects()           { return _sects; }
  public char delimCh()               { return '='; }
  public char commentCh()             { return ';'; }
  public void setDirty(boolean dirty) { _dirty = dirty; }

  /** True when the key holds no line and no named section. */
  public boolean empty() {
    return _sects.isEmpty() || (_sects.size() == 1 && _sects.get(0).getName() == null && _sects.get(0).length() == 0);
    }

  public Sect getSectionZero() {
    if(_sects.isEmpty() || _sects.get(0).getName() != null)
      _sects.add(0, new Sect(this, null, null));
    return _sects.get(0);
    }

  /** The ind-th named section, or null past the last one. */
  public Sect getSection(int ind) {
    int
      first = !_sects.isEmpty() && _sects.get(0).getName() == null ? 1 : 0;
    return ind + first < _sects.size() ? _sects.get(ind + first) : null;
    }

  /** A missing section is fatal. */
  public Sect getSection(String name) {
    Sect
      Result = getSection(name, SST.AllowNullResult);
    if(Result == null)
      S.fatal("Section [" + name + "] not found in " + _fname);
    return Result;
    }

  public Sect getSection(String name, SST missing) {
    if(name == null)
      return getSectionZero();
    for(Sect sect : _sects)
      if(name.equalsIgnoreCase(sect.getName()))
        return sect;
    if(missing != SST.AddIfMissing)
      return null;
    Sect
      Result = new Sect(this, name, null);
    _sects.add(Result);
    setDirty(true);
    return Result;
    }

  /** Adds the section, in place of one of the same name; the zero section goes first. */
  public void addSect(Sect sect) {
    Sect
      old = sect.getName() == null ? (_sects.isEmpty() || _sects.get(0).getName() != null ? null : _sects.get(0))
                                   : getSection(sect.getName(), SST.AllowNullResult);
    if(old != null)
      _sects.set(_sects.indexOf(old), sect);
     else if(sect.getName() == null)
      _sects.add(0, sect);
     else
      _sects.add(sect);
    setDirty(true);
    }

  public void addSect(String name, String[] lines) {
    addSect(name, new StrList(Arrays.asList(lines)));
    }

  /**
   * Adds lines to the section, adding it when missing: a field line when the section lacks its
   * field, any other line that is not blank when the section lacks it.
   */
  public void addSect(String name, StrList lines) {
    Sect
      sect = getSection(name, SST.AddIfMissing),
      from = new Sect(this, name, lines);
    for(int ia = 0; ia < from.length(); ia++) {
      String[]
        fld = from.line2Fld(ia);
      String
        line = from.getRawLines().getS(ia);
      if(fld != null) {
        if(sect.fieldValue(fld[0], Sect.EFieldReturnBehavior.Null) == null)
          sect.setField(fld[0], fld[1]);
        }
       else if(!S.isBlank(line) && !sect.getRawLines().contains(line))
        sect.getRawLines().add(line);
      }
    setDirty(true);
    }

  public void removeAllBlanks() {
    for(Sect sect : _sects)
      for(int ia = sect.getRawLines().size() - 1; ia >= 0; ia--)
        if(S.isBlank(sect.getRawLines().getS(ia)))
          sect.getRawLines().remove(ia);
    }

  /** The value of a "Section/Field" path; a path without '/' names a zero section field. */
  public String f(String path) {
    int
      pos = path.indexOf('/');
    Sect
      sect = getSection(pos < 0 ? null : path.substring(0, pos), SST.AllowNullResult);
    return sect == null ? "" : sect.fieldValue(path.substring(pos + 1));
    }

  /** Sets the field of a "Section/Field" path, adding the section when missing. */
  public void rep(String path, String value) {
    int
      pos = path.indexOf('/');
    Sect
      sect = getSection(pos < 0 ? null : path.substring(0, pos), SST.AddIfMissing);
    sect.setField(path.substring(pos + 1), value);
    }

  public boolean write()              { return write(false); }

  /** Saves the file when dirty or always; returns false when it could not be written. */
  public boolean write(boolean always) {
    if(!_dirty && !always)
      return true;
    StringBuilder
      sb = new StringBuilder();
    for(Sect sect : _sects) {
      if(sect.getName() != null)
        sb.append('[').append(sect.getName()).append("]\n");
      for(String line : sect.getRawLines())
        sb.append(line).append('\n');
      }
    try {
      Files.write(new File(_fname).toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
      _dirty = false;
      _good  = true;
      return true;
      }
    catch(IOException e) {
      S.err("$Err.FileWrite " + _fname + ": " + e.getMessage());
      return false;
      }
    }
  }
