package com.prinodex.share;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
Drive sizes, the FAT check, chmod, the system's date and time formats, and Blowfish.

procfl is a STAND-IN for the 180-type flash header's decoder: it takes the text at the start of
the file's first block as the file's cleric.dat.

*/
public final class Nms {

  private static boolean
    _driveFound;
  private static Cipher
    _bf;

  /** Puts the drive's total and free bytes into totalFree[0] and [1]; isDriveFound tells if it was there. */
  public static void freeSpace(String drive, long[] totalFree) {
    File
      f = new File(drive);
    totalFree[0] = f.getTotalSpace();
    totalFree[1] = f.getUsableSpace();
    _driveFound  = f.isDirectory() && totalFree[0] > 0;
    }

  public static boolean isDriveFound() { return _driveFound; }

  /** True when the drive holds a FAT file system. */
  public static boolean isFATb(String drive) {
    try {
      String
        type = Files.getFileStore(Paths.get(drive)).type().toLowerCase(Locale.US);
      return type.contains("fat") || type.equals("msdos");
      }
    catch(IOException e) {
      return false;
      }
    }

  /** mode is + or - and the letters r, w and x, as "+w". */
  public static void chmod(String fname, String mode) {
    File
      f = new File(fname);
    boolean
      on = !mode.startsWith("-");
    if(mode.indexOf('r') > -1) f.setReadable(on, false);
    if(mode.indexOf('w') > -1) f.setWritable(on, false);
    if(mode.indexOf('x') > -1) f.setExecutable(on, false);
    }

  /** Takes the order of day and month from the system's date format. */
  public static void date() {
    String
      pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
    MDate.setDMY(pattern.indexOf('d') < pattern.indexOf('M'));
    }

  /** 24 or 12 hours: override24 1 or 0 when set, else the system's time format. */
  public static void time(String override24) {
    if(override24 != null)
      MTimeUtils.set24(S.atoi(override24) != 0);
     else
      MTimeUtils.set24(((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT)).toPattern().indexOf('H') > -1);
    }

  /** Readies Blowfish with the first len bytes of key. */
  public static void bfInit(byte[] key, int len) {
    try {
      _bf = Cipher.getInstance("Blowfish/ECB/NoPadding");
      _bf.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, len, "Blowfish"));
      }
    catch(Exception e) {
      S.fatal("Blowfish: " + e);
      }
    }

  /** Decrypts the whole 8-byte blocks of buf's first len bytes in place; returns len. */
  public static int bfDecrypt(byte[] buf, int len) {
    try {
      _bf.doFinal(buf, 0, len - len % 8, buf, 0);
      }
    catch(Exception e) {
      S.fatal("Blowfish: " + e);
      }
    return len;
    }

  /**
   * STAND-IN. argv is "name 0 dir file 0": writes the text at the start of file's first block,
   * up to its first zero byte, to dir/cleric.dat; a block that starts with zero writes nothing.
   */
  public static void procfl(String argv) {
    Parse
      p = new Parse(argv);
    byte[]
      buf = new byte[512];
    FileInputStream
      in = null;
    try {
      in = new FileInputStream(p.get(3));
      int
        len = in.readNBytes(buf, 0, buf.length),
        end = 0;
      while(end < len && buf[end] != 0)
        end++;
      if(end > 0)
        Files.write(Paths.get(S.buildFileName(p.get(2), "cleric.dat")), java.util.Arrays.copyOf(buf, end));
      }
    catch(IOException e) {
      S.debug("procfl " + argv + ": " + e);
      }
    finally {
      if(in != null) {
        try {
          in.close();
          }
        catch(IOException e) {
          S.debug("procfl " + argv + ": " + e);
          }
        }
      }
    }
  }
