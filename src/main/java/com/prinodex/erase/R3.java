/*
 * Decodes a recorder file header into cleric.dat. decrypt360(String, String) reads one 512-byte
 * SD0 block and three 512-byte SD1 blocks through LEin. It writes the SD0 text, then the
 * concatenated SD1 payloads, run through Nms when the first block is flagged, to cleric.dat. It
 * then reopens that file as a Key and copies the Pat.0 IdNo into section zero's patient_id. The
 * outcome is kept in _is360 for is360().
 */
package com.prinodex.erase;

import com.prinodex.share.Key;
import com.prinodex.share.LEin;
import com.prinodex.share.LEout;
import com.prinodex.share.Nms;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.io.IOException;

/**
 * Decodes recorder header blocks into 'cleric.dat'.
 */
final class R3 {

	/*
	 * APPLIES TO EITHER 180 OR 360
	 */
	static boolean is360() {
		// Result of the latest decrypt360(String, String) call; false before any call.
		return _is360;
	}

    /**
     * Field sizes 4 + 1 + 502 + 1 + 4 add up to the 512 bytes in Length.
     */
    static class RecSD0 {
        final static int Length = 512, Type = 0x20, Block1 = 0x29;
        int _length;
        byte _blockType;
        byte[] _buf = new byte[502];
        byte _blockNo;
        int _chksum;

        void read(LEin in) throws IOException {
            _length = in.readInt();
            _blockType = in.readByte();
            in.read(_buf); // 502 bytes
            _blockNo = in.readByte();
            _chksum = in.readInt();
        }
    }

    /**
     * Field sizes 4 + 1 + 436 + 2 + 1 + 63 + 1 + 4 add up to the 512 bytes in Length.
     */
    static class RecSD1 {
        final static int Length = 512, Type = 0x29, EncryptNone = 0, EncryptBF = 1;
        int _length;
        byte _blockType;
        byte[] _buf = new byte[436];
        short _bufLen;
        byte _encrypt;
        byte[] _pad = new byte[63];
        byte _blockNo;
        int _chksum;

        void read(LEin in) throws IOException {
            _length = in.readInt();
            _blockType = in.readByte();
            in.read(_buf); // 436 bytes
            // Number of meaningful bytes in _buf; the caller caps it at 436.
            _bufLen = in.readShort();
            _encrypt = in.readByte();
            in.read(_pad);
            _blockNo = in.readByte();
            _chksum = in.readInt();
        }
    }

    static class RecSD2 {
        int _length;
        byte _blockType;
        byte _compressionType;
        int _sampleNo;
        byte[] _c = new byte[456];
        int _uniqueId;
        byte _eventTime;
        byte _eventType;
        byte _leadQuality;
        byte[] _msg = new byte[3];
        int _chsum;
    }

    static final String ClericFn = "cleric.dat";
    final static byte[] _pass = "BLOWFISH_KEY_PLACEHOLDER".getBytes();
	private static boolean _is360;

    // _pass is the full-length secret password for decoding

	/**
     * Read the input, and write the SD0 text and the SD1[] data to 'cleric.dat'.
	 * Returns TRUE if the header was recognized and translated,
	 * FALSE if not or if an error occurred.
     */
    static boolean decrypt360(String fname, String clericDir) {
		boolean Result = false;
        try {
            // A short file or an open failure throws into the catch below, so the method returns
            // false; the finally still closes the stream after a read failure.
            LEin in = new LEin(fname);
            RecSD0 rec0 = new RecSD0();
            RecSD1[] recs = new RecSD1[3];

            try {
                rec0.read(in);
                for (int i = 0; i < recs.length; i++) {
                    recs[i] = new RecSD1();
                    recs[i].read(in);
                }
            } finally {
                in.close();
            }
		Result = decrypt360(rec0, recs, clericDir);
        } catch (Exception e) {
            e.printStackTrace();
            S.debug(e.toString());
        }
		// The assignment records the outcome for is360().
		return (_is360 = Result);
    }

