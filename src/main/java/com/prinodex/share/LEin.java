package com.prinodex.share;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
Reads a file of little-endian numbers.

*/
public class LEin {

  private final DataInputStream
    _in;

  public LEin(String fname) throws IOException {
    _in = new DataInputStream(new BufferedInputStream(new FileInputStream(fname)));
    }

  public int readInt() throws IOException       { return Integer.reverseBytes(_in.readInt()); }
  public short readShort() throws IOException   { return Short.reverseBytes(_in.readShort()); }
  public byte readByte() throws IOException     { return _in.readByte(); }

  /** Fills buf; the end of the file before that is an error. */
  public void read(byte[] buf) throws IOException { _in.readFully(buf); }

  public void close() throws IOException        { _in.close(); }
  }
