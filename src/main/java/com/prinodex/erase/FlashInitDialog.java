/*
 * Runs an external command line in a modal dialog, showing progress and an estimated completion
 * time, and returns the process exit code. run() starts a launch thread that executes the command
 * and reads stdout through FlashStreamReader. Lines starting with total or current carry a number
 * after a colon and drive the bar. Other lines, and stderr drained by a daemon thread, go to a
 * console area that stays hidden until setConsoleVisible(true). The first status line starts a
 * once-a-second updater. Worker threads post widget changes to the event thread. The button
 * cancels the run and, once relabelled, closes the dialog so the blocked run() returns.
 */
package com.prinodex.erase;

import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FlashInitDialog extends JDialog {

    /**
     * When true, a key the symbol catalog cannot resolve is reported through S.fatal and expand
     * returns null; when false, expand returns a visible marker text instead.
     */
    private static boolean MISSING_CATALOG_FATAL = false;

    protected JProgressBar progressBar = null;
    private JLabel progressLabel = null;

    /**
     * The updater and the stderr reader are created in this group, so launchGroup.interrupt()
     * stops both. The launch thread is created outside it, so it learns of a cancel only through
     * the interrupt flag.
     */
    protected ThreadGroup launchGroup;
    private Thread launchThread;
    private Thread updateThread;

    /**
     * Stays -1 until the process ends normally or an IOException cuts the run short. It becomes -3
     * when a cancelled run destroys a live process.
     */
    protected int exitValue = -1;
    /**
     * Volatile because cancel sets it on the event thread while the launch thread reads it in its
     * read loop.
     */
    protected volatile boolean interrupt = false;

    private JPanel actualPane;
    private JTextArea consoleTextArea;
    private JLabel etaText;
    protected JButton cancelButton;
    /**
     * Start time and total unit count, both recorded when a total line arrives. They are the base
     * of every ETA computation.
     */
    private long etaStart;
    private long maximum;
    private JPanel etaPanel;
    private JScrollPane consolePane;
    private JTextField cmdTextField;
    /**
     * Largest preferred size packed so far; maybeResize compares against it so the dialog grows
     * but is not shrunk back.
     */
    protected Dimension lastSize = new Dimension(0, 0);
    private ComponentListener resizeListener;
    /**
     * With the default true, the button starts disabled and the first updateProgress call enables
     * it.
     */
    boolean disableCancelUntilProgress = true;
    private String exe;
    /**
     * Guards updateThread.start(), because starting a Thread twice throws
     * IllegalThreadStateException.
     */
    private boolean updateThreadStarted;
    /**
     * When non-null, every ETA computation appends one tab-separated row, and the closing press of
     * the button closes it.
     */
    private PrintWriter estimateOutput;

    /**
     * cmd and args are joined with one space; Runtime.exec(String) later splits the result on
     * whitespace, so an argument containing spaces becomes several arguments.
     */
    public FlashInitDialog(String cmd, String args) {
        this(cmd + " " + args);
    }

    /**
     * Builds the layout and creates both worker threads without starting them; nothing runs until
     * run() is called.
     */
    public FlashInitDialog(String exe) {
        super(S.getTopFrame());
        this.exe = exe;
        // Attached through setupVisibility to components that start hidden, so showing one later
        // lets the dialog grow to fit it.
        resizeListener = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                e.getComponent().invalidate();
                maybeResize();
            }
        };

        setModal(true);
        // The close control acts as the button: it cancels a run, or closes the dialog once the
        // run has ended.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Until the button is first enabled, a doClick on the disabled button has no
                // effect, so the window cannot be closed in that period.
                cancelButton.doClick(0);
            }
        });
        JPanel centerPane = new JPanel();
        centerPane.setLayout(new BoxLayout(centerPane, BoxLayout.PAGE_AXIS));
        JPanel progressPane = new JPanel();
        progressPane.setLayout(new BoxLayout(progressPane, BoxLayout.PAGE_AXIS));

        // The maximum stays 0 until a total line sets it with setProgressBarMax.
        progressBar = new JProgressBar(0, 0);
        progressBar.setBorder(new EmptyBorder(5, 5, 5, 5));
        progressBar.setStringPainted(true);
        progressBar.setIndeterminate(true); // spin the progress bar until I get a valid current value
        progressBar.setString("");

        progressLabel = new JLabel("", JLabel.CENTER);
        progressLabel.setHorizontalAlignment(JLabel.CENTER);
        // Hidden until the first setProgressMessage call makes it visible.
        setupVisibility(progressLabel, false);

        progressPane.add(progressLabel);
        progressPane.add(progressBar);

        consoleTextArea = new JTextArea();
        consoleTextArea.setEditable(false);
        consolePane = new JScrollPane(consoleTextArea);

        // Preferred size 400x200 is what the dialog grows to when setConsoleVisible(true) shows
        // this pane.
        consolePane.setPreferredSize(new Dimension(400, 200));
        setupVisibility(consolePane, false);

        // expand strips the leading $, so this key resolves the same as one written without it.
        JLabel etaLabel = new JLabel(expand("$Flash.Label.EstimatedCompletion") + ": ");
        // Placeholder text until the first updateETA replaces it.
        etaText = new JLabel("unknown");

        etaPanel = new JPanel();
        etaPanel.add(etaLabel);
        etaPanel.add(etaText);

        centerPane.add(progressPane);
        centerPane.add(consolePane);
        centerPane.add(etaPanel);

        // Shows the full command line; hidden and shown together with the console.
        cmdTextField = new JTextField(exe);
        cmdTextField.setEditable(false);
        setupVisibility(cmdTextField, false);

        // The button's text doubles as state: cancel compares it with this catalog label to choose
        // between cancelling and closing.
        cancelButton = new JButton(expand("Flash.Button.Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        cancelButton.setEnabled(!disableCancelUntilProgress);

        launchGroup = new ThreadGroup("initflash");
        // Runs runProcess; being outside launchGroup, this thread is not interrupted by cancel or
        // by the end of a run.
        launchThread = new Thread(new Runnable() {
            public void run() {
                runProcess();
            }
        }, "FlashInit");

        // Each tick re-posts the bar's current value and recomputes the ETA against the clock, so
        // the estimate moves even while the process prints nothing. An interrupt during sleep
        // raises InterruptedException; one between sleeps is caught by Thread.interrupted().
        updateThread = new Thread(launchGroup, "progress update") {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        updateProgress();
                        Thread.sleep(1000); // 1 sec
                    }
                } catch (InterruptedException e) {
                    // nothing to do!
                }
            }
        };
        // Daemon, so a loop that is still running does not keep the JVM alive.
        updateThread.setDaemon(true);

        Container contentPane = getContentPane();
        actualPane = new JPanel();
        actualPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPane.add(actualPane);
        BorderLayout layout = new BorderLayout();
        actualPane.setLayout(layout);
        actualPane.add(cmdTextField, BorderLayout.NORTH);
        actualPane.add(centerPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        actualPane.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(cancelButton);

        setTitle(expand("Title.Flash.Progress"));

        // pack sizes the dialog to the components visible now, before it is centred on the parent
        // frame.
        pack();
        setLocationRelativeTo(getParent());
    }

    /**
     * Sets the initial visibility and attaches the listener, whose componentShown handler re-packs
     * when the component is later shown.
     */
    protected void setupVisibility(Component c, boolean visible) {
        c.setVisible(visible);
        c.addComponentListener(resizeListener);
    }

    private void cancel() {
        // This branch runs only while the button shows the catalog's Cancel label. Once runProcess
        // swaps the text to the OK label, the next press closes the dialog and the estimate log
        // instead.
        if (cancelButton.getText().equals(expand("Flash.Button.Cancel"))) {
            // The launch loop checks this flag after each readLine, so it takes effect when the
            // next stdout line arrives or the stream ends.
            interrupt = true;
            setProgressMessage("Canceling run");
            // Stops the once-a-second updater and the stderr reader.
            launchGroup.interrupt();
        } else {
            // Disposing ends the modal setVisible(true) in run(), which then returns exitValue.
            dispose();
            if (estimateOutput != null) {
                estimateOutput.close();
            }
        }
    }

    /**
     * Runs on the launch thread. It executes the command, consumes stdout until end of stream or
     * cancel, waits for the exit code, fills the bar, and finally relabels the button so the next
     * press closes the dialog.
     */
    protected void runProcess() {
        Process p = null;
        try {

            setProgressMessage(expand("$Flash.Label.Progress.Launching"));
            // Runtime.exec(String) tokenises exe on whitespace; a launch failure raises
            // IOException and skips to the final relabel with exitValue still -1.
            p = Runtime.getRuntime().exec(exe);
            setProgressMessage(expand("$Flash.Label.Progress.Initializaing"));

            // stderr is drained on its own thread so the child cannot stall on a full error pipe
            // while stdout is read here.
            createOutputReader(p.getErrorStream());
            InputStream is = p.getInputStream();

            String line;
            FlashStreamReader reader = new FlashStreamReader(is);
            // Empty results are skipped. A cancel is noticed only after readLine returns, so a
            // silent process keeps this thread blocked until it writes or closes stdout.
            while ((line = reader.readLine()) != null && !interrupt) {
                if (line != null && !("".equals(line))) {
                    boolean isStatus;
                    try {
                        // The line is trimmed because FlashStreamReader can leave a leading CR or
                        // LF on a line, and prefix matching would fail on it.
                        isStatus = handleStatusLine(line.trim());
                    } catch (NumberFormatException e) {
                        isStatus = false; // "total" or "current" without a number is plain output
                    }
                    if (!isStatus) {
                        appendToConsole(line);
                    }
                }
            }

            // Turns a cancel seen during reading into the InterruptedException path, which
            // destroys the still-running process.
            if (interrupt) throw new InterruptedException("Thread received interrupt request");

            setProgressMessage(expand("$Info.Flash.End"));
            p.waitFor();
            updateETA(0); // done
            // Forces the bar to 100% regardless of the last current value reported.
            updateProgress(progressBar.getMaximum());
            exitValue = p.exitValue();
            // Cleared so that the cancel path cannot destroy a process that has already exited.
            p = null;
            setProgressMessage(expand("$Info.Flash.Done"));
            // A finished run also stops the updater and the stderr reader.
            launchGroup.interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            setProgressMessage(expand("$Info.Flash.Canceled"));
            if (p != null) {
                // A cancel that reaches here with a live process kills it and records -3.
                p.destroy();
                exitValue = -3;
                p = null;
            }
        }
        // Reached after success, IOException or cancel. The OK label makes the next cancel() call
        // dispose the dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cancelButton.setText(expand("Flash.Button.OK"));
                cancelButton.setEnabled(true);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /**
     * Copies stderr line by line to the console on a daemon thread in launchGroup, decoding with
     * the platform default charset. It ends at end of stream, on IOException, or when an interrupt
     * is noticed after a line.
     */
    protected void createOutputReader(final InputStream stream) {
        Thread t = new Thread(launchGroup, "stream reader") {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null && !Thread.interrupted()) {
                        appendToConsole(line);
                    }
                } catch (IOException e) {
                    // nothing to do
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    protected void appendToConsole(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Each call adds one line terminated by a newline; invokeLater preserves the order
                // of calls coming from the same thread.
                consoleTextArea.append(message + "\n");
            }
        });
    }

    /**
     * Posted to the event thread because callers run on the launch thread.
     */
    protected void setProgressBarMax(final int max) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setMaximum(max);
            }
        });
    }

    protected void setProgressMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Makes the initially hidden label visible the first time any message is set.
                progressLabel.setVisible(true);
                progressLabel.setText(message);
            }
        });
    }

    /**
     * Matches by prefix and parses the text after the first colon. For example, total: 250 sets
     * the bar maximum to 250, resets progress to 0, starts the ETA clock and records maximum 250.
     * For current: 50, the bar moves to 50 and the ETA is recomputed. Returns false for any other
     * line so the caller echoes it.
     */
    protected boolean handleStatusLine(String line) {
        if (line.startsWith("total")) {
            // Without a colon, indexOf gives -1 and substring(0) keeps the whole line, so total
            // 250 reaches parseInt as text and throws NumberFormatException, which the caller
            // treats as plain output.
            int num = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            setProgressBarMax(num);
            updateProgress(0);

            etaStart = System.currentTimeMillis(); // grab a timstamp
            maximum = num;
        } else if (line.startsWith("current")) {
            int num = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            updateProgress(num);
            try {
                // A runtime failure in the estimate is printed but does not stop the line from
                // counting as a status report.
                updateETAFromProgress(num);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            // if we got at least one progress report, start the timer
        } else {
            return false; // didn't match -> need to echo as output
        }
        // The first status line of either kind starts the once-a-second updater; later lines leave
        // it running.
        if (!updateThreadStarted) {
            updateThreadStarted = true;
            updateThread.start();
        }
        return true;
    }

    /**
     * Extrapolates linearly from the average rate since the total line. For example, with maximum
     * 250, num 50 and 10000 ms elapsed, the rate is 0.005 units per ms and the 200 remaining units
     * give 40000 ms. With num 0 the rate is 0, the float division yields Infinity, and the cast
     * gives Long.MAX_VALUE, which computeEtaLabel shows as (calculating).
     */
    private void updateETAFromProgress(int num) {
        final long now = System.currentTimeMillis();
        long d;
        float unitsPerMs;
        long etaMillis;
        d = maximum - num;
        unitsPerMs = num / (float)(now - etaStart);
        etaMillis = (long)(d / unitsPerMs);
        if (estimateOutput != null) {
            // The columns are the timestamp, total, remaining units, current value, rate per ms
            // and estimated milliseconds.
            estimateOutput.println(String.format("%d\t%d\t%d\t%d\t%f\t%d", now, maximum, d, num, unitsPerMs, etaMillis));
        }
        updateETA(etaMillis);
    }

    /**
     * Also reveals the ETA panel and lets the dialog grow if the new text is wider.
     */
    protected void updateETA(final long milliseconds) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                etaText.setText(computeEtaLabel(milliseconds));
                etaPanel.setVisible(true);
                maybeResize();
            }
        });
    }

    private String computeEtaLabel(long milliseconds) {
        // This is long division before the float conversion, so fractions of a second are dropped:
        // 59999 ms becomes 59 seconds.
        float seconds = milliseconds / 1000;
        if (seconds < 60) { return String.format("%.0f seconds", seconds); }
        float minutes = (float)Math.floor(seconds / 60);
        // For example, 125000 ms gives 125 s, hence 2 minutes and 125 % 60 = 5, which is 2
        // minutes, 5 seconds. 60000 ms takes the singular branch: 1 minute, 0 seconds.
        if (minutes < 60) {
            if (minutes == 1) { return String.format("%.0f minute, %.0f seconds", minutes, seconds % 60); }
            return String.format("%.0f minutes, %.0f seconds", minutes, seconds % 60);
        }
        float hours = (float)Math.floor(seconds / 3600);
        // For example, 3725000 ms is 3725 s, giving 1 hour and 62 % 60 = 2 minutes, shown as 1
        // hours, 2 minutes.
        if (hours < 1000) { return String.format("%.0f hours, %.0f minutes", hours, minutes % 60); }
        return "(calculating)"; // >41 days?
    }

    /**
     * Called by the updater each second. On the event thread it re-applies the bar's current value
     * and recomputes the ETA against the time elapsed so far.
     */
    protected void updateProgress() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int num = progressBar.getValue();
                updateProgress(num);
                updateETAFromProgress(num);
            }
        });
    }

    protected void updateProgress(int value) {
        // A null label makes the bar show a percentage.
        updateProgress(value, null);
    }

    /**
     * A value of 0 keeps the bar spinning. With maximum 250 and value 50, current is 20.0 and the
     * bar reads 20%. Before any total line the maximum is 0, and 0 * 100d / 0 is NaN, which casts
     * to 0, so the bar reads 0%. Every call enables the cancel button.
     */
    protected void updateProgress(final int value, final String currentValueString) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (value > 0) {
                    progressBar.setIndeterminate(false);
                    progressBar.setVisible(true);
                }
                progressBar.setValue(value);
                final double current;
                String label = currentValueString;
                current = value * 100d
                          / progressBar.getMaximum();
                if (label == null) {
                    label = ((int)current) + "%";
                }
                progressBar.setString(label);
                cancelButton.setEnabled(true);
            }
        });
    }

    /**
     * Builds a dialog for the command and blocks until the user closes it.
     */
    public static int run(String cmd, String args) {
        FlashInitDialog dlg = new FlashInitDialog(cmd, args);
        return dlg.run();
    }

    /**
     * Shows the wait cursor, starts the launch thread, then blocks in the modal setVisible until
     * dispose. Callable once per dialog, since the launch thread cannot be started twice.
     */
    public int run() {

        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            launchThread.start();
            setVisible(true);
            return exitValue;
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Reads the process stream without buffering, one byte per read. Each byte becomes the char
     * with the same code 0 to 255, so multi-byte encodings are not decoded.
     */
    class FlashStreamReader {
        private InputStream is;

        public FlashStreamReader(InputStream is) {
            this.is = is;
        }

        // Reads bytes one at a time as chars, splitting on CR or LF
        public String readLine() throws IOException {
            StringBuffer sb = new StringBuffer();
            int c;
            while ((c = is.read()) > -1) {
                char ch = (char)c;
                // A CR or LF ends a non-empty line and is consumed. At the start of a line it is
                // appended instead, so a\r\nb yields a and then \nb.
                if (ch == '\n' || ch == '\r') {
                    if (sb.length() > 0) {
                        break;
                    }
                }
                sb.append(ch);
            }
            // Null comes back only when the stream ends with nothing collected; a last line
            // without a terminator is still returned.
            if (sb.length() > 0) return sb.toString();
            return null;
        }
    }

    public static void main(String[] args) {
        // Runs a fixed path with no arguments and ignores the exit code.
        run("c:/temp/testrun.exe", "");

    }

    /**
     * Shows or hides the command field and the console together. setPreferredSize(null) returns to
     * the layout's computed size; maybeResize only grows, so hiding does not shrink the dialog.
     */
    public void setConsoleVisible(boolean visible) {
        cmdTextField.setVisible(visible);
        consolePane.setVisible(visible);
        setPreferredSize(null);
        cmdTextField.invalidate();
        consoleTextArea.invalidate();
        maybeResize();
    }

    /**
     * One leading $ is stripped before lookup. A NullPointerException from the catalog counts as a
     * missing key: with MISSING_CATALOG_FATAL false, a missing key Foo comes back as $expand(Foo).
     */
    public String expand(String s) {
        if (s.startsWith("$")) s = s.substring(1);
        try {
            return Symbol.ensureSymbol(s).getText();
        } catch (NullPointerException e) {
            if (MISSING_CATALOG_FATAL) {
                S.fatal("Cannot expand text key '" + s + "'");
                return null;
            } else {
                return "$expand(" + s + ")";
            }
        }
    }

    /**
     * Packs only when the preferred width or height exceeds the stored size. lastSize starts at
     * 0x0, so the first call with a non-empty preferred size always packs. The whole size is
     * stored, so with lastSize 400x300 a preferred 420x280 packs and leaves 420x280.
     */
    public void maybeResize() {
        Dimension d = getPreferredSize();
        if (d.width > lastSize.width || d.height > lastSize.height) {
            lastSize = d;
            progressLabel.invalidate();
            pack();
        }
    }
}
