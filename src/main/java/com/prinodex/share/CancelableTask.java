/*
 * Runs perform() on a worker thread and hands its result to run()'s caller. The worker stores
 * _result or _error, sets _done and posts a dispose of the dialog. run() waits half a second, then
 * shows the modal dialog unless the task is done or canceled, so the show blocks until that
 * dispose or a Cancel. Cancel sets _canceled and disposes the dialog, and run() then interrupts
 * the worker and throws.
 */
package com.prinodex.share;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
Runs perform() off the event thread. A task still running after half a second shows a modal
progress dialog with Cancel; run() waits for the task and returns its result, or throws
TaskCanceledException after a Cancel.

*/
public abstract class CancelableTask<T> {

  private final JDialog
    _dlg;
  private final JProgressBar
    _bar = new JProgressBar(0, 100);
  private final String
    _title;
  private volatile boolean
    _canceled,
    _done;
  private T
    _result;
  private Throwable
    _error;

  protected CancelableTask(Component parent, String title) {
    _title = title;
    // A null owner or a Window is used as it is; any other component gives way to the window that
    // holds it.
    _dlg   = new JDialog(parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent), title);
    _dlg.setModal(true);
    // Closing the window does nothing, so only Cancel or the end of the task disposes the dialog.
    _dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JButton
      cancel = new JButton(S.expand("$Button.Cancel"));
    cancel.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) { cancel(); }
      });
    JPanel
      pane = new JPanel(new BorderLayout(10, 10));
    pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    pane.add(_bar, BorderLayout.CENTER);
    pane.add(cancel, BorderLayout.SOUTH);
    _dlg.setContentPane(pane);
    _dlg.pack();
    _dlg.setLocationRelativeTo(parent);
    }

  protected abstract T perform() throws InterruptedException;

  /** Percent done, from perform(). */
  protected void setProgress(final int percent) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() { _bar.setValue(percent); }
      });
    }

  protected boolean isCanceled()      { return _canceled; }

  private void cancel() {
    // The flag is set before the dispose, so run(), returning from the blocking show, sees the
    // cancel.
    _canceled = true;
    _dlg.dispose();
    }

  public T run() throws InterruptedException, TaskCanceledException {
    Thread
      th = new Thread(new Runnable() {
        @Override public void run() {
          try {
            // _result and _error are read only after join(), which makes the worker's writes
            // visible to run().
            _result = perform();
            }
          catch(Throwable e) {
            _error = e;
            }
          // _done is set before the dispose is posted, so a show that runs later sees it and skips
          // setVisible.
          _done = true;
          SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() { _dlg.dispose(); }
            });
          }
        }, _title);
    th.start();
    // A task that ends within these 500 ms never shows the dialog.
    th.join(500);
    // The dialog is shown on the event thread only while the task runs; the dispose it posts
    // when done follows the show.
    Runnable
      show = new Runnable() {
        @Override public void run() { if(!_done && !_canceled) _dlg.setVisible(true); }
        };
    if(SwingUtilities.isEventDispatchThread())
      show.run();
     else
      try {
        SwingUtilities.invokeAndWait(show);
        }
      catch(InvocationTargetException e) {
        throw new IllegalStateException(e.getCause());
        }
    if(_canceled) {
      // The worker is only asked to stop; run() throws without joining it, so perform() may still
      // be running.
      th.interrupt();
      throw new TaskCanceledException(_title);
      }
    th.join();
    // An interruption from perform() passes through as it is; any other throwable is wrapped.
    if(_error instanceof InterruptedException)
      throw (InterruptedException) _error;
    if(_error != null)
      throw new IllegalStateException(_error);
    return _result;
    }
  }
