/*
 * Holds the permitted combinations of 360 sample settings, loaded once from the symbol catalog,
 * together with display lists for rate, storage format and pace. Each combination packs three
 * indices into one int. isGood checks a packed value or a Sect's fields against the list. saveRow
 * writes a chosen row back into a Sect, and dataHeaders fills table cells and column titles from
 * it.
 */
package com.prinodex.erase;

import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

final class P360 {
    // Each permitted value packs format (bits 8 and up), rate (bits 4-7) and pace (bits 0-3)
    static final int[] Permitted;
    /**
     * Assigned by the embedded assignments in the static block. F_360x orders them rate, format,
     * pace, matching the cell order in dataHeaders.
     */
    static final String F_360rate, F_360fmt, F_360pace;
    static final String[] F_360x, SD360pace, SD360fmt, SD360rate;
    static {
        Parse p = new Parse(Symbol.SD360x_Permitted.getText());
        Permitted = new int[p.cnt()];
        for (int i = 0; i < p.cnt(); i++) {
            Permitted[i] = S.atoi(p.get(i));
        }
        // ASSUMES ONLY 16 ITEMS!!!
        SD360rate = Symbol.ensureSymbol("SD360x." + (F_360rate = "SampleRate")).getTextList().toArrayS();
        SD360fmt = Symbol.ensureSymbol("SD360x." + (F_360fmt = "SampleStorageFormat")).getTextList().toArrayS();
        SD360pace = Symbol.ensureSymbol("SD360x." + (F_360pace = "PaceWidthDetection")).getTextList().toArrayS();
        F_360x = new String[]{F_360rate, F_360fmt, F_360pace};
    }

    static int isGood(int v) {
        return S.inInt(v, Permitted);
    }

    static int isGood(Sect sect) {
        int fmt = sect.intValue(F_360fmt);
        // Rate is stored as display text and mapped to its index in SD360rate. A negative result
        // clamps to 0, so an unrecognised rate is checked as rate 0.
        int rate = Math.max(0, S.inStr(sect.fieldValue(F_360rate), SD360rate));
        int pace = sect.intValue(F_360pace);

        // For example, format 2, rate 1 and pace 3 pack to 512 + 16 + 3 = 531, which is 0x213.
        return isGood((fmt << 8) + (rate << 4) + pace);
    }

    static void saveRow(Sect sect, int row, boolean update) {
        // A negative row selects the first permitted entry; unpacking 0x213 gives format 2, rate
        // 1, pace 3.
        int val = Permitted[Math.max(row, 0)];
        int fmt = val >> 8;
        int rate = (val >> 4) & 0x0F;
        int pace = val & 0x0F;
        sect.setField(F_360fmt, fmt);
        sect.setField(F_360rate, SD360rate[rate]);
        sect.setField(F_360pace, pace);
        if (update) {
            // With update set, the key that owns the section is written out at once.
            sect.key().write();
        }
    }

    static void dataHeaders(Object[][] data, String[] headers) {
        int rate, fmt, pace, val;
        Object[] d;
        // Row i describes Permitted[i], so data must have no more rows than Permitted has entries,
        // and each row needs at least three cells.
        for (int i = 0; i < data.length; i++) {
            d = data[i];
            val = Permitted[i];
            fmt = val >> 8;
            rate = (val >> 4) & 0x0F;
            pace = val & 0x0F;
            d[0] = SD360rate[rate];
            d[1] = SD360fmt[fmt];
            d[2] = SD360pace[pace];
        }
        for (int i = 0; i < headers.length; i++) {
            // Headings are read under the SD360. prefix, while the value lists above use SD360x.
            headers[i] = Symbol.ensureSymbol("SD360." + F_360x[i]).getText();
        }

    }
}