    static boolean decrypt360(RecSD0 rec0, RecSD1[] recs, String clericDir) {
	// Nothing is written unless the SD0 length field is 512 and its type is 0x20.
	boolean Result = (rec0._length == RecSD0.Length && rec0._blockType == RecSD0.Type);
	if (!Result)
		return Result;

        RecSD1 rec;
        String str;
        String clericFn = S.buildFileName(clericDir, ClericFn);
        LEout out;
        int i, len, len1, bigLen;
        // Three payloads of at most 436 bytes each take at most 1308 bytes, which fits in 4096.
        byte[] big = new byte[4 * 1024];
        Key key;
        Sect sect0, sect1;
        byte[] buf;
        try {
            out = new LEout(clericFn, false);

            bigLen = 0;
                // copy up to the first zero byte
            buf = rec0._buf;
            for (i = 0, len = buf.length; i < len; i++) {
                // If a zero sits at index 40, 40 bytes are written; a zero at index 0 writes
                // nothing. With no zero at all, the loop reaches index 501 and writes all 502
                // bytes.
                if (buf[i] == 0 || i == len - 1) {
                    if (i > 0) {
                        out.write(buf, 0, buf[i] == 0 ? i : i + 1);
                    }
                    break;
                }
            }
            for (int j = 0; j < recs.length; j++) {
                rec = recs[j];
                buf = rec._buf;
                // _bufLen is read signed, so a value above 32767 is negative, gives len1 below 1,
                // and that block is skipped.
                len1 = Math.min(rec._bufLen, buf.length);
                // Stops at the first block with the wrong length or type; blocks after it are
                // ignored.
                if (!(rec._length == RecSD1.Length && rec._blockType == RecSD1.Type))
                    break;
                if (len1 < 1)
                    continue;
                System.arraycopy(buf, 0, big, bigLen, len1);
                bigLen += len1;
            }

            if (bigLen > 0) {
                // Only the first block's flag decides whether the whole joined payload is
                // decrypted.
                if (recs[0]._encrypt == RecSD1.EncryptBF) {
                    bigLen = decrypt360(big, bigLen);
                }
                out.write(big, 0, bigLen);
            }
            out.close();
            // The file just written is reopened as a Key so its sections can be edited.
            key = new Key(clericFn);
            sect0 = key.getSectionZero();
            sect1 = key.getSection(R3.S_Pat0, Key.SST.AllowNullResult);
            str = sect1 == null ? "" : sect1.fieldValue(R3.F_IdNoPat, Sect.EFieldReturnBehavior.Fake);
            // The file is left as written when Pat.0 has no IdNo but section zero already has a
            // patient_id. Otherwise the Pat.0 value, even if blank, replaces patient_id.
            if (S.isBlank(str) && !S.isBlank(sect0.fieldValue(R3.F_IdNo, Sect.EFieldReturnBehavior.Fake))) {
                // No change to force!
                return Result;
            }
            sect0.setField(R3.F_IdNo, str);
            key.write(true);
        } catch (Exception x) {
            x.printStackTrace();
		// Any failure after the header check returns false, even if cleric.dat was already partly
		// written.
		Result = false;
        }
        return Result;
    }

    /**
     * Decrypts buf in place and returns the usable length. If the result does not begin with the
     * [Pat.0] section tag, a placeholder Pat.0 section with question-mark values is written over
     * the start of buf and its length returned.
     */
    static int decrypt360(byte[] buf, int bufLen) {
        String good, str = "";
        
        good = "[" + S_Pat0 + "]";
        Nms.bfInit(_pass, _pass.length);
        // Trailing zero bytes are trimmed only when the decrypted length is below the buffer's
        // size.
        bufLen = Nms.bfDecrypt(buf, bufLen);
        // Only trim trailing zeroes
        if (bufLen < buf.length)
            for (; bufLen > 0 && buf[bufLen - 1] == 0x00; bufLen--) {
            }
        // Within the first n bytes, look for the section tag "Pat.0"
        if (bufLen >= good.length()) {
            str = new String(buf, 0, good.length());
        }
        if (!str.equals(good)) {
            str = "[Pat.0]\nIdNo=????\nPatientName=???\n";
            // Bytes past the new length are left in place but ignored, since the caller writes
            // only the returned length.
            System.arraycopy(str.getBytes(), 0, buf, 0, bufLen = str.length());
        }
        return bufLen;
    }

    static final String S_Pat0 = "Pat.0";
    /**
     * IdNo is read from section Pat.0, while patient_id is the field written in section zero.
     */
    static final String F_IdNoPat = "IdNo"; // with Pat.0
    static final String F_IdNo = "patient_id";
    static final String F_RecNo = "serial_number";
    static final String F_RecVer = "Recorder_version";
    static final String F_Reg = "registration_no";
    static final String F_TimeBeg = "start_time";
}
