package ptolemy.plot;

import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.KeyEvent.VK_U;
import static java.awt.event.KeyEvent.VK_V;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static ptolemy.plot.Editor.*;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Zoom by dragging a box with the left button, undo and redo zoom, reset axes. */
class ZoomTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void zoomBoxesUndoRedoAndResetSetTheRangesShown() throws Exception {
        start();
        double[][] full = ranges();
        double[][] box1 = drag(300, 200, 700, 500);
        assertRanges(box1);
        drag(400, 300, 405, 400);
        assertRanges(box1);
        double[][] box2 = drag(600, 600, 500, 250);
        assertRanges(box2);
        button("Undo Zoom");
        assertRanges(box1);
        key(VK_U);
        assertRanges(full);
        key(VK_U);
        assertRanges(full);
        key(VK_V);
        assertRanges(box1);
        button("Redo Zoom");
        assertRanges(box2);
        button("Reset Axes");
        assertRanges(full);
        key(VK_U);
        assertRanges(box2);
        key(VK_U);
        double[][] box3 = drag(200, 100, 900, 700);
        key(VK_V);
        assertRanges(box3);
    }

    /** Drags a box from x0, y0 to x1, y1 with the left button over the editor's plot and returns
     *  the x and y ranges that it spans; also used by PlotTest. */
    static double[][] drag(int x0, int y0, int x1, int y1) {
        EditablePlot plot = PlotFlo.plot;
        double[][] box = Gui.call(() -> new double[][] {
            {plot.pix2x(Math.min(x0, x1)), plot.pix2x(Math.max(x0, x1))},
            {plot.pix2y(Math.max(y0, y1)), plot.pix2y(Math.min(y0, y1))}});
        Gui.mouse(plot, MouseEvent.MOUSE_PRESSED, x0, y0, BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        Gui.mouse(plot, MouseEvent.MOUSE_DRAGGED, x1, y1, BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        Gui.mouse(plot, MouseEvent.MOUSE_RELEASED, x1, y1, 0, MouseEvent.BUTTON1);
        Gui.idle();
        return box;
    }

    private static double[][] ranges() {
        return Gui.call(() -> new double[][] {plot.getXRange(), plot.getYRange()});
    }

    private static void assertRanges(double[][] expected) {
        double[][] shown = ranges();
        assertArrayEquals(expected[0], shown[0], 1e-9);
        assertArrayEquals(expected[1], shown[1], 1e-9);
    }
}
