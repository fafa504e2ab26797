package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFileChooser;

//// FloData
/**
 * The records of a flo file for one period, as a list of Flo in file order. The lines before and
 * after the period are kept as text, so that writeAll can write the whole file back.
 * @see Flo
 */
public class FloData extends ArrayList {

    /** Hours of the first and of the last record of the period. */
    public double startHr, endHr;
    /** Hours between the first two records, or 0 when there is only one. */
    public double interval;
    /** Dump number of the last record of the period. */
    public int endDump;
    /** Extremes of corrected stage and turbidity over the period. */
    public double minStg, maxStg, minTurb, maxTurb;

    /** Reads the records dated from start to end, both included.
     *  @param reader The flo file, left open.
     *  @param start Date of the first record wanted.
     *  @param end Date of the last record wanted.
     *  @throws IOException if a line does not parse or the period holds no records.
     */
    public FloData(TextReader reader, Date start, Date end) throws IOException {
        _read(reader, start, end, 0, 0);
        if (size() == 0)
            throw new IOException("No records found between " +
                Flo.floDateForm.format(start) + " and " + Flo.floDateForm.format(end));
    }

    /** Reads the records whose dump lies from firstDump to lastDump, both included.
     *  @param reader The flo file, left open.
     *  @param firstDump The first dump wanted.
     *  @param lastDump The last dump wanted.
     *  @throws IOException if a line does not parse or the period holds no records.
     */
    public FloData(TextReader reader, int firstDump, int lastDump) throws IOException {
        _read(reader, null, null, firstDump, lastDump);
        if (size() == 0)
            throw new IOException("No records found in dumps " + firstDump + " to " + lastDump);
    }

    /** Gives each record the rating equation in effect at its date: the one with the latest
     *  date not after the record's date, or null when none has begun. Null ratings change
     *  nothing.
     *  @param ratings The station's rating equations, or null.
     */
    public void setRatings(RatingCurves ratings) {
        if (ratings == null) return;
        for (int i = 0; i < size(); i++) {
            Flo flo = (Flo) get(i);
            Date latest = null;
            flo.sdr = null;
            for (int j = 0; j < ratings.numEquations; j++) {
                Date date = ratings.date[j];
                if (!date.after(flo.date) && (latest == null || date.after(latest))) {
                    latest = date;
                    flo.sdr = ratings.sdr[j];
                }
            }
        }
    }

    /** Writes the whole file: the lines before the period as read, the period's records in the
     *  file's turbidity format, and the lines after the period as read. Closes the writer.
     *  @param out The writer of the flo file.
     */
    public void writeAll(PrintWriter out) {
        for (int i = 0; i < _before.size(); i++) {
            out.println((String) _before.get(i));
        }
        for (int i = 0; i < size(); i++) {
            ((Flo) get(i)).print(out, _turbForm);
        }
        for (int i = 0; i < _after.size(); i++) {
            out.println((String) _after.get(i));
        }
        out.close();
    }

    /** Asks for the file to save to, in a save dialog opened in dir.
     *  @param dir The folder the dialog starts in.
     *  @return The chosen file, or null when the dialog is cancelled.
     */
    public static File chooseOutFile(String dir) {
        JFileChooser fileDialog = new JFileChooser(dir);
        if (fileDialog.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null;
        return fileDialog.getSelectedFile();
    }

    ///////////////////////////////////////////////////////////////////
    ////                      private methods                      ////

    /* Reads every line. With a start date, lines are placed by date, otherwise by dump. Lines
     * before the period go to _before, the period's lines become Flo records, and the first line
     * beyond the period and all later lines go to _after unread.
     */
    private void _read(TextReader reader, Date start, Date end, int firstDump, int lastDump)
            throws IOException {
        Flo.resetMinMax();
        int line = 0;
        boolean after = false;
        while (reader.peek() != '\0') {
            String rec = reader.getln();
            line++;
            if (after) {
                _after.add(rec);
                continue;
            }
            try {
                boolean before;
                if (start != null) {
                    Date date = Flo.floDateForm.parse(rec);
                    before = date.before(start);
                    after = date.after(end);
                } else {
                    String[] vars = Util.split(rec, ',', 6);
                    if (vars.length < 5)
                        throw new IOException("Record contains less than 5 fields");
                    int dump = Integer.parseInt(vars[4].trim());
                    before = dump < firstDump;
                    after = dump > lastDump;
                }
                if (before) _before.add(rec);
                else if (after) _after.add(rec);
                else add(new Flo(rec));
            } catch (Exception e) {
                throw new IOException("Error reading flo file at line " + line + ": " +
                    e.getMessage());
            }
        }
        if (size() == 0) return;
        Flo first = (Flo) get(0);
        Flo last = (Flo) get(size() - 1);
        startHr = first.hours();
        endHr = last.hours();
        if (size() > 1) interval = ((Flo) get(1)).hours() - startHr;
        endDump = last.dump;
        if (first.turbRaw$.indexOf('.') == -1) _turbForm = Flo.turbForm1;
        else _turbForm = Flo.turbForm2;
        minStg = Flo.minStg;
        maxStg = Flo.maxStg;
        minTurb = Flo.minTurb;
        maxTurb = Flo.maxTurb;
    }

    ///////////////////////////////////////////////////////////////////
    ////                      private variables                    ////

    private ArrayList _before = new ArrayList();  // lines before the period
    private ArrayList _after = new ArrayList();   // lines after the period
    private DecimalFormat _turbForm;  // turbidity format of the period's first record
}
