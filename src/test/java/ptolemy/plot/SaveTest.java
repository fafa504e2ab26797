/*
 * Drives the editor's File menu (Save, Save As, Open and Close) through its Swing windows, then
 * calls FloData and RatingCurves directly on bad input. The tests share the static PlotFlo fields
 * plot, flodata and fd with the editor. The editor is started first, by startEditor or
 * Gui.startEditor. replaceWithRaw then makes an edit, so the plot is marked edited before any menu
 * item is clicked. Menu clicks are posted for later, which leaves the test thread free to answer
 * the dialogs they raise. The helpers are package-visible so other tests can reuse them.
 */
package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ptolemy.plot.AppendTest.until;
import static ptolemy.plot.TTSFileDialogTest.EDATE;
import static ptolemy.plot.TTSFileDialogTest.EDUMP;
import static ptolemy.plot.TTSFileDialogTest.SDATE;
import static ptolemy.plot.TTSFileDialogTest.SDUMP;
import static ptolemy.plot.TTSFileDialogTest.lines;
import static ptolemy.plot.TTSFileDialogTest.set;

import java.awt.Component;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import RSL.TextReader;

/**
 * File > Save, Save As, Open and Close of the editor, with the error paths of FloData
 * and RatingCurves on which reading and saving rest.
 */
class SaveTest {

    /**
     * Closing every window keeps editor() and Gui.find from matching a window from an earlier
     * test.
     */
    @AfterEach
    void close() {
        Gui.closeAll();
    }

    /** Starts the editor as PlotFlo.main does and reads ric's period between the dates. */
    static void startEditor(File home, String from, String to) throws Exception {
        TestData.ttsHome(home);
        // main runs on its own thread, so this thread can fill in the file dialog it shows.
        Thread main = new Thread(() -> PlotFlo.main(new String[0]));
        main.start();
        TTSFileDialogTest.choose("ric");
        set(SDATE, from);
        set(EDATE, to);
        Gui.press("Read Dates");
        // Waits at most 20 seconds for main to return.
        main.join(20000);
        Gui.idle();
    }

    /** Chooses stage in the button bar, puts the boundaries at records a and b of the period
     *  by clicks and presses Replace with Raw Data. */
    static void replaceWithRaw(int a, int b) throws Exception {
        // The dataset box is the one with three items starting with none; index 2 is stage.
        JComboBox<?> box = Gui.find(JComboBox.class, c -> c.getItemCount() == 3 && "none".equals(c.getItemAt(0)));
        Gui.edt(() -> box.setSelectedIndex(2));
        // The boundary clicks need a non-empty x range, or x2pix would not place records on
        // screen.
        until(() -> Gui.call(() -> PlotFlo.plot._lrx > PlotFlo.plot._ulx));
        for (int i : new int[] {a, b}) {
            // Record i's time in hours is mapped to a pixel column and clicked at mid-height.
            int x = Gui.call(() -> (int) Math.round(PlotFlo.plot.x2pix(((Flo) PlotFlo.flodata.get(i)).hours())));
            Gui.click(PlotFlo.plot, x, Gui.call(() -> PlotFlo.plot.getHeight() / 2), 0);
        }
        Gui.press("Replace with");
        Gui.idle();
    }

    static PlotFlo editor() {
        return Gui.find(PlotFlo.class, f -> true);
    }

    /** Clicks the item of the editor's menu bar later, as a user does. */
    static void menu(String name) {
        PlotFlo editor = editor();
        // The bar is searched inside Gui.call; if no item matches, null comes back and
        // item::doClick throws NullPointerException.
        JMenuItem item = Gui.call(() -> {
            JMenuBar bar = editor.getJMenuBar();
            for (int m = 0; m < bar.getMenuCount(); m++)
                for (Component c : bar.getMenu(m).getMenuComponents())
                    if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
            return null;
        });
        // Posted for later, so the caller can answer the dialog the item opens.
        Gui.later(item::doClick);
    }

