/*
 * Tests the editor frame's menus and dialogs through Gui, as a user would, with each test starting
 * the editor afresh on station ric. @AfterEach disposes every window, so no dialog or frame
 * carries into the next test. The static helpers find a menu item by its menu and item text and
 * locate a dialog entry by the label before it. They also fold the plot's format settings into one
 * string, which the tests compare before and after Cancel or Apply. PlotTest uses these helpers as
 * well.
 */
package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ptolemy.gui.ComponentDialog;
import RSL.HelpFrame;

/** The help page, About, Edit > Format, Edit > Choose a Dataset and Edit > Button Bar. */
class MenuTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void theHelpPageOpensFromMenuButtonAndCtrlHAndAboutNamesTheProgram() throws Exception {
        start();
        // later, not edt, because each action may open a frame. The menu item, the button bar's
        // button and the Ctrl-H key each open one help page.
        Gui.later(menu("Help", "Help")::doClick);
        Gui.press("(Ctrl-H)");
        Gui.ctrl(PlotFlo.plot, KeyEvent.VK_H);
        // Polls for up to five seconds, 100 times 50 ms, until all three HelpFrames are in the
        // desktop.
        for (int n = 0; n < 100 && helpPages().size() < 3; n++) Gui.sleep(50);
        assertEquals(3, helpPages().size());
        for (HelpFrame page : helpPages()) {
            assertEquals("How to Use the Adjuster Program", page.getTitle());
            JEditorPane pane = Gui.find(JEditorPane.class, p -> SwingUtilities.isDescendingFrom(p, page));
            assertTrue(String.valueOf(Gui.call(pane::getPage)).endsWith("HelpFile.html"));
        }
        Gui.later(menu("Help", "About")::doClick);
        // About opens a modal message, and answer presses its OK and returns its text.
        assertTrue(Gui.answer().startsWith("Adjuster version 0.1: for adjusting and correcting stage and turbidity data"));
    }

    @Test
    void everyFormatEntryChangesThePlotThatCancelRestoresAndApplyKeeps() throws Exception {
        start();
        EditablePlot plot = PlotFlo.plot;
        // The format state as the editor opened it, used to check Cancel and Apply.
        String before = state(plot);
        openFormat();
        String[] texts = {"Title", "T", "Stg Label", "S", "Turb Label", "U", "Date Range", "02Oct2005 00:00, 03Oct2005 00:00",
            "Stage Range", "0.3, 0.7", "Turbidity Range", "0, 100"};
        // text posts an action event after setting each field, as Enter does, so each entry
        // reaches the plot while the dialog is still open.
        for (int i = 0; i < texts.length; i += 2) text(texts[i], texts[i + 1]);
        // 02Oct2005 00:00 is record 96 and 03Oct2005 00:00 is record 192, at four records an hour
        // from 01Oct2005. The turbidity range 0 to 100 NTU now spans the stage range 0.3 to 0.7.
        String ranges = "T|S|U|" + PlotTest.hours(96) + "," + PlotTest.hours(192) + "|0.3,0.7|0.3,0.7|";
        assertTrue(state(plot).startsWith(ranges), state(plot));
        // Rescaling the turbidity axis leaves the turbidity of record 7 unchanged once converted
        // back to NTU.
        assertEquals(TestData.turb(7), plot.stageUnits2NTU(plot.getData(PlotFlo.TURB_COR)[1][7]), 1e-6);
        String[] sets = {"corr turb", "cor stage", "raw turb", "raw stage", "bottle", "inside", "right", "left", "average"};
        String[] styles = {"dots", "symbols", "pixels", "none", "points", "symbols", "symbols", "symbols", "none"};
        for (int i = 0; i < sets.length; i++) {
            Container row = (Container) entry(sets[i], 0);
            String style = styles[i];
            click(Gui.find(JRadioButton.class, b -> b.getParent() == row && b.getText().equals(style)));
        }
        for (int i = 0; i < 4; i++) click(entry(sets[i], 1)); // Line
        JComboBox<?> label = (JComboBox<?>) entry("bottle", 1);
        Gui.edt(() -> label.setSelectedItem("dump"));
        for (int i = 5; i < 9; i++) click(entry(sets[i], 1)); // Show Diff, which brings back the marks of average
        for (String box : new String[] {"Stg Grid", "Turb Grid", "Use Color"}) click(entry(box, 0));
        // Line is now off for the first four datasets, and the label choice dump shows as 2. Show
        // Diff is on for the four manual-stage datasets, and the grids and colour are toggled from
        // false,true,true.
        assertEquals(ranges + "[dots, symbols, pixels, none, points, symbols, symbols, symbols, symbols]"
            + "|[false, false, false, false]|2|[true, true, true, true]|true,false,false", state(plot));
        // Cancel must restore everything, including the ranges and the turbidity scale.
        Gui.press("Cancel");
        Gui.idle();
        assertEquals(before, state(plot));
        assertEquals(TestData.turb(7), plot.stageUnits2NTU(plot.getData(PlotFlo.TURB_COR)[1][7]), 1e-6);

        openFormat();
        text("Title", "Kept");
        click(entry("Turb Grid", 0));
        Gui.press("Apply");
        Gui.idle();
        // Apply keeps only what changed in this opening: the title and the turbidity grid, which
        // goes from true to false.
        assertEquals(before.replace("Station RIC HY06", "Kept").replace("|false,true,true", "|false,false,true"), state(plot));
    }

    @Test
    void chooseADatasetSetsTheEditedDatasetAndTheButtonBarFollows() throws Exception {
        start();
        EditablePlot plot = PlotFlo.plot;
        String[] names = {"none", "turbidity", "stage"};
        // Choosing stage, turbidity and then none makes getEditable 1, 0 and -1, which is the
        // choice index minus one.
        for (int choice : new int[] {2, 1, 0}) {
            Gui.later(menu("Edit", "Choose a Dataset")::doClick);
            // The dialog's box is told apart from the button bar's because it lies inside a
            // ComponentDialog.
            JComboBox<?> box = Gui.find(JComboBox.class, b -> SwingUtilities.getAncestorOfClass(ComponentDialog.class, b) != null);
            Gui.edt(() -> box.setSelectedItem(names[choice]));
            // OK is matched by top-level ancestor, so only this dialog's OK is pressed.
            click(Gui.find(JButton.class, b -> "OK".equals(b.getText()) && b.getTopLevelAncestor() == box.getTopLevelAncestor()));
            Gui.idle();
            assertEquals(choice - 1, plot.getEditable());
            assertEquals(names[choice], Gui.call(box(PlotFlo.bw)::getSelectedItem));
            // Editing stage turns on only the stage grid, and editing turbidity only the turbidity
            // grid. With none chosen, the grids are not checked.
            if (choice > 0) assertEquals(choice == 2 ? "true,false" : "false,true", plot.getGrid() + "," + plot.getGrid2());
        }
        // a new bar in the desktop, whose choice sets the edited dataset
        ButtonWindow old = PlotFlo.bw;
        // edt suffices because Button Bar opens no modal dialog. The old bar stays in the desktop,
        // which then holds two ButtonWindows.
        Gui.edt(menu("Edit", "Button Bar")::doClick);
        assertNotSame(old, PlotFlo.bw);
        assertEquals(2, Arrays.stream(Gui.call(PlotFlo.desktop::getAllFrames)).filter(f -> f instanceof ButtonWindow).count());
        assertTrue(Gui.call(PlotFlo.bw::isShowing));
        Gui.edt(() -> box(PlotFlo.bw).setSelectedItem("stage"));
        // Setting the box on the event thread fires its listener at once, so stage, 1, is edited
        // without waiting.
        assertEquals(1, plot.getEditable());
    }

    // helpers, also used by PlotTest

    static void start() throws Exception {
        java.io.File home = TestData.folder();
        TestData.flo(home, "ric");
        Gui.startEditor(home, "ric");
    }

    /** The item of a menu of the editor's frame. */
    static JMenuItem menu(String menu, String item) {
        return Gui.call(() -> {
            for (Window w : Window.getWindows()) {
                // Only a showing PlotFlo frame is searched. The loop conditions end at once for
                // other windows and for menus of other names.
                for (int i = 0; w instanceof PlotFlo && w.isShowing() && i < ((PlotFlo) w).getJMenuBar().getMenuCount(); i++) {
                    JMenu m = ((PlotFlo) w).getJMenuBar().getMenu(i);
                    for (int j = 0; m.getText().equals(menu) && j < m.getItemCount(); j++) {
                        if (m.getItem(j).getText().equals(item)) return m.getItem(j);
                    }
                }
            }
            // If the item is absent, the test fails, naming the menu and item.
            throw new AssertionError(menu + " > " + item);
        });
    }

    static void openFormat() {
        Gui.later(menu("Edit", "Format")::doClick);
        // Waits up to ten seconds for the Title label, so the Format dialog is open when this
        // returns.
        entry("Title", 0);
    }

    /** The entry that follows the label in a dialog, or the n-th entry after that one. */
    static Component entry(String label, int n) {
        JLabel l = Gui.find(JLabel.class, c -> label.equals(c.getText()) && SwingUtilities.getAncestorOfClass(ComponentDialog.class, c) != null);
        List<Component> row = Arrays.asList(l.getParent().getComponents());
        // Labels and entries alternate in one flat row, so n skips two components per step. For
        // example, n = 1 after "bottle" gives its label choice box.
        return row.get(row.indexOf(l) + 1 + 2 * n);
    }

    private static void text(String label, String value) {
        JTextField field = (JTextField) entry(label, 0);
        Gui.edt(() -> {
            field.setText(value);
            field.postActionEvent();
        });
    }

    private static void click(Component button) {
        // Clicks on the event thread and waits, because none of these buttons opens a modal
        // dialog.
        Gui.edt(((AbstractButton) button)::doClick);
    }

    private static JComboBox<?> box(ButtonWindow bw) {
        // The bar's choice box is the second component of the first panel in its content pane.
        return (JComboBox<?>) ((Container) bw.getContentPane().getComponent(0)).getComponent(1);
    }

    private static List<HelpFrame> helpPages() {
        return Gui.call(() -> Arrays.stream(PlotFlo.desktop.getAllFrames()).filter(f -> f instanceof HelpFrame)
            .map(f -> (HelpFrame) f).collect(Collectors.toList()));
    }

    /** What the format dialog sets: texts, ranges, turbidity scale, styles, bottle label, grids, colour. */
    private static String state(EditablePlot p) {
        return Gui.call(() -> {
            // There are marks styles for all nine datasets. Line applies to the first four, and
            // Show Diff to datasets 5 to 8.
            String[] marks = new String[9];
            boolean[] line = new boolean[4], diff = new boolean[4];
            for (int d = 0; d < 9; d++) marks[d] = p.getMarksStyle(d);
            for (int d = 0; d < 4; d++) line[d] = p.isConnected(d);
            for (int d = 0; d < 4; d++) diff[d] = p.isDiffShown(d + 5);
            // The turbidity scale is given as the stage units of 0 and 100 NTU, rounded to six
            // places, so a rescale shows up in the string.
            return String.join("|", p.getTitle(), p.getYLabel(), p.getY2Label(), p.getXRange()[0] + "," + p.getXRange()[1],
                p.getYRange()[0] + "," + p.getYRange()[1], RSL.Util.round(p.ntu2StageUnits(0), 6) + "," + RSL.Util.round(p.ntu2StageUnits(100), 6),
                Arrays.toString(marks), Arrays.toString(line), "" + p.getBotLabel(), Arrays.toString(diff),
                p.getGrid() + "," + p.getGrid2() + "," + p.getColor());
        });
    }
}
