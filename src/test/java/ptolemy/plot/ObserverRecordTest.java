/*
 * Tests build a station folder with TestData, then read the .or file's lines and the output
 * window's text after each start. To make dump 3's field form arrive later, the test renames it
 * aside before the first start and renames it back before the third. Starts that show a message
 * use launchEditor and answer each message in order, then join PlotFlo.main. The last test drives
 * ORFileDialog alone and passes its chosen station and raw folder to FieldForm.appendORFile.
 */
package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The observer (.or) file made at the first start and extended by new field forms, its
 * manual stages drawn as stationinfo.txt lists them, its faults reported; and the dialog of the
 * program FieldForm, whose choices go to FieldForm.appendORFile as its main does.
 */
class ObserverRecordTest {

    /**
     * Fields are date, time, dump, then the inside, right, left and average readings, as the
     * manual-stage datasets below are checked.
     */
    static final String DUMP1 = "2005,10,02,0000,1,0.53,0.54,0.52,0.53";
    static final String DUMP2 = "2005,10,04,0000,2,0.53,0.54,0.52,0.53";
    static final String DUMP2_CLEANED = "2005,10,04,0015,2,0.50,0.51,0.50,0.505";
    static final String DUMP3 = "2005,10,06,0000,3,0.53,0.54,0.52,0.53";

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void theOrFileIsMadeAtFirstStartExtendedByNewFieldFormsAndNothingIsAppendedTwice() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "ric");
        File or = new File(home, "ric/ric06.or");
        File form3 = new File(home, "ric/raw06/ric051005.03f"), aside = new File(home, "form3");
        assertTrue(form3.renameTo(aside)); // dump 3's field form comes later
        Gui.startEditor(home, "ric");
        // the post-clean readings of dump 2 (stilling well cleared) one interval after the others
        assertEquals(List.of(DUMP1, DUMP2, DUMP2_CLEANED), Files.readAllLines(or.toPath()));
        // The output window logs the new file and then each appended field form in dump order.
        assertTrue(output().contains("Created new OR file\nAppending ric051001.01f\nAppending ric051003.02f\n"), output());
        Gui.closeAll();

        Thread main = Gui.launchEditor(home, "ric");
        // With no new form, this modal message blocks PlotFlo.main until it is answered, hence
        // launchEditor here.
        assertEquals("OR file is up-to-date.  No dumps appended.", Gui.answer());
        main.join(20000);
        assertEquals(List.of(DUMP1, DUMP2, DUMP2_CLEANED), Files.readAllLines(or.toPath()));
        Gui.closeAll();

        assertTrue(aside.renameTo(form3));
        // Only dump 3's restored form is new, so one line is appended.
        Gui.startEditor(home, "ric");
        assertEquals(List.of(DUMP1, DUMP2, DUMP2_CLEANED, DUMP3), Files.readAllLines(or.toPath()));
        // Records 96, 288 and 480 fall at 00:00 on 02, 04 and 06Oct2005. Record 289 is dump 2's
        // cleaned reading, fifteen minutes later.
        double[] x = {PlotTest.hours(96), PlotTest.hours(288), PlotTest.hours(289), PlotTest.hours(480)};
        double[][] stages = {{0.53, 0.53, 0.50, 0.53}, {0.54, 0.54, 0.51, 0.54}, {0.52, 0.52, 0.50, 0.52}, {0.53, 0.53, 0.505, 0.53}};
        for (int type = 0; type < 4; type++) {
            // Each of the four manual-stage datasets holds one point per .or line.
            assertArrayEquals(x, PlotFlo.plot.getData(PlotFlo.NBASEVARS + type)[0], 1e-9);
            assertArrayEquals(stages[type], PlotFlo.plot.getData(PlotFlo.NBASEVARS + type)[1], 1e-9);
        }
        assertEquals("inside,right,left,average", String.join(",", Arrays.copyOfRange(PlotFlo.label, 5, 9)));
    }

    @Test
    void faultsOfTheOrFileAreReportedAndTheReadingsBeforeThemDrawn() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "ric");
        TestData.write(new File(home, "ric/ric06.or"), DUMP2 + "\n" + DUMP1 + "\n2005,10,06,0000,3,0.53,0.54\n" + DUMP3 + "\n");
        Thread main = Gui.launchEditor(home, "ric");
        // The messages come in file order, and each is answered before the next shows.
        assertEquals("Sequence error in OR file at lines 1-2.\nA date may have been entered incorrectly", Gui.answer());
        assertEquals("Error encountered reading OR file at line 3\nOR record format conflicts with stationinfo.txt", Gui.answer());
        main.join(20000);
        assertArrayEquals(new double[] {PlotTest.hours(288), PlotTest.hours(96)}, PlotFlo.plot.getData(8)[0], 1e-9);
    }

    @Test
    void theFieldFormDialogOffersTheStationsAndTheirNewestRawFolderForTheOrFile() throws Exception {
        File home = TestData.folder();
        // car gets raw05 beside its raw06, so the dialog must choose the newer one.
        assertTrue(new File(home, "car/raw05").mkdir());
        assertTrue(new File(home, "abc").mkdir()); // a station without raw folder
        ORFileDialog dialog = choose("car");
        assertEquals(new File(home, "car"), dialog.getStation());
        assertEquals(new File(home, "car/raw06"), dialog.getRawDir());
        assertNull(choose("abc").getRawDir());

        // FieldForm.main then appends the field forms of the chosen raw folder
        PlotFlo.ow = new OutputWindow(25, 15);
        PlotFlo.interval = 0.25;
        TestData.write(new File(home, "car/raw06/ab"), ""); // a name shorter than a field form's
        FieldForm.appendORFile(dialog.getStation(), dialog.getRawDir());
        // car's new .or file starts with the same dump 1 record that ric gives.
        assertEquals(DUMP1, Files.readAllLines(new File(home, "car/car06.or").toPath()).get(0));
    }

    /** Shows the dialog of FieldForm.main, chooses the station and presses OK. */
    private static ORFileDialog choose(String station) {
        ORFileDialog[] dialog = new ORFileDialog[1];
        // later, because setVisible on a modal dialog does not return until the dialog closes.
        Gui.later(() -> {
            dialog[0] = new ORFileDialog(new JFrame(), true);
            dialog[0].setVisible(true);
        });
        // The station box is found by abc, which heads the list before car and ric.
        JComboBox<?> stations = Gui.find(JComboBox.class, b -> "abc".equals(b.getItemAt(0)));
        assertEquals("car,ric", stations.getItemAt(1) + "," + stations.getItemAt(2));
        Gui.edt(() -> stations.setSelectedItem(station));
        if (station.equals("car")) {
            JComboBox<?> raw = Gui.find(JComboBox.class, b -> "raw05".equals(b.getItemAt(0)));
            // The newest raw folder is preselected.
            assertEquals("raw06", Gui.call(raw::getSelectedItem));
        }
        Gui.press("OK");
        // Waits up to five seconds for the dialog to close, so its choices are final.
        for (int n = 0; n < 100 && Gui.call(stations::isShowing); n++) Gui.sleep(50);
        return dialog[0];
    }

    private static String output() {
        // The text area is found inside the output window.
        return Gui.call(Gui.find(JTextArea.class, t -> SwingUtilities.getWindowAncestor(t) == PlotFlo.ow)::getText);
    }
}
