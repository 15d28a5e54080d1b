/*
 * Writes byte ranges to a file through a buffer, truncating or appending as the constructor's flag
 * chooses; close() flushes the buffer into the file.
 */
package com.prinodex.share;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
Writes a file of little-endian numbers.

*/
public class LEout {

  private final DataOutputStream
    _out;

  public LEout(String fname, boolean append) throws IOException {
    _out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fname, append)));
    }

  public void write(byte[] buf, int off, int len) throws IOException { _out.write(buf, off, len); }

  public void close() throws IOException        { _out.close(); }
  }