    @Test
    void saveWritesTheEditedPeriodBackWithDischargeFromTheRatingInForce() throws Exception {
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        List<String> before = lines(flo);
        // Records 60 and 130 have a discharge with stage code -1; the rating changes at
        // 02Oct 00:00 to one negative below stage 0.7, and at 06:00 to DO NOT CALCULATE.
        for (int k : new int[] {60, 130}) before.set(k, before.get(k).replace("-1,      NA,", "-1,1.000E+0,"));
        Files.write(flo.toPath(), before);
        TestData.write(new File(home, "ric/ric.sdr"),
            "2005,10,01,0000,2*s^1.5\n2005,10,02,0000,s-0.7\n2005,10,02,0600,DO NOT CALCULATE\n");
        startEditor(home, "01Oct2005 12:00", "02Oct2005 12:00");
        // The period starts 01Oct 12:00, which is file record 48 at 15-minute steps. So period
        // records 44 and 52 are file records 92 (01Oct 23:00) and 100 (02Oct 01:00).
        replaceWithRaw(92 - 48, 100 - 48);
        menu("Save");
        // Yes allows the existing file to be overwritten.
        assertEquals("ric06.flo exists. Replace it?", Gui.answer("Yes", null));
        assertEquals("Negative discharge(s) found. See output window.", Gui.answer());
        // Save has finished once edited is cleared.
        until(() -> !PlotFlo.plot.edited);

        List<String> after = lines(flo);
        // Records 92 to 95 come before 02Oct 00:00 and use 2 s^1.5. Record 96 is 02Oct 00:00 and
        // uses s-0.7. Negative results are written as NA, one of them reported at 01:00 as
        // -2.000E-2.
        String[] q = {"1.232E+0", "1.219E+0", "1.204E+0", "1.191E+0", "3.000E-3", "      NA", "      NA", "      NA", "      NA"};
        assertEquals(before.size(), after.size());
        for (int k = 0; k < before.size(); k++) {
            String expected = before.get(k);
            // Field 9 is the code, set to 0 by Replace with Raw Data, and field 10 is the
            // discharge.
            if (k >= 92 && k <= 100) {
                String[] f = expected.split(",");
                f[9] = "0";
                f[10] = q[k - 92];
                expected = String.join(",", f);
            }
            // Record 60's injected discharge is rewritten as NA. Record 130, under DO NOT
            // CALCULATE from 06:00, keeps its 1.000E+0.
            if (k == 60) expected = expected.replace("1.000E+0", "      NA");
            assertEquals(expected, after.get(k), "line " + (k + 1));
        }
        assertTrue(TTSFileDialogTest.output().contains("Discharge -2.000E-2 replaced with NA at 2005,10,02,0100"));
    }

    @Test
    void openAndCloseAskToSaveFirstAndSaveAsWritesTheChosenFile() throws Exception {
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        List<String> original = lines(flo);
        Gui.startEditor(home, "ric");
        replaceWithRaw(10, 12);
        menu("Open");
        assertEquals("Save changes first?", Gui.answer("Cancel", null));
        menu("Close");
        assertEquals("Save changes first?", Gui.answer("Cancel", null));
        Gui.idle();
        PlotFlo editor = editor();
        // Cancel on both questions leaves the editor open and still edited, with the file dialog
        // hidden.
        assertTrue(Gui.call(() -> editor.isShowing() && !PlotFlo.fd.isShowing() && PlotFlo.plot.edited));

        menu("Save As");
        JFileChooser chooser = Gui.find(JFileChooser.class, c -> true);
        File copy = new File(home, "ric/copy.flo");
        Gui.edt(() -> {
            chooser.setSelectedFile(copy);
            chooser.approveSelection();
        });
        until(() -> !PlotFlo.plot.edited);
        List<String> saved = lines(copy);
        assertEquals(original.subList(0, 10), saved.subList(0, 10));
        assertEquals(original.subList(13, original.size()), saved.subList(13, saved.size()));
        String[] edited = saved.get(11).split(",");
        // Replaced with raw data: code 0, with discharge recomputed as 8.857E-1.
        assertEquals("0 8.857E-1", edited[9] + " " + edited[10]);
        // Save As leaves the original file untouched.
        assertEquals(original, lines(flo));

        replaceWithRaw(20, 22);
        menu("Open");
        // No drops the edits without saving and brings up the file dialog.
        assertEquals("Save changes first?", Gui.answer("No", null));
        set(SDUMP, "3");
        set(EDUMP, "3");
        Gui.press("Read Dumps");
        // Reading dump 3 alone gives 192 records and a fresh, unedited plot.
        until(() -> PlotFlo.flodata.size() == 192 && !PlotFlo.plot.edited);
        assertEquals(3, ((Flo) PlotFlo.flodata.get(0)).dump);
        assertEquals(192, (int) Gui.call(() -> PlotFlo.plot.getData(PlotFlo.STG_COR)[1].length));
        assertEquals(original, lines(flo));
        // The rejected edit reached neither file.
        assertEquals(saved, lines(copy));
    }

