/*
 * Shows the patient dialog, whose controls are laid out from patient.ini, loads them from _key in
 * panels() and writes them back in save(). The age fields follow the date of birth through
 * setAge(), which runs when the panels are built, on validation, and when the birth date or age
 * field loses focus. Indication and medication combos are numbered controls read until none is
 * found, and they offer the history sections as choices. The optional import button applies the
 * current values, runs an external command with substituted arguments, then reopens the patient
 * and rebuilds the panels. SettingsDialog picks one P360 row stored in section SD360.
 */
package com.prinodex.erase;

import com.prinodex.share.CP;
import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.MDialog;
import com.prinodex.share.Parse;
import com.prinodex.share.Res;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class Patient extends MDialog implements FocusListener {
static final int ResTimeBeg = 0, ResIdNo = 1, ResRecNo = 2;
static final int MaxIndMed = 25;
static final String[] InfoSections = { "physician name", "physician interp" };
static final String[] InfoFields = { "Physician", "PhysicianInterp" };
static final String ResDobF = ".dob";
static final String[] IndMed = { "indication", "medication"};
static final String PatPref = "Patient.";
static final String Start = "start";
final String _dlgFname = S.dirAppLang()+"patient.ini";

JTextField _dob, _ageVal, _dateRecT, _recValid;
JPanel _pane;
JComboBox _ageUnit;
JButton _startB, _importB, _setB; 
boolean _start, _importing;
String[][] _info= new String[2][];
CP _cp;


private void start() {
	ok();
	}

public Patient() {
	CL.clear();
	panels();
	setVisible(true);
	}
/**
 * _importing is true only while import1() runs the external command, so a shutdown request in that
 * window is ignored.
 */
@Override public void shutdown() {
	if(!_importing) super.shutdown();
	}

@Override public boolean action1(Object o) {
	if(o == _startB) 
		start();
	else if(o == _importB)
		import1();
	else if(o == _setB)
		new SettingsDialog(_key);
	return true;
	}
@Override public boolean valid() {
	// setAge(true) fails only when the birth date is after the recording date, and then it shows
	// the error and focuses the birth date; missing or invalid dates still pass.
	boolean Result = _res.valid() && setAge(true);
	if(!Result) return Result;
	return true;
	}

@Override public void save() {
	// Runs once for "indication" and once for "medication", rebuilding each section's lines from
	// the combos named indication0, indication1 and so on.
	for(int i = 0; i < 2; i++) {
		boolean dirty = false;
		Sect sect = _key.getSection(IndMed[i], Key.SST.AddIfMissing);
		StrList repl = new StrList();
		StrList old = sect.v(false);
		for(int j = 0;;j++) {
			JComboBox combo = _res.combo(IndMed[i]+j, null, null, false);
			if(combo == null) { // end of controls
				// The section is rewritten only if the count or any line differs, so an unchanged
				// list leaves the key's lines as they were.
				dirty = repl.size() != old.size();
				for(int m = 0; m < repl.size() && !dirty; m++)
					dirty = !repl.getS(m).equals(old.getS(m));
				if(dirty) {
					sect.setRawLines(repl);
					}
				break; // out of j loop
				}
			String txt = (String) combo.getSelectedItem();
			// Blank combos are skipped, so entries after an empty combo move up when saved.
			if(!S.isBlank(txt)) {
				txt = S.trimR(txt.trim(), MaxIndMed);
				repl.add(txt);
				}
			}
		}
	 _res.keyWrite(_key);
	// An age of 0 is stored as unit 3 with a blank age, which marks the age as unknown.
	if(_key.getSectionZero().intValue("Age") == 0) { // 0 means unknown
		_key.getSectionZero().setField("AgeUnit", "3");
		_key.getSectionZero().setField("Age", " ");
		}
	_key.write();
	}

private void panels() {
String sect = "patient360Pro";
defaultPanel(_dlgFname, sect, ErasePatient.t.key());
Sect sect0 = _key.getSectionZero();
_dateRecT = _res.text(".DateRecorded",null, false);
_recValid = _res.text(".VerificationNo",null, false);
_dob = _res.text(ResDobF,null, false);
_importB = _res.findButtonControl("import", false);
_setB = _res.findButtonControl("settings", false);
// The button is still looked up when hidden, so the control exists even without the advanced
// option.
if(_setB != null && !EraseIni.t.isSD360Adv()) // allow to instantiate but not
	_setB.setVisible(false);	 			// allow to be pressed
_startB = _res.findButtonControl("start", true);
_startB.setBackground(Color.green);
getRootPane().setDefaultButton(_startB);
if(_dateRecT == null) 
	_dateRecT = new JTextField(); // dummy
if(_dob != null) {
    _ageVal = _res.text(".Age",null, false);
    _ageUnit = _res.combo(".AgeUnit", null, null, false);
    _res.getO(".Age",true).setSkip(true);
    _res.getO(".AgeUnit",true).setSkip(true);
	}
_dateRecT.setEnabled(false);
if(_importB != null) {
	// The import button appears only when section zero names an import command in "importexe";
	// "importlabel" can replace its text.
	if(S.isBlank(sect0.fieldValue("importexe", Sect.EFieldReturnBehavior.Fake)))
		_importB.setVisible(false);
	else { String buf;
		if(!S.isBlank(buf = sect0.fieldValue("importlabel", Sect.EFieldReturnBehavior.Fake)))
			_importB.setText(buf);
		}
	}
// Fills the age fields from the birth date before the user edits anything.
setAge(false);
for(int i = 0; i < 2; i++) {
	// Physician choices come from the info key; a missing section leaves the list null, and the
	// combo's row count is then left unchanged.
	Sect s1 = ErasePatient.t.info().getSection(InfoSections[i], Key.SST.AllowNullResult);
	_info[i] = s1 == null ? null : s1.v(false).toArrayS();
	JComboBox combo = _res.combo("."+InfoFields[i], _info[i], "\0", false);
    if(combo != null && _info[i] != null) 
     	 combo.setMaximumRowCount(Math.min(20, _info[i].length));
	}
for(int i = 0; i < 2; i++) {
	// The "h." section holds the choices for every combo, while line j of the plain section is the
	// value shown in combo j, or empty past its end.
	Sect s1 = _key.getSection("h."+IndMed[i], Key.SST.AddIfMissing);
	Sect s2 = _key.getSection(IndMed[i], Key.SST.AddIfMissing);
	String[] dlist = s1.v(false).toArrayS();
	for(int j = 0;; j++) {
		String indMed = s2.length() > j ? s2.findFieldLine(j) : "";
		JComboBox combo = _res.combo(IndMed[i]+j, dlist, indMed, false);
  		if(combo == null) // end of controls
  			break; // out of j loop
  		combo.setMaximumRowCount(S.range(1, 10, dlist.length));
		}
	}
// If SD360 has no valid row yet, row 0 is saved so the settings dialog has a selection.
Sect sect360 = _key.getSection("SD360", Key.SST.AddIfMissing);
if(P360.isGood(sect360) < 0)
	P360.saveRow(sect360, 0, true);
}

@Override public void focusGained(FocusEvent e) {
	}

boolean setAge(boolean showMsg) {
	// Without all three age controls there is nothing to compute, so the check passes.
	if(_dob == null || _ageUnit == null || _ageVal == null)
		return true;
	String age = _dob.getText();
	String rec = _dateRecT.getText();
	// An invalid or empty recording date is replaced by today's date.
	if(!MDate.valid(rec, false, false)) 
		rec = MDate.sb2loc(MDate.sb(), true); // today
	if(!MDate.valid(age, false, false) || !MDate.valid(rec, false, false)) {
		// A "0" age would later be saved as a real zero, so a blank is shown instead.
		if(_ageVal.getText().equals("0")) // zero means n/a
			_ageVal.setText(" "); // this avoids setting to zero in save
		return true;
		}
	int[] ymdAge = MDate.loc2ymd(age);
	int[] ymdRec = MDate.loc2ymd(rec);
	Calendar calAge = new GregorianCalendar(ymdAge[0], ymdAge[1], ymdAge[2]);
	Calendar calRec = new GregorianCalendar(ymdRec[0], ymdRec[1], ymdRec[2]);
	// Whole seconds between the two dates; only the day branch uses this, rounded to whole days,
	// since a day across a clock change has 23 or 25 hours.
	long secs = (calRec.getTime().getTime() - calAge.getTime().getTime()) / 1000;
	if(calRec.before(calAge)) {
		String buf = S.expandByCatalogOrDie("Err.DOBafterRec");
		if(showMsg) {
			_dob.requestFocus();
			S.err(buf);
			}
		return false;
		}
	// Day difference on a 360-day year and 30-day month, used only to choose the unit. Example:
	// 2020-01-15 to 2023-03-10 gives 1080+60-5 = 1135.
	int dd = ymdRec[0]*360 + ymdRec[1]*30 + ymdRec[2] -
			(ymdAge[0]*360 + ymdAge[1]*30 + ymdAge[2]);
	int ageUnit, ageVal;
	// 1080 is three 360-day years: 1135 gives 3 years, 500 gives 16 months, and under 90 the exact
	// day count from secs is used.
	if(dd >= 12*90) {
		ageUnit = 0; // year
		ageVal = dd / 360;
		}
	else if(dd >= 90) {
		ageUnit = 1; // month
		ageVal = dd / 30;
		}
	else {
		ageUnit = 2; // day;
		ageVal = (int)Math.round(secs / (3600*24.0));
		}
	if(_ageUnit.getSelectedIndex() != ageUnit) 
		_ageUnit.setSelectedIndex(ageUnit);
	if(!_ageVal.getText().equals(S.ltoa(ageVal))) 
		_ageVal.setText(S.ltoa(ageVal));
	return true;
	}

@Override public void focusLost(FocusEvent e) {
	if(_dob == null) 
		return;
	Component c = e.getComponent();
	if(c == _dob)
		setAge(false);
	else if(c == _ageVal) {
		String age = _ageVal.getText();
		setAge(false);
		if(!_ageVal.getText().equals(age)) {
			_ageVal.setText(age);
			_dob.setText("");
			}
		}
	}
void import1() {
	// The current values must be applied first so the command can read them through its
	// substitutions. open() then rereads the patient file and panels() shows what the command
	// produced.
	if(apply()) {
		_importing = true;
		execParsed(_key.getSectionZero().fieldValue("importexe", Sect.EFieldReturnBehavior.Fake));
		_importing = false;
		ErasePatient.t.open();
		panels();
		}
	}
void execParsed(String cmd) { // replace $p.patsect. and $i.sect.field$end$ 
Parse p = new Parse(cmd);
StringBuffer sb = new StringBuffer();
if(p.cnt() < 1)
	return;
String exec = p.get(0);
// A first token that is not an existing file is tried relative to the work directory; if that also
// fails, the import stops.
if(!S.isFile(exec)) {
	exec = S.normalizePathSeparators(S.dirWork()+exec);
	if(!S.isFile(exec)) {
		S.fileNotFound(exec, 2);
		return;
		}
	}
// Each argument is preceded by a space, so the argument string starts with a space.
for(int i = 1; i < p.cnt(); i++) {
	String arg = p.get(i);
	int pos1 = arg.indexOf('$');
	int pos2 = arg.lastIndexOf('$');
	sb.append(" ");
	// Only text between the first and the last '$' is substituted, and it must be at least one
	// character long. Text before the first '$' is dropped, and text after the last '$' is
	// appended. For example, "$i.sect.field$.txt" becomes the value of field "field" in section
	// "sect" of EraseIni.t, followed by ".txt".
	if(pos1 >= 0 && pos2 - pos1 >= 2) {
		String beg = arg.substring(pos1+1, pos2).toLowerCase();
		String end = pos2 < arg.length()-1 ? arg.substring(pos2+1) : "";
		String fld = "";
		Key key;
		// A "p." prefix reads from the patient key; any other prefix reads EraseIni.t, and either
		// way its first two characters are dropped.
		if(beg.startsWith("p.") && beg.length() > 2) 
			key = _key;
		else {
			key = EraseIni.t;
			}
		beg = beg.substring(2);
		if(beg.indexOf('.') < 0) {
			fld = key.getSectionZero().fieldValue(beg, Sect.EFieldReturnBehavior.Fake);  // no sections
			}
		else {
			// The last dot splits section from field, so "$p.a.b.c$" reads field "c" of section
			// "a.b".
			int ind = beg.lastIndexOf('.');
			Sect sect = key.getSection(beg.substring(0, ind), Key.SST.AllowNullResult);
			if(sect != null)
				fld = sect.fieldValue(beg.substring(ind+1), Sect.EFieldReturnBehavior.Fake);
			}
		fld += end;
		if(end != null)
			fld = S.normalizePathSeparators(fld);
		sb.append(fld);
		}
	else
		sb.append(arg);
	}

Exec.exec(this, S.expandByCatalogOrDie("wait.external"),
						exec, sb.toString());
}

/**
 * Shows the P360 permitted settings as a read-only table and stores the chosen row index into
 * SD360 on save.
 */
class SettingsDialog extends MDialog {
final JTable _table;
SettingsDialog(Key key) {
	Object[][] data = new Object[P360.Permitted.length][3];
	String[] headers = new String[data[0].length];
	// isGood gives the stored row or a negative value, so a negative result selects row 0.
	int ind = Math.max(0, P360.isGood(key.getSection("SD360", Key.SST.AddIfMissing)));
	defaultPanel("$app/patient.ini", "360Settings", key);
	P360.dataHeaders(data, headers);
	TableModel tm = new DefaultTableModel(data, headers) {
		@Override public boolean isCellEditable( // no editing
				int x, int y) {
			return false;}
		};
	_table = new JTable(tm) {  // allow a selection and not unselecting
		@Override public void removeRowSelectionInterval(
				int x, int y) {}
		};	
	JScrollPane scroll = _res.scroll("scroll", true);
	scroll.setBorder(new EmptyBorder(Res.Inset0));
	scroll.setViewportView(_table);
	_table.setRowSelectionAllowed(true);	
	_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	_table.setRowSelectionInterval(ind, ind);
	setVisible(true);
	}

@Override public void save() {
	// getSelectedRow cannot be -1 here because the row selection can't be cleared.
	P360.saveRow(_key.getSection("SD360", Key.SST.AddIfMissing), _table.getSelectedRow(), false);
	}
}
}
