/*
 * Starts the editor on station ric in a fresh data folder and checks what it shows once the period
 * is read.
 */
package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EditorStartTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void theEditorOpensWithItsWindowsOnceAPeriodIsRead() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "ric");
        Gui.startEditor(home, "ric");
        // startEditor waits up to twenty seconds for PlotFlo.main to end, so every record is
        // loaded before the count is checked.
        assertEquals(TestData.RECORDS, PlotFlo.flodata.size());
        assertTrue(Gui.call(() -> PlotFlo.bw.isVisible() && PlotFlo.plot.xymon.isVisible() && PlotFlo.ow.isVisible()));
    }
}
