/*
 * Lets the user pick a removable drive and a recorder format, then runs an external initflash.exe
 * to prepare or wipe the flash.dat file on that card. The constructor scans drive roots into
 * _list, builds the layout from getDlgZero, and wires up the drive table and the configuration
 * list. Each row selection calls setUIChoice, which reads flash.dat's header and size to preselect
 * a format radio. Ok goes through valid, which stores the chosen path in the ini settings and
 * calls eraseCard, where the full-format decision and command line are built. The switch button
 * reopens the dialog in the other mode, and shutdown writes settings and exits unless that restart
 * is under way.
 */
package com.prinodex.erase;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.CancelableTask;
import com.prinodex.share.ConfigFile;
import com.prinodex.share.MDialog;
import com.prinodex.share.Nms;
import com.prinodex.share.S;
import com.prinodex.share.StrList;
import com.prinodex.share.TaskCanceledException;
import com.prinodex.share.UIDescription;
import com.prinodex.share.YesOrNoDialog;
import com.prinodex.share.symbol.Symbol;

import java.awt.FontMetrics;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class Flash extends MDialog {
    private static final int BLOCK_SIZE_512 = 512;
    private static final String FLASH_DAT = "flash.dat";
    private static final int ONE_MB = 1024 * 1024;

    /**
     * Format read from a card's flash.dat by getFlashType; UNKNOWN covers a missing file, or a
     * header that matches neither marker when the first block isn't all zero.
     */
    enum FlashType {
        DR180, DR200, UNKNOWN
    }
    /**
     * Radio choices: each pairs a recorder format, the letter passed to initflash as -m, and a
     * target size in MiB; Integer.MAX_VALUE stands for the whole card, since eraseCard caps -s at
     * the drive size.
     */
    enum FlashSelection {
        DR180(FlashType.DR180,           "C",128),
        DR180_INIT_WHOLE(FlashType.DR180,"C",Integer.MAX_VALUE),
        DR200(FlashType.DR200,  "S",Integer.MAX_VALUE),
        DR200_48_HOUR(FlashType.DR200,   "S",128);
        FlashType type;
        String formatArg;
        int     sizeInMb;
        private FlashSelection(FlashType type, String formatArg, int sizeInMb) {
            this.type = type;
            this.formatArg = formatArg;
            this.sizeInMb = sizeInMb;
        }
    }
    Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Compared against File.getFreeSpace in bytes, so under 5,000,000 bytes free counts as full;
     * that makes setUIChoice pick a whole-card choice and keeps eraseCard from forcing a format
     * for a smaller file.
     */
    private static final long APPROXIMATELY_ZERO_FREE_SPACE = 5*1000*1000;
    /**
     * Radio choice read at the start of setUIChoice and restored when the card's format is
     * UNKNOWN.
     */
    private FlashSelection lastSelection;

    /**
     * True in 360 mode; it picks the title and text keys, whether a temp pattern file exists, and
     * when the switch button is hidden.
     */
    private final boolean _is360;

    /** Alternating entries: drive path (String), then its size (Long).
     */
    private final ArrayList _list = new ArrayList();
    private final JTable _table;
    private final JButton _refreshB;
    private final JButton _switchB;
    private JList _diary;
    /**
     * Parallel lists built by getDiaryConfigurations: index i of _files is the config file name
     * whose description is at index i of _descr, matching the rows of _diary.
     */
    private StrList _files,_descr;
    /**
     * Index of the ini's current configuration, preselected in the diary list.
     */
    private int _diarySel;
    private DriveTableModel _tableModel;

    /**
     * Drive path plus flash.dat, set by valid and appended to write errors by writeErr.
     */
    private String _flashFn;
    /**
     * Temporary pattern file name, set only in 360 mode and removed in shutdown.
     */
    private String _360patFname;

    /**
     * Filled by Nms.freeSpace; only element 0 is read, and loadDriveInfo treats it as the drive's
     * total.
     */
    private long[] _totalFree=new long[2];

    /**
     * Set by the switch button so shutdown closes this dialog without writing the ini or exiting.
     */
    private boolean _restart;
    private JRadioButton dr180;
    private JRadioButton dr180whole;
    private JRadioButton dr200;
    private JRadioButton dr200short;

    /**
     * The saved flash path's parent folder is matched against the drive roots so the card used
     * last time starts selected.
     */
    Flash(boolean is360) {
        String curFlash=
                S.normalizePathSeparators(EraseIni.t.setF("PcmciaFlashPath"));
        String fParent=new File(curFlash).getParent();
        EraseIni.t.eraseLast(is360?1:0);
        _is360=is360;
        if (is360) _360patFname=S.tmpFname("pat.001");
        // Must run before getDlgZero, whose table height depends on how many drives were found.
        int cur=loadDriveInfo(fParent);
        // With no usable drive the dialog is never built: the final fields get null and the
        // constructor returns early.
        if (_list.size()==0) {
            S.fatal("$Err.Flash.Zero.NoneFound");
            _table=null;_switchB=null;_refreshB=null;return;
        }
        // Keeps the preselected row below the row count; loadDriveInfo returns 0 when no root
        // matched or the scan stopped.
        cur=Math.min(cur,_list.size()/2-1);
        List<ConfigFile> configFiles = ConfigFile.load(new File(EraseIni.t.configDir()));
        // getDlgZero also fills _files, _descr and _diarySel, which the listV call below reads.
        defaultPanel(getDlgZero(configFiles));
        _key=ErasePatient.t.key();
        _res.keyRead(_key);
        _refreshB=_res.findButtonControl("refresh",false);
        _switchB=_res.findButtonControl("switch",false);
        // These keys must match the radio field names written in getDlgZero.
        dr180 = _res.radio("h2.DR180plus");
        dr180whole = _res.radio("_h2.DR180plus.whole");
        dr200 = _res.radio("_h2.DR200");
        dr200short = _res.radio("_h2.DR200.48");

        if (_switchB!=null) {
            // A value of 0 leaves the switch button shown; 2 hides it in 360 mode and 1 hides it
            // outside 360 mode.
            int recorders=EraseIni.t.flashRecorders();
            if (recorders!=0) {
                if (recorders==2 && _is360) {
                    _switchB.setVisible(false);
                }
                else if (recorders==1 && !_is360) {
                    _switchB.setVisible(false);
                }
            }

        }
        _table=new JTable(_tableModel=new DriveTableModel());
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _table.setCellSelectionEnabled(false);
        _table.setColumnSelectionAllowed(false);
        _table.setRowSelectionAllowed(true);
        // A row must be selected before setUIChoice runs below, because getSelectedDrive turns the
        // selected row into a list index.
        _table.setRowSelectionInterval(cur,cur);
        TableColumnModel model=_table.getColumnModel();
        FontMetrics fontM=_table.getFontMetrics(_table.getFont());
        JScrollPane scroll=_res.findScrollPaneControl("table");
        int driveSz = 6;
        scroll.setViewportView(_table);
        // Columns are sized to the width of a run of 'M' characters: six for the drive, eight each
        // for size and found.
        model.getColumn(_tableModel.Drive).setPreferredWidth(
                fontM.stringWidth(S.strSet('M',driveSz)));
        model.getColumn(_tableModel.Size).setPreferredWidth(
                fontM.stringWidth(S.strSet('M',8)));
        model.getColumn(_tableModel.Found).setPreferredWidth(
                fontM.stringWidth(S.strSet('M',8)));

        _diary=_res.listV("Flash.Diary",_descr,_diarySel,true);
        _diary.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Stores the chosen file name as the ini configuration and writes the ini at once,
                // so the choice is kept even if no erase follows.
                EraseIni.t.configFile(_files.getS(_diary.getSelectedIndex()));
                // h2.Settings mirrors the settings and valid() copies it back, so it takes the
                // choice too.
                ErasePatient.t.s(ErasePatient.S_H2).setField("EraseFile", EraseIni.t.f(EraseIni.ConfigFile));
                EraseIni.t.write();
            }
        });
        // Each change of drive selection re-runs setUIChoice against the newly selected card.
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                setUIChoice();
            }
        });
        setUIChoice();
        setVisible(true);
    }

    /**
     * Preselects a format radio from the card's flash.dat: a full DR200 card gives DR200, a 128
     * MiB DR200 file gives the 48-hour choice, a full DR180 card gives the whole-card choice, any
     * other DR180 file gives DR180, and UNKNOWN keeps the current choice. For example a DR200
     * flash.dat of 130 MiB rounds to 132, not 128, so DR200 is chosen.
     */
    private void setUIChoice() {
        lastSelection = getFlashSelection();
        File drive = getSelectedDrive();
        File flashFile = new File(drive, FLASH_DAT);
        FlashType type = getFlashType(flashFile);
        int sizeInMb = roundBytesToMb(flashFile.length());
        boolean isDriveFull = isDriveFull(drive);
        if (type == FlashType.DR200) {
            if (isDriveFull) {
                setFlashSelection(FlashSelection.DR200);
            }
            else if (sizeInMb == FlashSelection.DR200_48_HOUR.sizeInMb) {
                setFlashSelection(FlashSelection.DR200_48_HOUR);
            }
            else {
                //any other size defaults to the full DR200 choice
                setFlashSelection(FlashSelection.DR200);
            }
        } 
        else if (type ==FlashType.DR180) {
            if (isDriveFull) {
                setFlashSelection(FlashSelection.DR180_INIT_WHOLE);
            }
            else if (sizeInMb == FlashSelection.DR180.sizeInMb) {
                setFlashSelection(FlashSelection.DR180);
            }
            else {
                setFlashSelection(FlashSelection.DR180);
            }
        }
        else {
            setFlashSelection(lastSelection); //default to use the same
        }
    }


    private boolean isDriveFull(File drive) {
        long freeSpace = drive.getFreeSpace();
        return freeSpace < APPROXIMATELY_ZERO_FREE_SPACE;
    }

    /**
     * Runs in a cancelable progress task that lists the roots and adds each usable one to _list as
     * a path and size pair; returns the row whose root equals fParent, ignoring case, or 0.
     */
    private int loadDriveInfo(final String fParent) {
        CancelableTask<Integer> task = new CancelableTask<Integer>(S.getTopFrame(), "Collecting Drive Info") {
            protected Integer perform() throws InterruptedException {
                int cur=0;
                File[] drives = File.listRoots();
                for (int ia = 0; ia < drives.length; ia++) {
                    setProgress(ia * 100 / drives.length);
                    if (isCanceled()) return 0;
                    String drive = drives[ia].getAbsolutePath();
                    char letter = Character.toLowerCase(drive.charAt(0));
                    // Skips roots whose drive letter is c or earlier, such as A: to C:.
                    if (letter <= 'c' && drive.length() > 1 && drive.charAt(1) == ':') continue;
                    Nms.freeSpace(drive, _totalFree);
                    // Roots where Nms reports no drive are skipped.
                    if (!Nms.isDriveFound()) continue;
                    long total = _totalFree[0] / 1000;
                    // Only totals between 4000 and 2100000, after dividing by 1000, are kept; the
                    // size stored for the table is that value divided by another 1000.
                    if (total < 4000 || total > 2100000) {
                        continue;
                    }
                    // Taken before the add, _list.size()/2 is the row this drive is about to get;
                    // with two drives already listed, _list holds 4 entries and cur becomes 2.
                    if (fParent.equalsIgnoreCase(drive)) cur = _list.size() / 2;
                     // Runs before the drive is listed and deletes leftovers only on cards that
                     // already hold flash.dat.
                     remove0files(drive);
                    _list.add(drive);
                    _list.add(new Long(total / 1000));
                }
                return cur;
            }
        };

        try {
            return task.run();
        }
        catch (InterruptedException e) {
            // An interrupted scan counts as row 0; a canceled one stops the program through
            // S.fatal.
            return 0;
        }
        catch (TaskCanceledException e) {
            S.fatal("Program Canceled");
            return 0;
        }
    }

    /**
     * Removes the 360 pattern file before closing; on a mode switch it stops there so the new
     * dialog keeps running.
     */
    public void shutdown() {
        if (_is360) S.rm(_360patFname);
        super.shutdown();
        if (!_restart) {
           EraseIni.t.write();
           S.saveAndExit();
        }
    }

    /**
     * Refresh re-reads the selected drive; switch flags a restart before shutdown so the program
     * stays up, then opens the dialog in the other mode. Returns true for any object.
     */
    public boolean action1(Object o) {
        if (o==_refreshB) refresh();
        else if (o==_switchB) {
            _restart=true;
            shutdown();
            new Flash(!_is360);
        }
        return true;
    }

    /**
     * Fills the config lists first because the ListV height uses their count: min(count + 0.2,
     * 15), so 3 configs give 3.2 lines. The table is one line taller than the drive count, and lx
     * picks the 360 or 180 text keys.
     */
    private UIDescription getDlgZero(List<ConfigFile> configFiles) {
        _files=new StrList();
        _descr=new StrList();
        _diarySel=getDiaryConfigurations(_files,_descr, configFiles);
        double fileSz=Math.min(_files.size()+.2,15);
        double append=1.0;
        String lx=(_is360?"360":"180");
        String[] Result={
                "Title = Flash.Title.Erase."+lx,
                "Field =   2    2  25 "+(_list.size()/2+1)+" Scroll table -",
                "Field =  +1 1.75  20 1 Label - "+"$Flash.Diary."+
                        lx+" left",
                "Field =  +0   +1  25 "+fileSz+" ListV Flash.Diary -",
                "Field =   2 +"+append+" 20 1 radio $ $h2.DR180plus",
                "Field =   2 +"+append+" 40 1 radio $ $_h2.DR180plus.whole",
                "Field =   2 +"+append+" 20 1 radio $ $_h2.DR200",
                "Field =   2 +"+append+" 40 1 radio $ $_h2.DR200.48",
                "Field =   0   +1   e 2.2 Border - -",
                "Field = 18 --.20 10 1 Button Ok  "+"$Flash.Erase.Ok."+lx,
                "Field = +.5    +0 10 1 Button Can $Flash.Exit",
        };
        return new UIDescription(Result);
    }
    /**
     * Updates only the size cell of the selected row, taking the new total from Nms divided by
     * E.MB, then repaints; other rows keep their old sizes.
     */
    private void refresh() {
        int row=_table.getSelectedRow()*2;
        String drive=(String)_list.get(row);
        Nms.freeSpace(drive,_totalFree);
        _list.set(row+1,new Long(_totalFree[0]/E.MB));
        _table.revalidate();
        _table.repaint();
    }

    /** Main entry function. */
    private void eraseCard() {
        File drive = getSelectedDrive();
        File flashFile = new File(drive, FLASH_DAT);
        FlashSelection selection = getFlashSelection();
        FlashType currentFlashFormat = getFlashType(flashFile);
        // Size of the existing file in whole MiB, rounded up to a multiple of 4; 0 when flash.dat
        // is missing.
        int sizeInMb = roundBytesToMb(flashFile.length());

        //cant run initflash if the card isnt plugged in
        if (!driveIsPresent(drive)) {
            S.err("$Err.Flash.Zero.DriveMissing");
            return;
        }
        if (!isWritable(drive)) {
            S.err("$Err.Flash.Not.Writable");
            return;
        }
        boolean hasExtraneousFiles = hasExtraneousFiles(drive);
        boolean isDriveFull = isDriveFull(drive);

        // Any check below can set the -w full format; none of them clears it once set.
        boolean fullFormat=false;
        // Declining the prompt ends the erase with nothing run.
        if (hasExtraneousFiles) {
            if (!YesOrNoDialog.ask("$YN.Flash.Zero.Format",true,this))
                return;
            fullFormat = true;
        }
        if (!flashFile.exists()) {
            fullFormat = true;
        }
        if (selection.type != currentFlashFormat) {
            fullFormat = true; //change of format forces full format
        }

        if (selection == FlashSelection.DR180_INIT_WHOLE) {
            //whole-card initialization always needs a full format
            fullFormat = true;
        }

        //size differs from the selection, full format
        if (sizeInMb < selection.sizeInMb) {
            // A smaller file is kept when the card is already full; a larger file always forces a
            // format. For example DR180 (128) with a 132 MiB file formats, while DR200 with a 900
            // MiB file on a full card does not, since 900 is below Integer.MAX_VALUE.
            if (!isDriveFull)
                fullFormat = true;
        } else if (sizeInMb > selection.sizeInMb) {
            fullFormat = true;
        }
        if (!fullFormat) {
            // Without a full format, an all-zero block 3 (units 1536 to 2047) of flash.dat marks
            // the card as already erased, and the user must confirm erasing it again.
            boolean isAlreadyErased=isBlockEmpty(flashFile, 3);
            if (isAlreadyErased){
                if (!YesOrNoDialog.ask("$YN.Flash.ZeroAgain",true,this))
                    return;

            }

        }

        List<String> args = new ArrayList<String>();
        // add args c - config f - drive m -mode s-size [w - full format]
        File configFile = new File(EraseIni.t.configDir(), _files.getS(_diary.getSelectedIndex()));
        // Example: DR200 on a card of 1,900 MiB total gives -s1900, while DR180 gives -s128.
        int driveSizeInMb = (int) (drive.getTotalSpace() / ONE_MB);
        args.add("initflash.exe");
        args.add("-c"+configFile);
        String driveString = drive.getAbsolutePath();
        // A root such as E:\ is passed as E:, without the trailing backslash.
        if (driveString.endsWith("\\"))
            driveString=driveString.substring(0,driveString.length()-1);
        args.add("-f"+driveString);
        // -m gets C for both DR180 choices and S for both DR200 ones.
        args.add("-m"+selection.formatArg);
        args.add("-s"+Math.min(selection.sizeInMb,driveSizeInMb)); //size is capped at the drive size

        if (fullFormat)
            args.add("-w");
        String exe = joinStrings(args," ");
        final FlashInitDialog init = new FlashInitDialog(exe);
        // A nonzero exit status is turned into a message by writeErr; success shows nothing here.
        int status=init.run();
        if (status!=0) {
            writeErr(status);
            return;
        }
    }

    /**
     * Needs both File.canWrite and a real file creation on the drive; createTempFile makes the
     * file itself, and any IOException leaves the result false.
     */
    private boolean isWritable(File flashDrive) {
        boolean writable = flashDrive.canWrite();
        boolean canCreate = false;
        try {
            File testFile = File.createTempFile("writable", "dat", flashDrive);
            testFile.createNewFile();
            canCreate = true;
            testFile.delete();
        } catch (IOException e) {
            //do nothing
        }
        return writable && canCreate;
    }

    private boolean driveIsPresent(File drive) {
        return drive.exists();
    }

    /**
     * Truncates to whole MiB, then rounds up to a multiple of 4; for example 130 MiB gives 132,
     * 128 MiB stays 128 and 0 bytes gives 0.
     */
    private int roundBytesToMb(long len) {
        int sizeInMb = (int) (len / ONE_MB);
        // The outer % 4 turns a needed adjustment of 4 back into 0, so exact multiples stay
        // unchanged.
        int adjustment = (4 - sizeInMb % 4) % 4;
        sizeInMb += adjustment;
        return sizeInMb;
    }

    /**
     * Puts the separator only between items; an empty list gives an empty string.
     */
    private String joinStrings(List<String> args, String separator) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (String arg : args) {
            if (first == false)
                sb.append(separator);
            first = false;
            sb.append(arg);
        }
        return sb.toString();
    }

    /**
     * Table row r owns entries 2r (path) and 2r+1 (size) of _list; this relies on a row being
     * selected.
     */
    private File getSelectedDrive() {
        int row = _table.getSelectedRow() * 2;
        String drive = (String) _list.get(row);
        return new File(drive);
    }

    /**
     * Checks the radios in a fixed order and returns the first selected one.
     */
    private FlashSelection getFlashSelection() {
        if (dr180.isSelected()) {
            return FlashSelection.DR180;
        }
        if (dr180whole.isSelected()) {
            return FlashSelection.DR180_INIT_WHOLE;
        }
        if (dr200.isSelected()) {
            return FlashSelection.DR200;
        }
        if (dr200short.isSelected()) {
            return FlashSelection.DR200_48_HOUR;
        }
        //no selection, choose dr180, arbitrary choice
        return FlashSelection.DR180;
    }

    /**
     * Only turns the matching radio on; it never clears the others directly.
     */
    private void setFlashSelection(FlashSelection selection) {
        switch (selection) {
            case DR180:
                dr180.setSelected(true);
                break;
            case DR180_INIT_WHOLE:
                dr180whole.setSelected(true);
                break;
            case DR200:
                dr200.setSelected(true);
                break;
            case DR200_48_HOUR:
                dr200short.setSelected(true);
                break;
        }
    }

    /**
     * Reads the two bytes at offsets 3 and 4 and compares them with two fixed markers, one per
     * format. A file too short for them gives UNKNOWN; when they match neither marker or reading
     * fails, a first 512-unit block of zeros still counts as DR180, and anything else is UNKNOWN.
     */
    private FlashType getFlashType(File flashFile) {
        if (!flashFile.exists()) {
            return FlashType.UNKNOWN;
        }
        FileInputStream fis=null;
        try {
            fis = new FileInputStream(flashFile);
            fis.skip(3);
            byte[] bytes = new byte[2];
            if (fis.read(bytes) != 2) {
                logger.fine("Unable to read bytes 4&5 from " + flashFile);
                return FlashType.UNKNOWN;
            }
            if (bytes[0] == 0x0 && bytes[1] == 0x20)
                return FlashType.DR200;
            if (bytes[0] == 0x0 && bytes[1] == 0x0E)
                return FlashType.DR180;
        }
        catch (Exception e) {
            //do nothing
        }
        finally {
            // The stream is closed on every path, including the early returns.
            if (fis!=null)
                try {
                    fis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }
        if (isBlockEmpty(flashFile, 0))
            return FlashType.DR180;
        return FlashType.UNKNOWN;
    }

    /**
     * Checks whether the given 512-unit block holds only zeros; a missing file, or one that ends
     * before or inside the block, counts as empty for the part not present. Reading goes through a
     * character reader, so the units skipped and compared are decoded characters, and an
     * IOException keeps the result found so far.
     */
    private boolean isBlockEmpty(File flashFile, int blockNumber) {
        boolean blockEmpty = true;
        if (flashFile.exists()) {
            InputStreamReader is = null;
            try {
                is = new InputStreamReader(new BufferedInputStream(new FileInputStream(flashFile)));
                is.skip(blockNumber * BLOCK_SIZE_512);
                int c;
                for (int cx = 0; cx < BLOCK_SIZE_512 && ((c = is.read()) != -1); cx++) {
                    if (c != 0) {
                        blockEmpty = false;
                        break;
                    }
                }
            } catch (IOException ioe) {
                System.out.println(ioe);
            }
            finally {
                if (is!=null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return blockEmpty;
    }

    /**
     * Saves table edits and dialog fields, then stores <drive>/flash.dat as PcmciaFlashPath and
     * writes the ini before the erase, so the chosen card is remembered whatever the erase result.
     * Always returns false.
     */
    public boolean valid() {
        int row=_table.getSelectedRow();
        S.tableEditSave(_table);
        String flashFn=(String)_list.get(row*2);
        super.save();
        ErasePatient.t.h2ToIni();
        _flashFn=S.normalizePathSeparators(flashFn+"/" +FLASH_DAT);
        EraseIni.t.set().setField("PcmciaFlashPath",_flashFn);
        EraseIni.t.write();
        eraseCard();

        return false;
    }

    /**
     * Runs the same save and erase as valid and also returns false.
     */
    public boolean ok() {
        valid();
        return false;
    }

    /**
     * Views _list as rows of two entries; the Found column checks for flash.dat on the drive each
     * time the cell is read.
     */
    class DriveTableModel extends AbstractTableModel {
        final String [] Cols={"drive","size","found"};
        final int Drive=0,Size=1,Found=2;

        public int getColumnCount() {
            return Cols.length;
        }
        public int getRowCount() {
            return _list.size()/2;
        }
        public String getColumnName(int c) {
            return Symbol.ensureSymbol("Flash.Table.Col."+
                    Cols[c]).getText();
        }
        /**
         * Takes the class from row 0, which exists because the table is built only after at least
         * one drive was found.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0,c).getClass();
        }
        public boolean isCellEditable(int r,int c) {
            return false;
        }
        public void setValueAt(Object v,int r,int c) {
            _list.set(r*2,v);
        }
        public Object getValueAt(int r,int c) {
            Object Result=null;
            int row=r*2;
            switch (c) {
                case Drive:
                    Result=_list.get(row);
                    break;
                case Size:
                    Result=_list.get(row+1);
                    break;
                case Found:
                    Result=new Boolean(S.isFile((String)_list.get(row),FLASH_DAT));
                    break;
                default:
                    // Any column index above 2 ends the program through S.fatal.
                    S.fatal(""+c);
                    break;
            }
            return Result;
        }
    }

    /** @param status initflash exit status; -3 is not reported
     */
    void writeErr(int status) {
        String buf="";
        boolean capture=true;
        switch (status) {
            case -1:case -2:
                buf=Symbol.
                        ensureSymbol("Err.Flash.Zero.WriteM"+Math.abs(status)).
                        getText()+_flashFn;
                break;
            case -3:
                capture=false;
                break;
            default:
                buf="Error running flash initializer: "+status;
                break;
        }
        if (capture) S.err(buf);
    }
    /**
     * Builds the initflash argument text from a symbol whose key joins erase., the selection name
     * and a suffix for the card's state, fills in placeholders and runs it with -o. For example
     * DR200_48_HOUR over an existing DR200 flash.dat with nothing else on the card uses
     * erase.DR200_48_HOUR.with.file.
     */
    void runZero(File fDrive, FlashSelection selection, FlashType type) {
        String drive = fDrive.getPath();
        File flashDatFile = new File(drive, FLASH_DAT);

        File configFile = new File(EraseIni.t.configDir(), _files.getS(_diary.getSelectedIndex()));
        if (drive.endsWith("\\"))
            drive = drive.substring(0,drive.length()-1);

        boolean hasExtraneousFiles = hasExtraneousFiles(fDrive);
        boolean repeat = false;
        String args;
        do {
            StringBuffer sbKey = new StringBuffer();
            sbKey.append("erase.");
            sbKey.append(selection.toString());
            repeat = false;
            // A switch between the DR180 and DR200 formats is handled like extraneous files, which
            // picks the .with.extraneous.files command.
            if (type == FlashType.DR180 && (selection == FlashSelection.DR200 || selection == FlashSelection.DR200_48_HOUR)) {
                hasExtraneousFiles = true; //force format because there is a type change
            }
            else if (type == FlashType.DR200 && (selection == FlashSelection.DR180 || selection == FlashSelection.DR180_INIT_WHOLE)) {
                hasExtraneousFiles = true; //force format because there is a type change
            }
            if (hasExtraneousFiles)
                sbKey.append(".with.extraneous.files");
            else if (flashDatFile.exists())
                sbKey.append(".with.file");
            else
                sbKey.append(".without.file");
            args = Symbol.ensureSymbol(sbKey.toString()).getText();
            args = substitute(args, configFile, drive, selection, type);

            // If the command would size flash.dat above the current file, the file is deleted and
            // the key rebuilt; the second pass finds no file, so it picks .without.file unless
            // extraneous files were flagged, and the loop ends because the exists check now fails.
            long sizeInBytes = (long) getSizeFromArgs(flashDatFile, args) * ONE_MB;
            if (flashDatFile.exists() && flashDatFile.length() < sizeInBytes) {
                // file needs to grow, so delete it, recalculate, and repeat
                flashDatFile.delete();
                type = FlashType.UNKNOWN; //changing type means creation
                repeat = true;
            }
        }
        while (repeat);
        args += " -o";
        final FlashInitDialog init = new FlashInitDialog("initflash.exe", args);
        int status = init.run();
        if (status != 0) {
            writeErr(status);
            return;
        }

    }

    /**
     * Size in MiB: -w anywhere in the text means the whole drive holding datFile, else the first
     * -sN, else the current file length; for example "-cX -fE: -s128" gives 128.
     */
    private int getSizeFromArgs(File datFile, String args) {
        Pattern p = Pattern.compile("-s([0-9]+)");
        Matcher m = p.matcher(args);

        if (args.contains("-w")) {
            File dir = datFile.getParentFile();
            return (int) (dir.getTotalSpace() / ONE_MB);
        } else if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        //no -w or -s parameter found, use file size, hope its big enough!
        return (int) (datFile.length() / ONE_MB);
    }

    /**
     * Replaces each DRIVESIZE, CONFIG and DRIVE token in the symbol text with the card's total
     * MiB, the config file path or the drive path. DRIVESIZE is listed before DRIVE so the longer
     * token is matched whole rather than leaving SIZE behind.
     */
    private String substitute(String args, File configFile, String drive, FlashSelection selection, FlashType type) {
        Pattern p = Pattern.compile("(DRIVESIZE|CONFIG|DRIVE)");
        Matcher m = p.matcher(args);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String text = m.group(1);
            String repl = "";
            if (text.equals("CONFIG"))
                repl = configFile.toString();
            else if (text.equals("DRIVESIZE")) {
                File fDrive = new File(drive);
                long size = fDrive.getTotalSpace();
                long sizeInMb = size / ONE_MB;
                repl = Long.toString(sizeInMb);
            } else if (text.equals("DRIVE"))
                repl = drive;
            else
                throw new RuntimeException("Internal error");
            // escape backslashes and dollar signs
            repl = repl.replace("\\", "\\\\");
            repl = repl.replace("$", "\\$");
            m.appendReplacement(sb, repl);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns false for an empty root or one holding only flash.dat in any letter case; any other
     * single name, or more than one entry, returns true.
     */
    private boolean hasExtraneousFiles(File fDrive) {
        String[] files = fDrive.list();
        if (files.length < 1)
            return false;
        if (files.length > 1)
            return true;
        if (FLASH_DAT.equalsIgnoreCase(files[0]))
            return false;
        return true;
    }

    /** Clears leftover files from the card root when it already holds flash.dat.
     */
    void remove0files(String drive) {
        // Rebuilds the root from the first character as letter, colon and slash, and removes only
        // the entries that S.isFile0 accepts.
        drive=S.normalizePathSeparators(drive.charAt(0)+":/");
        if (!S.isFile(drive+ FLASH_DAT)) return;
        String [] list=new File(drive).list();
        for (int ia=0;ia<list.length;ia++) {
            String fname=S.buildFileName(drive,list[ia]);
            if (S.isFile0(fname)) S.rm(fname);
        }
    }

    /** Q Format X:\? Y/N */
    boolean formatQuery(String drive,String[] files) {
        String fmt=Symbol.YN_Flash_Zero_Format.getText();
        StringBuffer sb=new StringBuffer();
        if (files.length==0) {
            if (Nms.isFATb(drive)) return true;
            else if (!YesOrNoDialog.ask("$YN.NotFAT",true,this)) return false;
            return true;
        }
        sb.delete(0,sb.length());
        for (int ia=0;ia<files.length;ia++)
            sb.append(files[ia]+"\n");
        String buf=Format.sprintf(fmt,new Parameters().add(sb.toString()));
        if (!YesOrNoDialog.ask(buf,true,this)) return false;
        files=new File(drive).list();

        return true;
    }



    /**
     * Fills files and descr in the same order as configFiles and returns the index whose name
     * matches the ini configuration, ignoring case: 0 when none match, and the last match when
     * several do.
     */
    int getDiaryConfigurations(
            StrList files, StrList descr, List<ConfigFile> configFiles) {
        int Result=0;
        String curConfig=EraseIni.t.f(EraseIni.ConfigFile);
        int i=0;
        for (ConfigFile f : configFiles) {
            String name=f.getFile().getName();
            if (name.equalsIgnoreCase(curConfig))
                Result=i;
            files.add(name);
            descr.add(f.getDescription());
            i++;
        }
        return Result;
    }

}
