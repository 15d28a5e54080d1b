/*
 * Shared scaffolding for the erase program's Swing tests. setUp must run first in each test. It
 * installs, once per JVM, a security manager that turns System.exit calls made with S on the stack
 * into a recorded Exit exception, copies the work folder to a fresh temp folder and initialises S
 * on that copy. The other helpers poll for showing windows, search component trees depth first,
 * act on components on the event thread, and read settings back from disk.
 */
package com.prinodex.erase;

import com.prinodex.share.S;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helper: a fresh work folder, System.exit caught, and windows found and clicked. */
final class Gui {

  /**
   * Being a SecurityException, it propagates out of System.exit in place of ending the JVM; start
   * catches it so the program's thread ends quietly.
   */
  static class Exit extends SecurityException {
    final int status;
    Exit(int status) { super("exit " + status); this.status = status; }
  }

  /**
   * Statuses of the exits stopped since the last setUp, in order; tests poll this list with
   * waitFor.
   */
  static final List<Integer> exits = new ArrayList<Integer>();
  /**
   * The temp copy of work/ for the current test, reassigned by each setUp.
   */
  static File work;

  /** Copies work/ to a temp folder and starts S on it, as main does. */
  static void setUp() throws IOException {
    // Installed only when no manager is set, so the first test's manager serves every later test
    // in the JVM.
    if (System.getSecurityManager() == null)
      System.setSecurityManager(new SecurityManager() {
        // Every permission is granted, so exit is the only behaviour that changes.
        @Override public void checkPermission(Permission p) {}
        @Override public void checkExit(int status) {
          // Only an exit with S on the call stack is stopped and recorded; any other exit, such as
          // the test runner's own, goes through.
          for (StackTraceElement e : new Throwable().getStackTrace())
            if (e.getClassName().equals(S.class.getName())) { exits.add(status); throw new Exit(status); }
        }
      });
    exits.clear();
    // The source is work/ under the basedir property, or ../work if basedir is unset, and
    // otherwise work/ in the current folder.
    Path from = Paths.get(System.getProperty("basedir", ".."), "work");
    if (!Files.isDirectory(from)) from = Paths.get("work");
    work = Files.createTempDirectory("work").toFile();
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk lists each folder before its contents, so folders are created empty before
      // their files are copied. The first entry, the source root, resolves to the temp folder
      // itself, and REPLACE_EXISTING lets that empty folder be replaced instead of failing as
      // already existing.
      for (Path p : (Iterable<Path>) files::iterator)
        Files.copy(p, work.toPath().resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    S.init0(new String[] {work.getPath()});
    S.init1("h4j", "ids.ini", "help.ini");
    // Each test starts with no patient file and no flash file.
    new File(S.tmpFname("pat.001")).delete();
    new File("/flash.dat").delete();
  }

  static void closeAll() throws Exception {
    edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
  }

  /**
   * Runs c on the event thread and waits. An exception from c is caught there and rethrown on the
   * calling thread, and c's result is handed back through r.
   */
  static <T> T edt(Callable<T> c) throws Exception {
    AtomicReference<T> r = new AtomicReference<T>();
    AtomicReference<Exception> e = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(() -> { try { r.set(c.call()); } catch (Exception x) { e.set(x); } });
    if (e.get() != null) throw e.get();
    return r.get();
  }

  /** Runs r in the background; an exit ends it quietly. */
  static Thread start(Runnable r) {
    // The thread is a daemon, so a program that never returns cannot keep the JVM alive.
    Thread t = new Thread(() -> { try { r.run(); } catch (Exit e) { } });
    t.setDaemon(true);
    t.start();
    return t;
  }

  static <T extends Window> T window(Class<T> cls, Predicate<T> p) throws Exception {
    // Polls up to 200 times at 100 ms, about 20 seconds, reading the window list on the event
    // thread; the first showing window of the class that passes p is returned.
    for (int i = 0; i < 200; i++) {
      T found = edt(() -> {
        for (Window w : Window.getWindows())
          if (w.isShowing() && cls.isInstance(w) && p.test(cls.cast(w))) return cls.cast(w);
        return null;
      });
      if (found != null) return found;
      Thread.sleep(100);
    }
    throw new AssertionError("no window " + cls.getSimpleName());
  }

  static <T extends Window> T window(Class<T> cls) throws Exception { return window(cls, w -> true); }

  /** The message of the option pane (error or question) that shows now. */
  static JDialog message(String part) throws Exception {
    // String.valueOf turns a null message into text instead of failing the match.
    return window(JDialog.class, d -> find(d, JOptionPane.class, o -> String.valueOf(o.getMessage()).contains(part)) != null);
  }

  /**
   * Depth-first search in component order that returns the first match at any depth, or null.
   */
  static <T extends Component> T find(Container c, Class<T> cls, Predicate<T> p) {
    for (Component k : c.getComponents()) {
      if (cls.isInstance(k) && p.test(cls.cast(k))) return cls.cast(k);
      if (k instanceof Container) {
        T r = find((Container) k, cls, p);
        if (r != null) return r;
      }
    }
    return null;
  }

  static void click(Container c, String text) throws Exception {
    AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
    if (b == null) throw new AssertionError("no button " + text);
    // Uses invokeLater because a click that opens a modal dialog would block invokeAndWait until
    // the dialog closed; the click may therefore not have run yet when this returns.
    SwingUtilities.invokeLater(b::doClick);
  }

  static void waitFor(Callable<Boolean> c) throws Exception {
    // Polls up to 300 times at 100 ms, about 30 seconds, then checks once more before failing.
    for (int i = 0; i < 300 && !c.call(); i++) Thread.sleep(100);
    if (!c.call()) throw new AssertionError("timed out");
  }

  static String setting(String field) {
    // A fresh Key read from the ini file sees only what has been written to disk.
    return new com.prinodex.share.Key(S.iniFname()).f("Settings/" + field);
  }
}
