package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import RSL.HelpFrame;

/**
 * The plot of a period (data, codes, legends, differences, bottle labels, axes),
 * the XY monitor, the scatterplot of the bottles shown and the field form page of a manual stage.
 * Text that only the painted plot holds is looked for in a picture of it.
 */
class PlotTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    @Test
    void theEditorPlotsStageTurbidityBottlesAndManualStagesOnDatedAxes() throws Exception {
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        List<String> lines = Files.readAllLines(flo.toPath());
        lines.set(300, lines.get(300).replaceAll("^((?:[^,]*,){8})[^,]*", "$1NA")); // stage 300 missing
        Files.write(flo.toPath(), lines);
        Gui.startEditor(home, "ric");
        EditablePlot plot = PlotFlo.plot;

        assertEquals("Station RIC HY06|stage (ft)|turbidity (NTU)", plot.getTitle() + "|" + plot.getYLabel() + "|" + plot.getY2Label());
        assertArrayEquals(new double[] {hours(0), hours(575)}, plot.getXRange(), 1e-9);
        assertArrayEquals(new double[] {0.2, 0.8}, plot.getYRange(), 1e-9);
        assertEquals(0.2, plot.ntu2StageUnits(5), 1e-9); // the period's turbidity, 5 to 209 NTU
        assertEquals(0.8, plot.ntu2StageUnits(209), 1e-9);
        double[][] stg = plot.getData(PlotFlo.STG_COR), raw = plot.getData(PlotFlo.STG_RAW), turb = plot.getData(PlotFlo.TURB_COR);
        for (int k = 0; k < TestData.RECORDS; k++) {
            assertEquals(hours(k), stg[0][k], 1e-9);
            assertEquals(k == 300 ? Double.NaN : TestData.stage(1, k), stg[1][k], 1e-9);
            assertEquals(TestData.stage(1, k), raw[1][k], 1e-9);
            assertEquals(TestData.turb(k), plot.stageUnits2NTU(turb[1][k]), 1e-6);
            assertEquals("-1,-1", plot.getCodes()[0][k] + "," + plot.getCodes()[1][k]);
        }
        double[][] bottles = plot.getData(PlotFlo.BOTTLE);
        assertEquals(10, bottles[0].length);
        for (int b = 0; b < 10; b++) {
            assertEquals(hours(60 * b + 30), bottles[0][b], 1e-9);
            assertEquals(TestData.turb(60 * b + 30), plot.stageUnits2NTU(bottles[1][b]), 1e-6);
        }
        assertEquals("points,points,dots,dots,dots,none,none,none,symbols",
            IntStream.range(0, 9).mapToObj(plot::getMarksStyle).collect(Collectors.joining(",")));

        BufferedImage image = paint(plot);
        String[] legends = {"corr turb", "cor stage", "raw turb", "raw stage", "bottle", "inside", "right", "left", "average"};
        for (int i = 0; i < legends.length; i++) {
            assertTrue(drawn(image, legends[i], plot._legendX + 15, plot._uly + FM.getAscent() + i * FM.getHeight()), legends[i]);
        }
        // the average reading of dump 1, 0.53, is 0.173 below the corrected stage then
        double[][] average = plot.getData(8);
        assertTrue(drawn(image, "-0.173", px(average[0][0]) + 4, py(average[1][0]) - 4));
        // local midnights are ticked with the date, other ticks with the time of day
        int base = plot._lry + 3 + FM.getAscent();
        assertTrue(drawn(image, "02Oct05", px(hours(96)) - FM.stringWidth("02Oct05") / 2, base));
        assertTrue(drawn(image, "12:00", px(hours(144)) - FM.stringWidth("12:00") / 2, base));
        // the missing stage is drawn on the bottom edge
        assertEquals(new Color(0, 0, 220).getRGB(), image.getRGB(px(hours(300)), plot._lry - 1));
    }

    @Test
    void theXYMonitorShowsTimeDumpStageAndTurbidityUnderTheMouse() throws Exception {
        MenuTest.start();
        EditablePlot plot = PlotFlo.plot;
        // a thousandth of a foot and a minute a pixel, from stage 0.2 and 02Oct2005 23:00
        Gui.edt(() -> plot.setYRange(0.2, 0.2 + (plot._lry - plot._uly) / 1000.0));
        paint(plot);
        Gui.edt(() -> plot.setXRange(hours(188), hours(188) + (plot._lrx - plot._ulx) / 60.0));
        paint(plot);
        Gui.mouse(plot, MouseEvent.MOUSE_MOVED, plot._ulx + 30, plot._lry - 300, 0, MouseEvent.NOBUTTON);
        // the turbidity is halfway from 5 to 209 NTU
        assertEquals("time: 02Oct2005 23:30|dump: 1|stage: 0.5|turbidity: 107", monitor());
        Gui.mouse(plot, MouseEvent.MOUSE_MOVED, plot._ulx + 90, plot._lry - 400, 0, MouseEvent.NOBUTTON);
        assertEquals("time: 03Oct2005 00:30|dump: 2|stage: 0.6|turbidity: 141", monitor());
    }

    @Test
    void theScatterplotShowsTheBottlesOfTheTimeShownWithTheSymbolsOfTheLabelChoice() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "ric");
        Path isc = new File(home, "ric/raw06/ric06.isc").toPath(); // bottle 2 has no lab result:
        Files.write(isc, Files.readAllLines(isc).stream().filter(l -> !l.startsWith("1,2,")).collect(Collectors.toList()));
        Gui.startEditor(home, "ric");
        EditablePlot plot = PlotFlo.plot;
        Gui.press("ScatterPlot");
        assertTrue(Gui.call(PlotFlo.scat::isVisible));
        assertEquals(9, pairs());
        // zoom by dragging over dump 1: bottles 1 to 3, of which 2 has no SSC
        ZoomTest.drag(px(hours(1)), plot._uly + 5, px(hours(190)), plot._lry - 5);
        assertEquals(2, pairs());

        MenuTest.openFormat();
        JComboBox<?> label = (JComboBox<?>) MenuTest.entry("bottle", 1);
        Gui.edt(() -> label.setSelectedItem("SSC"));
        BufferedImage image = paint(plot);
        double[][] bottles = plot.getData(PlotFlo.BOTTLE);
        assertTrue(drawn(image, "68", px(bottles[0][0]) + 4, py(bottles[1][0]) - 4)); // 2 x 34 NTU
        assertTrue(drawn(image, "NA", px(bottles[0][1]) + 4, py(bottles[1][1]) - 4));
        assertEquals(Scatterplot.BOTTLE, PlotFlo.scat.symbol);
        Gui.edt(() -> label.setSelectedItem("dump"));
        assertTrue(drawn(paint(plot), "1", px(bottles[0][2]) + 4, py(bottles[1][2]) - 4)); // bottle 3
        assertEquals(Scatterplot.DUMP, PlotFlo.scat.symbol);
        Gui.press("Apply");
        assertEquals(2, pairs());

        // File > Open reads dump 2 alone: its bottles 4 to 6
        Gui.later(MenuTest.menu("File", "Open")::doClick);
        JTextField first = Gui.find(JTextField.class, t -> t.getText().equals("1"));
        JTextField last = Gui.find(JTextField.class, t -> t.getText().equals("3"));
        Gui.edt(() -> { first.setText("2"); last.setText("2"); });
        Gui.press("Read Dumps");
        assertEquals(3, pairs());
    }

    @Test
    void rightClickOnAManualStageOpensItsFieldFormScrolledToTheReading() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "ric");
        // dump 3's field form holds a second reading, at 12:00 on 06Oct2005, among many notes
        File form = new File(home, "ric/raw06/ric051005.03f");
        String first = Files.readString(form.toPath()), notes = "note: none\n".repeat(60);
        Files.writeString(form.toPath(), first + notes + first.replace("form: 1", "form: 2").replace("time: 0000", "time: 1200") + notes);
        Gui.startEditor(home, "ric");
        EditablePlot plot = PlotFlo.plot;
        double[][] average = plot.getData(8);
        assertEquals(hours(528), average[0][4], 1e-9);
        rightClick(plot, px(average[0][4]), py(average[1][4]));
        HelpFrame page = Gui.find(HelpFrame.class, h -> h.getTitle().equals("ric051005.03f"));
        assertEquals(PlotFlo.desktop, Gui.call(page::getParent));
        JEditorPane pane = Gui.find(JEditorPane.class, p -> SwingUtilities.isDescendingFrom(p, page));
        JViewport view = (JViewport) pane.getParent();
        for (int n = 0; n < 100 && Gui.call(() -> view.getViewPosition().y) == 0; n++) Gui.sleep(50);
        String top = Gui.call(() -> pane.getDocument().getText(pane.viewToModel2D(view.getViewPosition()), 20));
        assertTrue(top.contains("field form: 2"), top);

        // a reading whose dump has no field form any more
        assertTrue(new File(home, "ric/raw06/ric051001.01f").delete());
        rightClick(plot, px(average[0][0]), py(average[1][0]));
        assertEquals("No FF file found for dump1", Gui.answer());
    }

    @Test
    void oneBottleInViewIsDrawnMidPlotWithTicksWhereTheirFractionalValuesLie() throws Exception {
        MenuTest.start();
        EditablePlot plot = PlotFlo.plot;
        Gui.press("ScatterPlot");
        // zoom by dragging over bottle 4 alone: 33 NTU, 66 mg/L, so ticks half a unit apart
        ZoomTest.drag(px(hours(200)), plot._uly + 5, px(hours(220)), plot._lry - 5);
        assertEquals(1, pairs());
        BufferedImage image = paint(PlotFlo.scat.panel);
        int w = PlotFlo.scat.width, h = PlotFlo.scat.height, bottom = 45 + h; // below the box
        for (int j = 0; j <= 4; j++) {
            assertTrue(dark(image, 65 + j * w / 4 - 1, 65 + j * w / 4 + 1, bottom + 2, bottom + 2), "x tick " + j);
            assertTrue(dark(image, 53, 53, 35 + h - j * h / 4 - 1, 35 + h - j * h / 4 + 1), "y tick " + j);
        }
        assertTrue(dark(image, 65 + w / 2 - 6, 65 + w / 2 + 6, 35 + h / 2 - 10, 35 + h / 2 + 5)); // its "4"
    }

    @Test
    void aFieldFormPageIsMadeFromFilesWithMoreThanTenFormsOrABadDate() throws Exception {
        PlotFlo._disableDaylightSavings();
        PlotFlo.interval = 0.25;
        File form = new File(TestData.folder(), "ric/raw06/ric051005.03f");
        String first = Files.readString(form.toPath());
        Files.writeString(form.toPath(), IntStream.rangeClosed(1, 11).mapToObj(f -> first.replace("form: 1", "form: " + f))
            .collect(Collectors.joining()));
        String page = fieldFormPage(form, "More than 10 FFs not allowed in ric051005.03f");
        assertTrue(page.contains("Field Form 10</a> (10/06/2005 0000)") && !page.contains("Field Form 11</a>"), page);
        Files.writeString(form.toPath(), first + first.replace("form: 1", "form: 2").replace("time: 0000", "time: 2500"));
        page = fieldFormPage(form, "Date or time not formatted as MM/dd/yyyy HHmm in ric051005.03f");
        assertTrue(page.contains("Field Form 2</a> () "), page);
    }

    // helpers, also used by the other tests

    static final FontMetrics FM = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).getFontMetrics();

    /** Hours of record k, as the plot's x: 15 minutes a record from 01Oct2005 00:00 at UTC-8. */
    static double hours(int k) {
        return LocalDateTime.of(2005, 10, 1, 0, 0).toEpochSecond(ZoneOffset.ofHours(-8)) / 3600.0 + k / 4.0;
    }

    static int px(double hours) {
        return (int) PlotFlo.plot.x2pix(hours);
    }

    static int py(double stage) {
        return (int) PlotFlo.plot.y2pix(stage);
    }

    static BufferedImage paint(Component c) {
        return Gui.call(() -> {
            BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            c.paint(image.getGraphics());
            return image;
        });
    }

    /** Whether the picture shows the text drawn as the plot draws its labels, from x on the
     *  baseline y: every pixel that the text fully inks is dark there. */
    static boolean drawn(BufferedImage image, String text, int x, int y) {
        BufferedImage mask = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(mask);
        g.setColor(Color.white);
        g.fillRect(0, 0, mask.getWidth(), mask.getHeight());
        g.setColor(Color.black);
        g.drawString(text, x, y);
        int inked = 0;
        for (int i = Math.max(0, x); i < Math.min(image.getWidth(), x + FM.stringWidth(text)); i++) {
            for (int j = Math.max(0, y - FM.getAscent()); j < Math.min(image.getHeight(), y + FM.getDescent()); j++) {
                if ((mask.getRGB(i, j) & 0xff) > 60) continue;
                Color c = new Color(image.getRGB(i, j));
                if (c.getRed() + c.getGreen() + c.getBlue() > 300) return false;
                inked++;
            }
        }
        return inked > 0;
    }

    private static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("SansSerif", Font.PLAIN, 11)); // the plot's label font
        return g;
    }

    /** Whether a pixel of the rectangle x0..x1, y0..y1 is dark. */
    private static boolean dark(BufferedImage image, int x0, int x1, int y0, int y1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                Color c = new Color(image.getRGB(x, y));
                if (c.getRed() + c.getGreen() + c.getBlue() < 300) return true;
            }
        }
        return false;
    }

    /** The page of the field form at 06Oct2005 00:00, once the message that the form gives is answered. */
    private static String fieldFormPage(File form, String message) throws Exception {
        File[] page = new File[1];
        Gui.later(() -> page[0] = FieldForm.makeHTML(form, hours(480)));
        assertEquals(message, Gui.answer());
        AppendTest.until(() -> page[0] != null);
        return Files.readString(page[0].toPath());
    }

    private static String monitor() {
        XYmonitor m = EditablePlot.xymon;
        return String.join("|", m.timeLabel.getText(), m.dumpLabel.getText(), m.stageLabel.getText(), m.turbLabel.getText());
    }

    /** The pairs of turbidity and SSC that the scatterplot shows. */
    private static int pairs() {
        Gui.idle();
        paint(PlotFlo.scat.panel);
        return PlotFlo.scat.ngood;
    }

    /** A click of the right button: Java 17 sets no meta flag on the press, and the meta flag
     *  alone on the release and the click. */
    private static void rightClick(Component c, int x, int y) {
        Gui.click(c, x, y, InputEvent.BUTTON3_DOWN_MASK, InputEvent.META_DOWN_MASK, MouseEvent.BUTTON3);
    }
}
