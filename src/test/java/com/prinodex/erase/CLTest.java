/*
 * Writes recording files to disk, reads each through CL.getFlashFileStatus and checks the header
 * fields the Preview window shows, or the message for a file without data. A 360 file is four
 * 512-byte blocks whose patient text is Blowfish-encrypted with R3._pass; a 180 file is plain text
 * padded with zeros.
 */
package com.prinodex.erase;

import static com.prinodex.erase.Gui.*;
import static org.junit.Assert.*;

import com.prinodex.share.MDate;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A card's recording header read through CL and shown by Preview. */
public class CLTest {

  /**
   * Dates start month-first, so the recorded 03/15/2004 shows unchanged until a test switches to
   * day-first.
   */
  @Before public void setUp() throws Exception { Gui.setUp(); MDate.setDMY(false); com.prinodex.share.Nms.time("1"); }
  @After public void tearDown() throws Exception { closeAll(); }

  static final String SD0 = "start_date=03/15/2004\nstart_time=14:30:00\npatient_id=OLD\nserial_number=R7\nVerificationNo=V9\n";

  /** One SD0 block and three SD1 blocks, the first holding sd1. */
  static File file360(byte[] sd1, int encrypt) throws Exception {
    // Each block is 512 bytes: the SD0 block is 4 + 1 + 502 + 1 + 4, each SD1 block 4 + 1 + 436 +
    // 2 + 1 + 63 + 1 + 4, so the four blocks fill the 2048 bytes exactly.
    ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(512).put((byte) 0x20).put(Arrays.copyOf(SD0.getBytes(), 502)).put((byte) 0).putInt(0);
    for (int i = 0; i < 3; i++) {
      // Only the first SD1 block carries data, and its length field holds the size of sd1 while
      // the others hold 0; every SD1 block also stores the encrypt flag and its index, 0 to 2.
      int len = i == 0 ? sd1.length : 0;
      b.putInt(512).put((byte) 0x29).put(Arrays.copyOf(i == 0 ? sd1 : new byte[0], 436));
      b.putShort((short) len).put((byte) encrypt).put(new byte[63]).put((byte) i).putInt(0);
    }
    return file(b.array());
  }

  static File file(byte[] data) throws Exception {
    File f = File.createTempFile("flash", ".dat");
    Files.write(f.toPath(), data);
    return f;
  }

  static byte[] blowfish(String text) throws Exception {
    Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(R3._pass, "Blowfish"));
    byte[] b = text.getBytes();
    // NoPadding needs whole 8-byte blocks, so the text is zero-filled upward: the 34-byte patient
    // text becomes 40 bytes, while "garbage!" stays at 8.
    return c.doFinal(Arrays.copyOf(b, (b.length + 7) / 8 * 8));
  }

  static String preview(boolean is360, String field) throws Exception {
    Preview p = window(Preview.class);
    return edt(() -> {
      // Looks on the event thread for the text field named "." plus the field name; the result is
      // null when Preview has no such field.
      JTextField t = find(p, JTextField.class, x -> ("." + field).equals(x.getName()));
      return t == null ? null : t.getText();
    });
  }

  @Test public void a360HeaderIsDecryptedAndPreviewed() throws Exception {
    File f = file360(blowfish("[Pat.0]\nIdNo=123\nPatientName=Smith"), 1);
    assertEquals(f.getAbsolutePath(), CL.getFlashFileStatus(f.getPath()));
    assertTrue(R3.is360());
    Gui.start(() -> new Preview(true));
    String[][] expect = {{"DateRecorded", "03/15/2004"}, {"TapeTimeBeg", "14:30:00"}, {"IdNo", "123"},
      {"RecorderNo", "R7"}, {"VerificationNo", "V9"}, {"PatientName", "Smith"}};
    for (String[] e : expect)
      assertEquals(e[0], e[1], preview(true, e[0]));
    MDate.setDMY(true);
    assertEquals("15/03/2004", CL.date2loc());
    // Reading the card leaves no cleric.dat file in the temp folder.
    assertFalse(new File(com.prinodex.share.S.tmpFname("cleric.dat")).exists());
  }

  @Test public void anUnreadablePatientBlockGivesThePlaceholders() throws Exception {
    CL.getFlashFileStatus(file360(blowfish("garbage!"), 1).getPath());
    Gui.start(() -> new Preview(true));
    assertEquals("????", preview(true, "IdNo"));
    assertEquals("???", preview(true, "PatientName"));
  }

  @Test public void a180HeaderIsPreviewed() throws Exception {
    String text = "start_date=01/02/2003\nstart_time=08:05:00\npatient_id=A1\nserial_number=S5\n";
    CL.getFlashFileStatus(file(Arrays.copyOf(text.getBytes(), 4096)).getPath());
    assertFalse(R3.is360());
    Gui.start(() -> new Preview(false));
    assertEquals("01/02/2003", preview(false, "DateRecorded"));
    assertEquals("08:05:00", preview(false, "TapeTimeBeg"));
    assertEquals("A1", preview(false, "IdNo"));
    // A 180 header has no verification number, so Preview shows no field for it.
    assertNull(preview(false, "VerificationNo"));
  }

  @Test public void aFileWithoutDataIsReported() throws Exception {
    File f = file(new byte[4096]);
    // 4096 zero bytes hold no header, so the status is null and a message has to be closed.
    assertNull(CL.getFlashFileStatus(f.getPath()));
    click(message("holds no recording"), "OK");
  }
}
