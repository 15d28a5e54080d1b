package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
The program's folders, messages and helpers.

The work folder is the first program argument, or the current folder; it holds the settings
file (the program's name plus ".ini"). The app folder with its language is its subfolder
{@code en}, holding the text catalog and the dialog descriptions. The temp folder is
{@code prinodex} in the system's temp folder. Folder names end with a separator.

*/
public final class S {

  private static String
    _dirWork,
    _dirAppLang,
    _tmpDir,
    _iniFname;
  private static Frame
    _topFrame;

  /** Sets the folders. */
  public static void init0(String[] argv) {
    _dirWork    = dirName(new File(argv.length > 0 ? argv[0] : System.getProperty("user.dir")).getAbsolutePath());
    _dirAppLang = dirName(buildFileName(_dirWork, "en"));
    _tmpDir     = dirName(buildFileName(System.getProperty("java.io.tmpdir"), "prinodex"));
    new File(_tmpDir).mkdirs();
    }

  /** Names the settings file after name and loads the text catalog, and the help texts if present. */
  public static void init1(String name, String catalog, String help) {
    _iniFname = buildFileName(_dirWork, name + ".ini");
    if(!Symbol.load(buildFileName(_dirAppLang, catalog)))
      fatal("Text catalog not found: " + buildFileName(_dirAppLang, catalog));
    if(isFile(_dirAppLang, help))
      Symbol.load(buildFileName(_dirAppLang, help));
    }

  public static String dirWork()      { return _dirWork; }
  public static String dirAppLang()   { return _dirAppLang; }
  public static String tmpDir()       { return _tmpDir; }
  public static String iniFname()     { return _iniFname; }
  public static String tmpFname(String name) { return buildFileName(_tmpDir, name); }

  public static Frame getTopFrame()   { return _topFrame; }
  public static void setTopFrame(Frame frame) { _topFrame = frame; }

  public static int w()               { return Toolkit.getDefaultToolkit().getScreenSize().width; }
  public static int h()               { return Toolkit.getDefaultToolkit().getScreenSize().height; }

  // Messages.

  /**
   * A text that starts with "$id" has the id replaced by its catalog text; the rest of the
   * text follows it. Other texts are returned as they are.
   */
  public static String expand(String text) {
    if(text == null || !text.startsWith("$"))
      return text;
    int
      end = 1;
    while(end < text.length() && !Character.isWhitespace(text.charAt(end)))
      end++;
    Symbol
      sym = Symbol.ensureSymbol(text.substring(1, end));
    return sym == null ? text : sym.getText() + text.substring(end);
    }

  /** The catalog text of id ("$" in front is optional); a missing text is fatal. */
  public static String expandByCatalogOrDie(String id) {
    if(id.startsWith("$"))
      id = id.substring(1);
    Symbol
      sym = Symbol.ensureSymbol(id);
    if(sym == null)
      fatal("No text for " + id);
    return sym.getText();
    }

  public static void debug(String msg) {
    System.err.println("debug: " + msg);
    }

  /**
   * Shows the error, also on stderr. Called from another thread than the event thread, it
   * returns at once and the message shows on the event thread later.
   */
  public static void err(String msg) {
    final String
      text = expand(msg);
    if(SwingUtilities.isEventDispatchThread())
      showErr(text);
     else
      SwingUtilities.invokeLater(new Runnable() {
        @Override public void run() { showErr(text); }
        });
    }

  /** Shows the error, waiting until it is closed, and ends the program. */
  public static void fatal(String msg) {
    showErr(expand(msg));
    System.exit(1);
    }

  private static void showErr(String msg) {
    System.err.println("error: " + msg);
    JOptionPane.showMessageDialog(_topFrame, msg, expand("$Title.Error"), JOptionPane.ERROR_MESSAGE);
    }

  /** Level 3 and up is fatal, 2 an error, lower a debug message. */
  public static void fileNotFound(String fname, int level) {
    String
      msg = expand("$Err.FileNotFound") + ": " + fname;
    if(level > 2)
      fatal(msg);
     else if(level == 2)
      err(msg);
     else
      debug(msg);
    }

  public static void saveAndExit() {
    System.out.flush();
    if(_topFrame != null)
      _topFrame.dispose();
    System.exit(0);
    }

  // Files.

  public static String buildFileName(String dir, String name) {
    if(isBlank(dir))
      return name;
    char
      last = dir.charAt(dir.length() - 1);
    return last == '/' || last == '\\' ? dir + name : dir + File.separator + name;
    }

  private static String dirName(String dir) {
    return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

  /** Both separators become the system's, and a doubled separator a single one. */
  public static String normalizePathSeparators(String path) {
    String
      sep = File.separator;
    return path.replace('\\', '/').replace('/', File.separatorChar).replace(sep + sep, sep);
    }

  public static boolean isFile(String fname) {
    return fname != null && new File(fname).isFile();
    }

  public static boolean isFile(String dir, String name) {
    return isFile(buildFileName(dir, name));
    }

  /** True for a file of no bytes. */
  public static boolean isFile0(String fname) {
    return isFile(fname) && new File(fname).length() == 0;
    }

  public static boolean rm(String fname) {
    return new File(fname).delete();
    }

  // Programs.

  /** Runs a program with its arguments (split as Parse splits); with wait, returns its exit status. */
  public static int exec(String exe, boolean wait, String args) {
    List<String>
      cmd = new ArrayList<String>();
    cmd.add(exe);
    return run(cmd, wait, args);
    }

  /** Runs a jar in this Java. */
  public static int jexec(String jar, boolean wait, String args) {
    return jexec(jar, wait, args, 0);
    }

  /** Runs a jar in this Java with a heap of mx MB (none set when mx is below 1). */
  public static int jexec(String jar, boolean wait, String args, int mx) {
    List<String>
      cmd = new ArrayList<String>();
    cmd.add(buildFileName(System.getProperty("java.home"), "bin" + File.separator + "java"));
    if(mx > 0)
      cmd.add("-Xmx" + mx + "m");
    cmd.add("-jar");
    cmd.add(jar);
    return run(cmd, wait, args);
    }

  private static int run(List<String> cmd, boolean wait, String args) {
    Parse
      p = new Parse(args);
    for(int ia = 0; ia < p.cnt(); ia++)
      cmd.add(p.get(ia));
    try {
      Process
        proc = new ProcessBuilder(cmd).directory(new File(_dirWork)).inheritIO().start();
      return wait ? proc.waitFor() : 0;
      }
    catch(IOException e) {
      err(cmd.get(0) + ": " + e.getMessage());
      }
    catch(InterruptedException e) {
      debug(cmd.get(0) + ": " + e);
      }
    return -1;
    }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
      }
    catch(InterruptedException e) {
      Thread.currentThread().interrupt();
      }
    }

  // Controls.

  public static void paintNow(JLabel label, String text) {
    label.setText(text);
    label.paintImmediately(0, 0, label.getWidth(), label.getHeight());
    }

  /** Ends an edit in progress so that its value is kept. */
  public static void tableEditSave(JTable table) {
    if(table.isEditing())
      table.getCellEditor().stopCellEditing();
    }

  // Numbers and strings.

  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
    }

  /** The leading whole number of s, after blanks and a sign; 0 when there is none. */
  public static int atoi(String s) {
    if(s == null)
      return 0;
    s = s.trim();
    int
      ia = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
    long
      Result = 0;
    while(ia < s.length() && Character.isDigit(s.charAt(ia)) && Result < Integer.MAX_VALUE)
      Result = Result * 10 + (s.charAt(ia++) - '0');
    Result = Math.min(Result, Integer.MAX_VALUE);
    return (int) (s.startsWith("-") ? -Result : Result);
    }

  public static String ltoa(long v) {
    return Long.toString(v);
    }

  /** v in at least width characters, padded with zeros or blanks in front. */
  public static String ltoa(long v, int width, boolean zeros) {
    StringBuilder
      sb = new StringBuilder(ltoa(v));
    while(sb.length() < width)
      sb.insert(v < 0 && zeros ? 1 : 0, zeros ? '0' : ' ');
    return sb.toString();
    }

  public static int range(int min, int max, int v) {
    return Math.max(min, Math.min(max, v));
    }

  /** The index of v in list, or -1. */
  public static int inInt(int v, int[] list) {
    for(int ia = 0; ia < list.length; ia++)
      if(list[ia] == v)
        return ia;
    return -1;
    }

  /** The index of s in list, without regard to case, or -1. */
  public static int inStr(String s, String[] list) {
    for(int ia = 0; ia < list.length; ia++)
      if(list[ia].equalsIgnoreCase(s))
        return ia;
    return -1;
    }

  public static String strSet(char ch, int cnt) {
    char[]
      Result = new char[Math.max(0, cnt)];
    java.util.Arrays.fill(Result, ch);
    return new String(Result);
    }

  /** s cut to at most max characters. */
  public static String trimR(String s, int max) {
    return s.length() > max ? s.substring(0, max) : s;
    }
  }