    @Test
    void badFloRecordsEmptyPeriodsAndBadRatingsAreReported() throws Exception {
        // Must come before any date below is parsed.
        PlotFlo._disableDaylightSavings();
        File home = TestData.folder();
        List<String> flo = lines(TestData.flo(home, "ric"));
        String first = flo.get(0) + "\n", from = "2005,10,01,0000", to = "2005,10,06,2345";
        assertEquals("Error reading flo file at line 2: Record contains less than 14 fields",
            floError(first + flo.get(1).substring(0, 40), from, to));
        // Read by dumps, a four-field record fails the five-field check.
        assertEquals("Error reading flo file at line 2: Record contains less than 5 fields",
            floError(first + "2005,10,01,0015", null, null));
        assertTrue(floError(first + "01Oct2005 00:15," + flo.get(1), from, to).startsWith("Error reading flo file at line 2: "));
        // A period entirely after the data has no records.
        assertEquals("No records found between 2005,10,09,0000 and 2005,10,10,0000",
            floError(String.join("\n", flo), "2005,10,09,0000", "2005,10,10,0000"));

        // The month holds the letter O in place of a zero.
        assertTrue(ratingError(home, "2005,1O,01,0000,2*s\n").startsWith("Invalid date format in rating equation file"));
        assertTrue(ratingError(home, "2005,10,01,0000,2*s^\n").startsWith("Invalid rating equation in"));
        assertTrue(ratingError(home, "2005,10,01,0000,2*y\n").startsWith("In a rating equation, the only permitted variable is stage"));
        assertTrue(ratingError(home, "2005,10,01,2*s\n").startsWith("Need 5 fields per line"));
        TestData.write(new File(home, "ric/ric.sdr"), "2005,10,01,0000,DO NOT CALCULATE\n");
        // DO NOT CALCULATE is kept as the definition -1.
        assertEquals("-1", RatingCurves.get(new File(home, "ric")).sdr[0].getDefinition());
        StringBuilder ten = new StringBuilder();
        // Ten equations, one for each day 10 to 19, each d*s.
        for (int d = 10; d < 20; d++) ten.append("2005,10,").append(d).append(",0000,").append(d).append("*s\n");
        assertTrue(ratingError(home, ten + "2005,10,20,0000,s\n").startsWith("No more than 10 rating equations"));
        // Exactly ten are read without error; only the eleventh, above, is refused.
        assertEquals("read", ratingError(home, ten.toString()), "ten equations are refused");
    }

    /** Reads by dates, or by dumps 1 to 3 when from is null; returns the error. */
    private static String floError(String text, String from, String to) {
        // With from null, dumps 1 to 3 are read; otherwise records between the two parsed dates
        // are read.
        TextReader reader = new TextReader(new StringReader(text));
        try {
            if (from == null) new FloData(reader, 1, 3);
            else new FloData(reader, Flo.floDateForm.parse(from), Flo.floDateForm.parse(to));
            return "read";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Returns read on success, otherwise the exception's message.
     */
    private static String ratingError(File home, String sdr) throws Exception {
        TestData.write(new File(home, "ric/ric.sdr"), sdr);
        try {
            RatingCurves.get(new File(home, "ric"));
            return "read";
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
