/*
 * Runs two small programs and checks what they produce. OutputWindow's main is started, and its
 * text area is found by what it contains. Rating-equation files are written into a temporary
 * station folder and read back with RatingCurves.get. The error helper catches the IOException
 * that reading a bad file must raise and returns its message. Every window is closed after each
 * test.
 */
package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The small programs: OutputWindow's main and the rating equations that RatingCurves reads. */
class ProgramsTest {

    /**
     * Closing every window keeps a later test's Gui.find from matching a window left open here.
     */
    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void theOutputWindowShowsTheLastLinesOfTheTwentyItIsGiven() {
        OutputWindow.main(new String[0]);
        JTextArea text = Gui.find(JTextArea.class, t -> t.getText().contains("Line 19"));
        assertEquals("Line 15\nLine 16\nLine 17\nLine 18\nLine 19\n", Gui.call(text::getText));
        assertEquals("Output Window", ((OutputWindow) SwingUtilities.getWindowAncestor(text)).getTitle());
    }

    @Test
    void ratingCurvesReadEachEquationInStageWithItsDate() throws Exception {
        // Disabled before any date is read, so the dates below count whole hours from
        // PlotTest.hours(0).
        PlotFlo._disableDaylightSavings();
        File station = new File(Files.createTempDirectory("rc").toFile(), "abc");
        assertTrue(station.mkdir());
        // Before abc.sdr exists, get returns null rather than throwing.
        assertNull(RatingCurves.get(station)); // no abc.sdr
        RatingCurves ratings = read(station, "2005,10,01,0000,2*s^1.5\n2006,01,15,1200,DO NOT CALCULATE\n");
        assertEquals(2, ratings.numEquations);
        assertEquals(PlotTest.hours(0), ratings.date[0].getTime() / 3.6e6, 1e-9);
        // From 01 Oct 2005 00:00 to 15 Jan 2006 12:00 is 31 + 30 + 31 + 14 = 106 days and 12
        // hours.
        assertEquals(PlotTest.hours(0) + (106 * 24 + 12), ratings.date[1].getTime() / 3.6e6, 1e-9);
        // The stage variable s is kept in the definition as x.
        assertEquals("2*x^1.5", ratings.sdr[0].getDefinition());
        assertEquals(2 * Math.pow(3, 1.5), ratings.sdr[0].value(3), 1e-9);
        // A DO NOT CALCULATE equation gives -1 at any stage.
        assertEquals(-1, ratings.sdr[1].value(3), 0);

        // assertAll runs every case even when an earlier one fails; sqrt(4) + abs(-4) = 6.
        assertAll(
            () -> assertTrue(error(station, "2005,10,01,0000,2*y\n").contains("the only permitted variable is stage")),
            () -> assertTrue(error(station, "2005/10/01,0000,1,2,s\n").startsWith("Invalid date format")),
            () -> assertTrue(error(station, "2005,10,01,0000\n").startsWith("Need 5 fields")),
            () -> assertTrue(error(station, "2005,10,01,0000,2*s^\n").startsWith("Invalid rating equation")),
            // up to ten equations are permitted
            () -> assertEquals(10, read(station, "2005,10,01,0000,s\n".repeat(10)).numEquations),
            // functions keep their names: only s itself is stage
            () -> assertEquals(6, read(station, "2005,10,01,0000,sqrt(s)+abs(-s)\n").sdr[0].value(4), 1e-9),
            () -> assertTrue(error(station, "2005,10,01,0000,s\n".repeat(11)).startsWith("No more than 10")));
    }

    private static RatingCurves read(File station, String sdr) throws IOException {
        TestData.write(new File(station, "abc.sdr"), sdr);
        return RatingCurves.get(station);
    }

    /**
     * The read must fail with an IOException; its message is returned.
     */
    private static String error(File station, String sdr) {
        return assertThrows(IOException.class, () -> read(station, sdr)).getMessage();
    }
}
