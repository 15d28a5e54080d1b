/*
 * Runs an external program, or a jar, on its own thread while the constructing thread waits. If
 * the run lasts beyond about a second, a status dialog shows until it ends, then focus returns to
 * the given component.
 */
package com.prinodex.erase;

import com.prinodex.share.S;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SwingUtilities;

class Exec extends Thread {
  static Exec t;
  final String _msg, _exe, _args;
  final boolean _isJava;
  final int _mx;
  /**
   * Volatile so the waiting loop sees the flag set by run().
   */
  volatile boolean _done;

  private Exec(final Component c, final String msg, final String exe, final String args, final int mx) {
    t = this;
    _msg=msg;
    _exe=exe;
    _args=args;
    _mx=mx;
    // mx of -1 selects a plain exec; 0 runs the jar without a memory argument; a positive value
    // passes mx.
    _isJava = mx > -1;
    start();
    // Two 500 ms waits first, so short runs show no dialog.
    for( int ia=0; ! _done && ia < 2; ia++ )
      S.sleep(500);

    if( _done )
      return;

    StatusDialog dlg = new StatusDialog(msg.length()+10, msg);
    dlg._status.setForeground(Color.red);
    dlg._refresh = 1;

    int ia=0;
    while( ! _done ) {
      S.sleep(100);
      // After about 30 seconds the dialog appends the elapsed seconds, refreshed once per second.
      if( ia > 300 && (ia%10) ==0)
        dlg.status(msg + " " + ia/10);
      ia++;
      }
    dlg.shutdown();

    if( c != null ) {
      SwingUtilities.invokeLater( new Runnable() {
        @Override public void run() { c.requestFocus(); }
      } );
      }
    }

  static void jexec(Component c, String msg, final String jar, final String args, int mx) {
    new Exec(c,msg, jar, args, mx);
  }
  static void jexec(Component c, String msg, final String jar, final String args) {
    new Exec(c,msg, jar, args, 0);
  }

  static void exec(Component c, String msg, final String exe, final String args) {
    new Exec(c,msg, exe, args, -1);
  }

  @Override
  public void run() {
    if( _isJava ) {
      if( _mx < 1 )
        S.jexec(_exe, true, _args);
      else
        S.jexec(_exe, true, _args, _mx);
      }
    else
      S.exec(_exe, true, _args);
    _done = true;
    }
  }
