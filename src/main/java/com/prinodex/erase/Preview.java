/*
 * Shows a panel defined in patient.ini, using section erase360 or erase180. It fills the panel's
 * text fields from the current patient section, the patient name from the new patient section when
 * that section exists, and the recording date, then makes it visible.
 */
package com.prinodex.erase;

import com.prinodex.share.MDialog;
import com.prinodex.share.Sect;

import javax.swing.JTextField;

public class Preview extends MDialog {
    static final String[] Flds = {"TapeTimeBeg", "IdNo", "RecorderNo", "VerificationNo"};

    Preview(boolean is360) {
        defaultPanel("$app/patient.ini", is360 ? "erase360" : "erase180");
        Sect sect = CL.sectPat(), sectNew = CL.sectPatNew();
        // text() can return null when the panel lacks a control, hence the null checks below.
        JTextField tf, name = _res.text(".PatientName", null, false);
        for (int i = 0; i < Flds.length; i++) {
            tf = _res.text("." + Flds[i], null, false);
            if (tf != null) {
                tf.setText(sect.fieldValue(Flds[i], Sect.EFieldReturnBehavior.Fake));
            }
        }
        if (sectNew != null) {
            if (name != null) {
                name.setText(ErasePatient.patName(sectNew));
            }
        }
        // Unlike the fields above, .DateRecorded is used without a null check, so the panel must
        // define it.
        _res.findTextControl(".DateRecorded").setText(CL.date2loc());

        setVisible(true);
    }
}
