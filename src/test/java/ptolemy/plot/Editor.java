package ptolemy.plot;

import java.io.File;

import javax.swing.JComboBox;

/**
 * Drives the editor's plot as a user does, for the tests of editing, reconstruction and zoom:
 * starts the editor on station ric, chooses the edited dataset in the button bar, clicks at
 * records, types Ctrl keys, presses buttons and reads what the plot holds.
 */
final class Editor {

    static EditablePlot plot;

    /** Starts the editor on ric's .flo in a fresh data folder, once the plot is drawn. */
    static EditablePlot start() throws Exception {
        return start(TestData.folder());
    }

    static EditablePlot start(File home) throws Exception {
        TestData.flo(home, "ric");
        Gui.startEditor(home, "ric");
        plot = PlotFlo.plot;
        for (int i = 0; i < 200 && Gui.call(() -> plot._lrx <= plot._ulx); i++) Gui.sleep(50);
        return plot;
    }

    /** Chooses "turbidity" or "stage" in the button bar's Choose Dataset box. */
    static void choose(String dataset) {
        JComboBox<?> box = Gui.find(JComboBox.class, b -> b.getItemCount() == 3 && "stage".equals(b.getItemAt(2)));
        Gui.edt(() -> box.setSelectedItem(dataset));
    }

    static double hours(int k) {
        return ((Flo) PlotFlo.flodata.get(k)).hours();
    }

    /** Pixel column of record k. */
    static int px(int k) {
        return Gui.call(() -> (int) Math.round(plot.x2pix(hours(k))));
    }

    /** Pixel row of stage y. */
    static int py(double y) {
        return Gui.call(() -> (int) Math.round(plot.y2pix(y)));
    }

    static double pix2y(int pix) {
        return Gui.call(() -> plot.pix2y(pix));
    }

    /** Turbidity in the stage units that the plot holds. */
    static double ntu(double ntu) {
        return Gui.call(() -> plot.ntu2StageUnits(ntu));
    }

    /** Clicks on the plot with the left button. */
    static void click(int x, int y, int modifiers) {
        Gui.click(plot, x, y, modifiers);
    }

    /** Sets an edit boundary with a plain click at record k, halfway up the plot. */
    static void boundary(int k) {
        click(px(k), Gui.call(() -> (plot._uly + plot._lry) / 2), 0);
    }

    /** Types Ctrl and the key in the plot. */
    static void key(int keyCode) {
        Gui.ctrl(plot, keyCode);
        Gui.idle();
    }

    /** Presses the button bar's button whose label holds the text. */
    static void button(String label) {
        Gui.press(label);
        Gui.idle();
    }

    static double[] y(int dataset) {
        return Gui.call(() -> plot.getYData(dataset));
    }

    static String[] codes(int dataset) {
        return Gui.call(() -> plot.getCodes()[dataset].clone());
    }
}
