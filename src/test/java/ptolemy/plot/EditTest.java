/*
 * Drives an EditablePlot opened by start() through the Editor helpers' keys, buttons and mouse
 * events, and checks the value and edit code of each record of the turbidity or stage dataset.
 * boundary, px, py and hours place boundaries and clicks at record indexes. The codes seen are -1
 * untouched, 2 bad, 0 raw, 1 questionable, 5 interpolated, 3, 4 and 8 for the shifts, and 7 for a
 * drag. Undo with Z between steps restores the dataset, so the next step starts from the same
 * data.
 */
package ptolemy.plot;

import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static ptolemy.plot.Editor.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.IntToDoubleFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Editing in the editor: edit boundaries, the replace commands, interpolation, the three
 * shifts, drag edit, undo and redo, by Ctrl keys and by the button bar; row 0 of the codes is
 * turbidity, row 1 stage.
 */
class EditTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void boundariesSnapToRecordsAlternateAndMoveByNudges() throws Exception {
        EditablePlot plot = start();
        button("Interpolate");
        // Commands need a chosen dataset and then two boundaries; one boundary alone is still
        // refused.
        assertEquals("Please select a dataset and retry.", Gui.answer());
        choose("stage");
        key(VK_I);
        assertEquals("Please specify edit boundaries and retry.", Gui.answer());
        boundary(10);
        button("Interpolate");
        assertEquals("Please specify edit boundaries and retry.", Gui.answer());
        boundary(20);
        boundary(30);
        boundary(40);
        // Boundaries come in pairs: the third and fourth clicks start a new pair, 30 and 40, in
        // place of 10 and 20.
        assertArrayEquals(new double[] {hours(30), hours(40)}, Gui.call(() -> plot._editBoundary.clone()));
        key(VK_F);
        key(VK_F);
        // Each nudge moves the second boundary by one record: two F presses put it at 42, and
        // Backward brings it back to 41.
        button("Backward");
        assertEquals(hours(41), Gui.call(() -> plot._editBoundary[1]), 1e-9);
        button("Forward");
        // Forward and then B leave it at 41 again, so Replace Bad covers records 30 to 41.
        key(VK_B);
        key(VK_M);
        records(1, 28, 29, k -> TestData.stage(1, k), "-1");
        records(1, 30, 41, k -> Double.NaN, "2");
        records(1, 42, 43, k -> TestData.stage(1, k), "-1");
        key(VK_X);
        // X resets both boundaries to -1, after which commands ask for boundaries again.
        assertArrayEquals(new double[] {-1, -1}, Gui.call(() -> plot._editBoundary.clone()));
        key(VK_M);
        assertEquals("Please specify edit boundaries and retry.", Gui.answer());
    }

    @Test
    void replaceCommandsRestoreRawValuesAndCodeOnlyRawDataWhereAsked() throws Exception {
        start();
        choose("stage");
        boundary(10);
        boundary(20);
        both(VK_M, "Replace Bad", 1);
        records(1, 10, 20, k -> Double.NaN, "2");
        button("Clear Segment");
        boundary(5);
        boundary(15);
        // Code Raw Data codes only the records from 5 to 15 that are not bad: 5 to 9 get 0, 10 to
        // 20 keep NaN and code 2, and record 4, outside the boundaries, stays -1.
        both(VK_G, "Code Raw Data", 1);
        records(1, 4, 4, k -> TestData.stage(1, k), "-1");
        records(1, 5, 9, k -> TestData.stage(1, k), "0");
        records(1, 10, 20, k -> Double.NaN, "2");
        both(VK_Q, "Questionable", 1);
        records(1, 5, 9, k -> TestData.stage(1, k), "1");
        records(1, 10, 20, k -> Double.NaN, "2");
        // G after Q sets the code back to 0.
        key(VK_G);
        records(1, 5, 9, k -> TestData.stage(1, k), "0");
        // Replace with restores the raw stage over the boundaries, 5 to 15, coded 0; records 16 to
        // 20 lie outside and stay bad.
        both(VK_R, "Replace with", 1);
        records(1, 5, 15, k -> TestData.stage(1, k), "0");
        records(1, 16, 20, k -> Double.NaN, "2");
        records(1, 21, 21, k -> TestData.stage(1, k), "-1");
    }

    @Test
    void interpolationReplacesTheInsideAndKeepsTheEnds() throws Exception {
        start();
        choose("turbidity");
        // Records 95 to 99 are made questionable first, so the left end of the later interpolation
        // carries code 1.
        boundary(95);
        boundary(99);
        key(VK_Q);
        button("Clear Segment");
        // Boundaries given right to left, 104 and then 99, still span 99 to 104.
        boundary(104);
        boundary(99);
        double t99 = ntu(TestData.turb(99));
        double t104 = ntu(TestData.turb(104));
        button("Interpolate");
        records(0, 99, 99, k -> t99, "1");
        // Inside records follow the straight line between the end values: record 101 gets t99 plus
        // 2/5 of (t104 - t99). The ends keep their values; 99 keeps code 1 and 104 gets 0.
        records(0, 100, 103, k -> t99 + (t104 - t99) * (k - 99) / 5, "5");
        records(0, 104, 104, k -> t104, "0");
        records(0, 105, 105, k -> ntu(TestData.turb(105)), "-1");
        both(VK_T, "Round To", 0);
        // Round To on turbidity rounds each value to a whole NTU by converting through the plot
        // and back, and the interpolated records keep code 5.
        double[] ntus = Gui.call(() -> {
            double[] t = plot.getYData(0);
            for (int k = 0; k < t.length; k++) t[k] = plot.ntu2StageUnits(Math.round(plot.stageUnits2NTU(t[k])));
            return t;
        });
        records(0, 100, 103, k -> ntus[k], "5");
    }

    @Test
    void shiftsMoveTheClickedBoundaryPointToTheClickedHeight() throws Exception {
        start();
        choose("stage");
        // records 55 and 71 hold the same stage, 0.794, so a shift cannot be prorated by value
        boundary(55);
        boundary(71);
        click(px(55), py(0.45), CTRL_DOWN_MASK | SHIFT_DOWN_MASK);
        // The shift is refused and no value or code changes.
        assertEquals("Values at both boundaries are equal. Cannot prorate the shift.", Gui.answer());
        records(1, 55, 71, k -> TestData.stage(1, k), "-1");
        boundary(40);
        boundary(60);
        double[] y0 = y(1);
        int x = px(60);
        int row = py(0.45);
        // The shift is the height of the clicked row minus the value at the clicked boundary,
        // record 60.
        double shift = pix2y(row) - y0[60];
        int[] modifiers = {CTRL_DOWN_MASK, SHIFT_DOWN_MASK, CTRL_DOWN_MASK | SHIFT_DOWN_MASK};
        String[] codes = {"3", "4", "8"};
        // Ctrl moves every record by the full shift, code 3. Shift prorates by time, from 0 at
        // record 40 to 1 at record 60, so record 50 moves half the shift, code 4. Ctrl+Shift
        // prorates by value between the two boundary values, code 8.
        IntToDoubleFunction[] factors = {k -> 1, k -> (40 - k) / -20.0, k -> (y0[40] - y0[k]) / (y0[40] - y0[60])};
        for (int option = 0; option < 3; option++) {
            IntToDoubleFunction factor = factors[option];
            click(x, row, modifiers[option]);
            records(1, 39, 39, k -> y0[k], "-1");
            records(1, 40, 60, k -> y0[k] + shift * factor.applyAsDouble(k), codes[option]);
            records(1, 61, 61, k -> y0[k], "-1");
            // Undo after the first two options, so each shift starts from y0.
            if (option < 2) key(VK_Z);
        }
        // The last shift stays, unrounded, for the round command.
        double[] shifted = y(1);
        both(VK_T, "Round To", 1);
        // Rounds the stage to three decimals; the code stays 8.
        records(1, 40, 60, k -> Math.round(shifted[k] * 1000) / 1000.0, "8");
        click(px(50), row, CTRL_DOWN_MASK);
        // A click at record 50 lies between boundaries 40 and 60, more than 5 pixels from each.
        assertEquals("Please click within 5 pixels of a boundary", Gui.answer());
        button("Clear Segment");
        boundary(50);
        boundary(52);
        // Two B presses move the second boundary from 52 to 50, onto the first, so a click there
        // is near both.
        key(VK_B);
        key(VK_B);
        click(px(50), row, CTRL_DOWN_MASK);
        assertEquals("I can't tell which boundary you want", Gui.answer());
    }

    @Test
    void dragEditReplacesTheTracedRecordsOnlyAndCodesThem7() throws Exception {
        EditablePlot plot = start();
        choose("stage");
        // One pixel right of record 100's column, so the drag starts after that record.
        int x0 = Gui.call(() -> (int) plot.x2pix(hours(100))) + 1;
        int x1 = Gui.call(() -> (int) plot.x2pix(hours(120)));
        int y0 = py(0.3);
        int y1 = py(0.7);
        // as Java 17 delivers a Shift + right drag of a real mouse: no meta flag anywhere
        int held = SHIFT_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
        Gui.mouse(plot, MouseEvent.MOUSE_PRESSED, x0, y0, held, MouseEvent.BUTTON3);
        Gui.mouse(plot, MouseEvent.MOUSE_DRAGGED, x1, y1, held, MouseEvent.NOBUTTON);
        Gui.mouse(plot, MouseEvent.MOUSE_RELEASED, x1, y1, SHIFT_DOWN_MASK, MouseEvent.BUTTON3);
        // The expected value of record k is the height, at record k's pixel column, on the
        // straight line from the press point to the release point, turned back into stage.
        IntToDoubleFunction traced = k -> {
            int column = Gui.call(() -> (int) plot.x2pix(hours(k)));
            return pix2y((int) (y0 + (double) (column - x0) / (x1 - x0) * (y1 - y0)));
        };
        records(1, 101, 120, traced, "7");
        records(1, 121, 122, k -> TestData.stage(1, k), "-1");
        // Record 100 lies one column left of where the drag began, so the drag must leave it.
        records(1, 99, 100, k -> TestData.stage(1, k), "-1");
        // A single undo restores the whole drag.
        key(VK_Z);
        records(1, 99, 122, k -> TestData.stage(1, k), "-1");
    }

    @Test
    void undoAndRedoSwapValuesAndCodesAndANewEditDropsTheRedo() throws Exception {
        start();
        choose("stage");
        boundary(200);
        boundary(210);
        double[] y0 = y(1);
        String[] c0 = codes(1);
        key(VK_I);
        double[] y1 = y(1);
        String[] c1 = codes(1);
        // Record 205, inside 200 to 210, is interpolated.
        assertEquals("5", c1[205]);
        key(VK_Z);
        // Undo and redo each restore values and codes exactly, by key or by button.
        state(y0, c0);
        key(VK_Y);
        state(y1, c1);
        button("Undo Edit");
        state(y0, c0);
        button("Redo Edit");
        state(y1, c1);
        key(VK_Z);
        // A new edit after an undo drops the redo: Y then changes nothing, and one undo returns to
        // y0.
        key(VK_M);
        double[] y2 = y(1);
        String[] c2 = codes(1);
        key(VK_Y);
        state(y2, c2);
        key(VK_Z);
        state(y0, c0);
    }

    /** Applies a command by its key, then undoes it and applies it by its button: both must
     *  write the same values and codes. */
    private static void both(int keyCode, String label, int dataset) {
        // The key's result is kept in y and c; after undoing it, the button must give the same
        // result, which is then left in place.
        key(keyCode);
        double[] y = y(dataset);
        String[] c = codes(dataset);
        key(VK_Z);
        button(label);
        assertArrayEquals(y, y(dataset), label);
        assertArrayEquals(c, codes(dataset), label);
    }

    private static void records(int dataset, int from, int to, IntToDoubleFunction value, String code) {
        // A NaN expected value passes against NaN, since JUnit counts two NaN as equal. Other
        // values must match within 1e-9, and codes must match exactly.
        double[] y = y(dataset);
        String[] c = codes(dataset);
        for (int k = from; k <= to; k++) {
            assertEquals(value.applyAsDouble(k), y[k], 1e-9, "value of record " + k);
            assertEquals(code, c[k], "code of record " + k);
        }
    }

    private static void state(double[] y, String[] c) {
        // Compares the stage dataset exactly, with no tolerance.
        assertArrayEquals(y, y(1));
        assertArrayEquals(c, codes(1));
    }
}
