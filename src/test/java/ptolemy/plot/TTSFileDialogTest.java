/*
 * Tests that drive the station file dialog through Swing much as a user would. The dialog is
 * modal, so it is shown on its own thread while the test thread finds its components, types into
 * fields, presses buttons and reads the replies. Text fields are picked by their position in a
 * depth-first walk of the dialog's components. Each test first builds a data folder with TestData,
 * and all windows are closed afterwards so that later lookups cannot find an old dialog.
 */
package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The file dialog (data folder, station and file, reading by dates or dumps, bad text refused)
 * and the program ptolemy.plot.TTSFileDialog (append and read through it).
 * Its static helpers drive the dialog for the other tests.
 */
class TTSFileDialogTest {

    /**
     * Positions of the text fields in the order that collect() finds them, as passed to field(),
     * text() and set().
     */
    static final int HOME = 0, SDATE = 1, EDATE = 2, SDUMP = 3, EDUMP = 4;

    @AfterEach
    void close() {
        // Closes every window after each test; otherwise find() could return the dialog or combo
        // box of an earlier test.
        Gui.closeAll();
    }

    /** Starts the dialog as PlotFlo.main makes it (modal, on a thread of its own) and chooses the station. */
    static void open(String stn) {
        open();
        choose(stn);
    }

    static void open() {
        // Daylight saving is turned off before the dialog reads any dates, so times stay in the
        // fixed zone that TestData writes.
        PlotFlo._disableDaylightSavings();
        PlotFlo.ow = new OutputWindow(25, 15);
        // The dialog is modal, so setVisible(true) blocks until it closes; running it on a
        // separate thread leaves the test thread free to drive it.
        new Thread(() -> new TTSFileDialog(new JFrame(), true).setVisible(true)).start();
    }

    static TTSFileDialog dialog() {
        return Gui.find(TTSFileDialog.class, d -> true);
    }

    /** Chooses the station; its newest .flo file is then selected. */
    static void choose(String stn) {
        // Picks the station combo box by its first item, "Select one:", so that other combo boxes
        // are not chosen.
        JComboBox<?> box = Gui.find(JComboBox.class, b -> b.getItemCount() > 0 && "Select one:".equals(b.getItemAt(0)));
        Gui.edt(() -> box.setSelectedItem(stn));
    }

    /** Presses Read Dates or Read Dumps and waits for the dialog to close. */
    static TTSFileDialog read(String button) throws Exception {
        TTSFileDialog d = dialog();
        Gui.press(button);
        // A successful read closes the dialog, so this waits until the dialog is no longer
        // showing.
        AppendTest.until(() -> !Gui.call(d::isShowing));
        return d;
    }

    /** The text fields of the dialog: home, start and end date, start and end dump. */
    static JTextField field(int i) {
        TTSFileDialog d = dialog();
        // The fields are gathered on the event thread, and a fresh search is made on each call.
        return Gui.call(() -> {
            List<JTextField> all = new ArrayList<>();
            collect(d, all);
            return all.get(i);
        });
    }

    static String text(int i) {
        JTextField f = field(i);
        return Gui.call(f::getText);
    }

    static void set(int i, String text) {
        JTextField f = field(i);
        Gui.edt(() -> f.setText(text));
    }

    /** The text of the output window. */
    static String output() {
        // The first component of the output window's content pane is a scroll pane, and its view
        // is the text area that holds the log.
        return Gui.call(() -> ((JTextArea) ((JScrollPane) PlotFlo.ow.getContentPane().getComponent(0))
            .getViewport().getView()).getText());
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    private static void collect(Component c, List<JTextField> all) {
        // The walk is depth-first, so a field's index follows its place in the component tree.
        if (c instanceof JTextField) all.add((JTextField) c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) collect(child, all);
    }

    @Test
    void aPeriodIsReadByDumpsOrDatesAndBadTextIsRefused() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "ric");
        open("ric");
        // ric06.flo holds 576 records at 15-minute steps from 01Oct2005 00:00, so the last one is
        // at 575 × 15 minutes = 5 days 23:45, which is 06Oct2005 23:45. The dumps run from 1 to 3.
        assertEquals("01Oct2005 00:00", text(SDATE));
        assertEquals("06Oct2005 23:45", text(EDATE));
        assertEquals("1", text(SDUMP));
        assertEquals("3", text(EDUMP));

