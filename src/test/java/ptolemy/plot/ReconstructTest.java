package ptolemy.plot;

import static java.awt.event.KeyEvent.VK_K;
import static java.awt.event.KeyEvent.VK_Z;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static ptolemy.plot.Editor.*;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Reconstruction from another station (Ctrl-K or the Reconstruct button): ric's data
 * between the boundaries rebuilt from car's, whose stage is twice ric's, by methods 0-3,
 * with preview, accept and cancel.
 */
class ReconstructTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void stageIsRebuiltFromTheReferenceDischargeByEachMethod() throws Exception {
        File car = start(1);
        boundary(100);
        boundary(130);
        double[] s = y(1);
        double y1 = 2 * Math.pow(s[100], 1.5);
        double y2 = 2 * Math.pow(s[130], 1.5);
        double x1 = carQ(100);
        double x2 = carQ(130);
        // ric's discharge by each method; method 3 per unit area, ric 1.2 and car 2.4
        IntToDoubleFunction[] discharge = {
            k -> y1 + (y2 - y1) * (carQ(k) - x1) / (x2 - x1),
            k -> carQ(k) * (y1 / x1 + (y2 / x2 - y1 / x1) * (carQ(k) - x1) / (x2 - x1)),
            k -> carQ(k) * (y1 / x1 + (y2 / x2 - y1 / x1) * (k - 100) / 30),
            k -> 1.2 * (carQ(k) / 2.4 + y1 / 1.2 - x1 / 2.4
                + (y2 / 1.2 - x2 / 2.4 - (y1 / 1.2 - x1 / 2.4)) * (k - 100) / 30)};
        for (int method = 0; method < 4; method++) {
            open(method == 3);
            if (method == 0) browse(car);
            go("0", method, "OK");
            double[] r = y(1);
            String[] c = codes(1);
            for (int k = 101; k < 130; k++) {
                // ric's rating, 2 s^1.5, solved for the stage
                assertEquals(Math.pow(discharge[method].applyAsDouble(k) / 2, 2 / 3.0), r[k], 1e-4,
                    "method " + method + ", record " + k);
                assertEquals("6", c[k]);
            }
            assertEquals(s[100], r[100]);
            assertEquals(s[130], r[130]);
            assertEquals("0", c[100]);
            assertEquals("0", c[130]);
            key(VK_Z);
        }
    }

    @Test
    void turbidityPreviewCancelRestoresAndPreviewThenOkKeepsTheLastMethod() throws Exception {
        File car = start(0);
        boundary(95);
        boundary(110);
        double[] y0 = y(0);
        String[] c0 = codes(0);
        open(false);
        go("15", 0, "Preview");
        assertEquals("Please choose a reference file.", Gui.answer());
        browse(car);
        go("a", 0, "Preview");
        assertEquals("The lag must be a whole number of minutes.", Gui.answer());
        go("15", 0, "Preview");
        // With a lag of 15 minutes record k is rebuilt from car's record k + 1.
        double y1 = y0[95];
        double y2 = y0[110];
        double x1 = ntu(TestData.turb(96));
        double x2 = ntu(TestData.turb(111));
        IntToDoubleFunction x = k -> ntu(TestData.turb(k + 1));
        turbidity(k -> y1 + (y2 - y1) * (x.applyAsDouble(k) - x1) / (x2 - x1));
        go("15", 0, "Cancel");
        assertArrayEquals(y0, y(0));
        assertArrayEquals(c0, codes(0));
        open(true);
        go("15", 0, "Preview");
        go("15", 2, "OK");
        turbidity(k -> x.applyAsDouble(k) * (y1 / x1 + (y2 / x2 - y1 / x1) * (k - 95) / 15));
        key(VK_Z);
        assertArrayEquals(y0, y(0));
        assertArrayEquals(c0, codes(0));
    }

    /** Starts the editor on ric with car's .flo beside it, as saved with its discharge, and
     *  chooses the dataset; returns car's .flo. */
    private static File start(int dataset) throws Exception {
        File home = TestData.folder();
        Path flo = TestData.flo(home, "car").toPath();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(flo)) {
            String[] field = line.split(",");
            field[10] = String.valueOf(carQ(lines.size()));
            lines.add(String.join(",", field));
        }
        Files.write(flo, lines);
        Editor.start(home);
        choose(dataset == 0 ? "turbidity" : "stage");
        return flo.toFile();
    }

    /** car's discharge at record k, by its rating 4 s^1.5. */
    private static double carQ(int k) {
        return 4 * Math.pow(TestData.stage(2, k), 1.5);
    }

    private static void turbidity(IntToDoubleFunction expected) {
        double[] r = y(0);
        String[] c = codes(0);
        for (int k = 96; k < 110; k++) {
            assertEquals(expected.applyAsDouble(k), r[k], 1e-9, "record " + k);
            assertEquals("6", c[k]);
        }
        assertEquals("0", c[95]);
        assertEquals("0", c[110]);
    }

    /** Opens the Reconstruct dialog with Ctrl-K or the button bar. */
    private static void open(boolean byKey) {
        if (byKey) Gui.ctrl(plot, VK_K);
        else Gui.press("Reconstruct");
        Gui.find(ReconDialog.class, d -> true);
    }

    /** Chooses the reference file as a user does: Browse, then the file approved in the chooser. */
    private static void browse(File file) {
        Gui.press("Browse");
        JFileChooser chooser = Gui.find(JFileChooser.class, c -> true);
        Gui.edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        Gui.find(JTextField.class, f -> f.getText().equals(file.getName()));
    }

    /** Sets the lag and the method, presses the button and waits until the dialog is back or
     *  reconstruct has returned. */
    private static void go(String lag, int method, String button) {
        JTextField lagField = inDialog(JTextField.class, f -> f.isEditable());
        JComboBox<?> methods = inDialog(JComboBox.class, b -> true);
        JButton press = inDialog(JButton.class, b -> button.equals(b.getText()));
        Gui.edt(() -> {
            lagField.setText(lag);
            methods.setSelectedIndex(method);
        });
        Gui.later(press::doClick);
        Gui.idle();
    }

    private static <T extends Component> T inDialog(Class<T> type, Predicate<T> test) {
        return Gui.find(type, c -> SwingUtilities.getWindowAncestor(c) instanceof ReconDialog && test.test(c));
    }
}
