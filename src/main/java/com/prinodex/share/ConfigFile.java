/*
 * Lists a folder's .ini files in sorted order, each paired with the Description field of its zero
 * section, or with its file name when that field is blank.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
A diary configuration file: an ini file whose zero section may hold its Description.

*/
public class ConfigFile {

  private final File
    _file;
  private final String
    _descr;

  private ConfigFile(File file) {
    _file  = file;
    String
      descr = new Key(file.getPath()).getSectionZero().fieldValue("Description");
    // For example, reports.ini without a Description is described as "reports.ini".
    _descr = S.isBlank(descr) ? file.getName() : descr;
    }

  public File getFile()               { return _file; }
  public String getDescription()      { return _descr; }

  /** The .ini files of dir, by name. */
  public static List<ConfigFile> load(File dir) {
    List<ConfigFile>
      Result = new ArrayList<ConfigFile>();
    File[]
      files = dir.listFiles(new FilenameFilter() {
        // The match ignores case, so REPORTS.INI is listed too.
        @Override public boolean accept(File d, String name) { return name.toLowerCase().endsWith(".ini"); }
        });
    // listFiles gives null when dir is no readable folder; the caller then gets an empty list.
    if(files == null)
      return Result;
    Arrays.sort(files);
    for(File f : files)
      if(f.isFile())
        Result.add(new ConfigFile(f));
    return Result;
    }
  }