        set(SDATE, "1st October");
        Gui.press("Read Dates");
        assertEquals("Invalid date: must be formatted as ddMMMyyyy hh:mm", Gui.answer());
        set(SDUMP, "two");
        Gui.press("Read Dumps");
        assertEquals("Invalid dump number format", Gui.answer());
        set(SDUMP, "7");
        set(EDUMP, "9");
        Gui.press("Read Dumps");
        // Only dumps 1 to 3 exist, so the dialog stays open and completed() stays false.
        assertEquals("No records found in dumps 7 to 9", Gui.answer());
        TTSFileDialog d = dialog();
        assertFalse(d.completed());

        set(SDUMP, "2");
        set(EDUMP, "2");
        read("Read Dumps");
        assertTrue(d.completed());
        // Each dump holds 192 records.
        assertEquals(192, d.getFloData().size());
        assertEquals(2, ((Flo) d.getFloData().get(0)).dump);
        assertEquals(2, d.getFloData().endDump);

        // Shown again, as File > Open does, and read by dates.
        Gui.later(() -> {
            d.reset();
            d.setVisible(true);
        });
        set(SDATE, "02Oct2005 06:00");
        set(EDATE, "02Oct2005 12:00");
        read("Read Dates");
        // 06:00 to 12:00 inclusive at 15-minute steps gives 6 × 4 + 1 = 25 records.
        assertEquals(25, d.getFloData().size());
        assertEquals("2005,10,02,0600", Flo.floDateForm.format(((Flo) d.getFloData().get(0)).date));
    }

    @Test
    void browseSetsTheDataFolderAndAsksTheStartOfTheWaterYear() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "car");
        File ttsHome = new File(System.getProperty("user.home"), "ttsHome.txt");
        // With no ttsHome.txt, the dialog asks for the data folder.
        ttsHome.delete();
        open();
        assertEquals("Please click on the Browse button to set the TTS home directory", Gui.answer());
        Gui.press("Browse");
        JFileChooser chooser = Gui.find(JFileChooser.class, c -> true);
        Gui.edt(() -> {
            chooser.setSelectedFile(home);
            chooser.approveSelection();
        });
        JComboBox<?> months = Gui.find(JComboBox.class, b -> b.getItemCount() == 12);
        Gui.edt(() -> months.setSelectedItem("Oct"));
        assertEquals("Please choose starting month of water year", Gui.answer("OK", null));

        // The file stores the folder path, then the number of the starting month.
        assertEquals(List.of(home.getAbsolutePath(), "10"), lines(ttsHome));
        assertEquals(home.getAbsolutePath(), text(HOME));
        choose("car");
        assertEquals("06Oct2005 23:45", text(EDATE));
        TTSFileDialog d = read("Read Dumps");
        // The car station uses scale 2.0, and its first record is k = 0.
        assertEquals(TestData.stage(2.0, 0), ((Flo) d.getFloData().get(0)).stgCorr, 1e-9);
    }

    @Test
    void theFileDialogProgramAppendsNewRawDataAndReadsIt() throws Exception {
        PlotFlo._disableDaylightSavings();
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        AppendTest.fresh();
        AppendTest.raw(home, "ric051007.dat", 4, AppendTest.every(0, 96));
        TTSFileDialog.main(new String[0]);
        choose("ric");
        Gui.press("Append Raw Data");
        Gui.idle();
        assertTrue(output().contains("Appending ric051007.dat"));
        // Appending adds 96 records to the 576 already there.
        assertEquals(TestData.RECORDS + 96, lines(flo).size());
        // The 96 new records extend the end by one day, from 06Oct2005 23:45 to 07Oct2005 23:45.
        assertEquals("07Oct2005 23:45", text(EDATE));
        assertEquals("4", text(EDUMP));

        set(SDUMP, "4");
        TTSFileDialog d = read("Read Dumps");
        assertEquals(96, d.getFloData().size());
        assertEquals("2005,10,07,0000", Flo.floDateForm.format(((Flo) d.getFloData().get(0)).date));
        assertTrue(Gui.call(PlotFlo.ow::isShowing));
    }
}
