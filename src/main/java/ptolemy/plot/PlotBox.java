package ptolemy.plot;

import RSL.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

//// PlotBox
/**
 The box of a time plot: title, axes, tick labels, axis labels and grid.
 x is time in hours since 1970, with ticks labelled as dates. The left
 axis is stage; the right axis is turbidity in NTU, through the turbidity
 scale {offset, slope}: stage units = offset + slope * NTU.
 Dragging a box with the left button zooms into it. Each zoom and each
 reset is remembered, so undoZoom (Ctrl-U) and redoZoom (Ctrl-V) step back
 and forth. The two edit boundaries are drawn as green vertical lines.
 Plot draws the data inside the box.
 */
public class PlotBox extends JPanel {

    /** Create an empty plot box with zooming by mouse and keys.
     */
    public PlotBox() {
        setBackground(_background);
        setFocusable(true);
        ZoomListener zoomListener = new ZoomListener();
        addMouseListener(zoomListener);
        addMouseMotionListener(zoomListener);
        addKeyListener(new ZoomKeyListener());
    }

    ///////////////////////////////////////////////////////////////////
    ////                         public methods                    ////

    /** Return whether marks are drawn in colour. */
    public boolean getColor() { return _usecolor; }

    /** Return the x range shown as two dates formatted with _ddMMMyyyy. */
    public String[] getDateRange() {
        return new String[] {_ddMMMyyyy.format(_hoursToDate(_xMin)),
            _ddMMMyyyy.format(_hoursToDate(_xMax))};
    }

    /** Return whether grid lines are drawn at the stage ticks. */
    public boolean getGrid() { return _grid; }

    /** Return whether grid lines are drawn at the turbidity ticks. */
    public boolean getGrid2() { return _grid2; }

    public String getTitle() { return _title; }

    /** Return the turbidity scale {offset, slope}. */
    public double[] getTurbScale() { return _turbScale.clone(); }

    /** Return the x range shown, in hours. */
    public double[] getXRange() { return new double[] {_xMin, _xMax}; }

    public String getXLabel() { return _xlabel; }

    public String getYLabel() { return _ylabel; }

    public String getY2Label() { return _y2label; }

    /** Return the stage range shown. */
    public double[] getYRange() { return new double[] {_yBottom, _yTop}; }

    /** Paint the plot from the off-screen image, drawing it again when it
     *  has been cleared or the size changed, then the edit boundaries.
     */
    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        if (_plotImage == null || _plotImage.getWidth(null) != width
                || _plotImage.getHeight(null) != height) {
            _plotImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = _plotImage.getGraphics();
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(_background);
            g.fillRect(0, 0, width, height);
            _drawPlot(g);
            g.dispose();
        }
        graphics.drawImage(_plotImage, 0, 0, null);
        graphics.setColor(Color.green);
        for (int i = 0; i < 2; i++) {
            if (_editBoundary[i] >= 0) {
                int x = (int) x2pix(_editBoundary[i]);
                if (x >= _ulx && x <= _lrx) graphics.drawLine(x, _lry, x, _uly);
            }
        }
    }

    /** Convert a horizontal pixel position to hours. */
    public double pix2x(double pix) {
        return _xMin + (pix - _ulx) * (_xMax - _xMin) / (_lrx - _ulx);
    }

    /** Convert a vertical pixel position to stage units. */
    public double pix2y(double pix) {
        return _yBottom + (_lry - pix) * (_yTop - _yBottom) / (_lry - _uly);
    }

    /** Set a range from a line of the format dialog:
     *  "DateRange: start, end" with dates formatted as _ddMMMyyyy, or
     *  "YRange: bottom, top". Text that does not parse changes nothing.
     */
    public void read(String command) {
        int colon = command.indexOf(':');
        if (colon < 0) return;
        String key = command.substring(0, colon).trim();
        String[] values = Util.split(command.substring(colon + 1), ',', 2);
        if (values.length < 2) return;
        if (key.equals("DateRange")) {
            setDateRange(values[0], values[1]);
        } else if (key.equals("YRange")) {
            try {
                double bottom = Double.parseDouble(values[0].trim());
                double top = Double.parseDouble(values[1].trim());
                if (top > bottom) setYRange(bottom, top);
            } catch (NumberFormatException e) {}
        }
    }

    /** Go forward again to the range that undoZoom left. */
    public void redoZoom() {
        if (_redoZoom.empty()) return;
        _undoZoom.push(_currentRange());
        _showRange((double[]) _redoZoom.pop());
    }

    /** Return to the full ranges given by setNewXRange and setNewYRange.
     *  The range left is remembered like a zoom.
     */
    public void resetAxes() {
        _zoomTo(new double[] {_xFullMin, _xFullMax, _yFullBottom, _yFullTop});
    }

    /** Draw marks in colour, or all in black. */
    public void setColor(boolean usecolor) {
        _usecolor = usecolor;
        _redraw();
    }

    /** Show the x range between two dates formatted as _ddMMMyyyy. Dates
     *  that do not parse, or an end not after the start, change nothing.
     */
    public void setDateRange(String start, String end) {
        try {
            double min = _ddMMMyyyy.parse(start.trim()).getTime() / 3.6e6;
            double max = _ddMMMyyyy.parse(end.trim()).getTime() / 3.6e6;
            if (max > min) setXRange(min, max);
        } catch (ParseException e) {}
    }

    /** Draw grid lines at the stage ticks or not. */
    public void setGrid(boolean grid) {
        _grid = grid;
        _redraw();
    }

    /** Draw grid lines at the turbidity ticks or not. */
    public void setGrid2(boolean grid2) {
        _grid2 = grid2;
        _redraw();
    }

    /** Set the full x range, which resetAxes returns to, and show it.
     *  The zoom history of an earlier range is dropped.
     */
    public void setNewXRange(double min, double max) {
        _xFullMin = min;
        _xFullMax = max;
        _undoZoom.clear();
        _redoZoom.clear();
        setXRange(min, max);
    }

    /** Set the full stage range, which resetAxes returns to, and show it. */
    public void setNewYRange(double bottom, double top) {
        _yFullBottom = bottom;
        _yFullTop = top;
        setYRange(bottom, top);
    }

    /** Set the scatterplot that follows the x range shown. */
    public void setScatter(Scatterplot scatterplot) {
        _scatterplot = scatterplot;
    }

    /** Hand the bottle label choice on to the scatterplot's symbols. */
    public void setScatterSymbol(int symbol) {
        if (_scatterplot != null) _scatterplot.setSymbol(symbol);
    }

    public void setTitle(String title) {
        _title = title;
        _redraw();
    }

    /** Show the given x range, in hours. */
    public void setXRange(double min, double max) {
        _xMin = min;
        _xMax = max;
        _redraw();
    }

    public void setXLabel(String label) {
        _xlabel = label;
        _redraw();
    }

    public void setYLabel(String label) {
        _ylabel = label;
        _redraw();
    }

    public void setY2Label(String label) {
        _y2label = label;
        _redraw();
    }

    /** Show the given stage range. */
    public void setYRange(double bottom, double top) {
        _yBottom = bottom;
        _yTop = top;
        _redraw();
    }

    /** Go back to the range shown before the last zoom or reset. */
    public void undoZoom() {
        if (_undoZoom.empty()) return;
        _redoZoom.push(_currentRange());
        _showRange((double[]) _undoZoom.pop());
    }

    /** Convert hours to a horizontal pixel position. */
    public double x2pix(double x) {
        return _ulx + (x - _xMin) * (_lrx - _ulx) / (_xMax - _xMin);
    }

    /** Convert stage units to a vertical pixel position. */
    public double y2pix(double y) {
        return _lry - (y - _yBottom) * (_lry - _uly) / (_yTop - _yBottom);
    }

    ///////////////////////////////////////////////////////////////////
    ////                         protected methods                 ////

    /** Draw the title, axes, ticks, labels and grid into the off-screen
     *  image, and set the plot area _ulx, _uly, _lrx and _lry.
     *  Plot adds the data and the legend.
     */
    protected void _drawPlot(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setFont(_labelFont);
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getHeight();
        int nticks = Math.max(2, (height - 6 * lineHeight) / 40);

        // Stage ticks and their labels.
        double[] yticks = _ticks(nticks, _yBottom, _yTop);
        String[] ylabels = _tickLabels(yticks);
        int ylabelWidth = 0;
        for (int i = 0; i < ylabels.length; i++) {
            ylabelWidth = Math.max(ylabelWidth, fm.stringWidth(ylabels[i]));
        }

        // Turbidity ticks, in NTU, and their labels.
        double slope = _turbScale[1];
        double t1 = (_yBottom - _turbScale[0]) / slope;
        double t2 = (_yTop - _turbScale[0]) / slope;
        double[] tticks = _ticks(nticks, Math.min(t1, t2), Math.max(t1, t2));
        String[] tlabels = _tickLabels(tticks);
        int tlabelWidth = 0;
        for (int i = 0; i < tlabels.length; i++) {
            tlabelWidth = Math.max(tlabelWidth, fm.stringWidth(tlabels[i]));
        }

        _ulx = 10 + lineHeight + ylabelWidth + 8;
        _uly = 2 * lineHeight + 15;
        _lry = height - 2 * lineHeight - 15;
        int legendWidth = _legendWidth(fm);
        _legendX = width - legendWidth - 5;
        _lrx = _legendX - 10 - lineHeight - tlabelWidth - 8;
        if (_lrx <= _ulx || _lry <= _uly) return;

        // Grid lines under the data.
        g.setColor(Color.lightGray);
        if (_grid) {
            for (int i = 0; i < yticks.length; i++) {
                int y = (int) y2pix(yticks[i]);
                g.drawLine(_ulx, y, _lrx, y);
            }
        }
        if (_grid2) {
            for (int i = 0; i < tticks.length; i++) {
                int y = (int) y2pix(_turbScale[0] + slope * tticks[i]);
                g.drawLine(_ulx, y, _lrx, y);
            }
        }

        g.setColor(Color.black);
        g.drawRect(_ulx, _uly, _lrx - _ulx, _lry - _uly);

        // Stage axis on the left.
        for (int i = 0; i < yticks.length; i++) {
            int y = (int) y2pix(yticks[i]);
            g.drawLine(_ulx, y, _ulx + 5, y);
            g.drawString(ylabels[i], _ulx - 4 - fm.stringWidth(ylabels[i]),
                y + fm.getAscent() / 2);
        }

        // Turbidity axis on the right.
        for (int i = 0; i < tticks.length; i++) {
            int y = (int) y2pix(_turbScale[0] + slope * tticks[i]);
            g.drawLine(_lrx - 5, y, _lrx, y);
            g.drawString(tlabels[i], _lrx + 4, y + fm.getAscent() / 2);
        }

        // Time axis at the bottom, ticks labelled with dates, or with
        // times of day where they fall between midnights.
        int nxticks = Math.max(2, (_lrx - _ulx) / 90);
        double offset = _ddMMMyy.getTimeZone().getOffset(
            _hoursToDate(_xMin).getTime()) / 3.6e6;
        double[] xticks = _timeTicks(nxticks, _xMin + offset, _xMax + offset);
        SimpleDateFormat timeForm = new SimpleDateFormat("HH:mm", Locale.US);
        timeForm.setTimeZone(_ddMMMyy.getTimeZone());
        for (int i = 0; i < xticks.length; i++) {
            double local = xticks[i];
            double hours = local - offset;
            if (hours < _xMin || hours > _xMax) continue;
            int x = (int) x2pix(hours);
            g.drawLine(x, _lry, x, _lry - 5);
            Date date = _hoursToDate(hours);
            boolean midnight = Math.abs(local / 24 - Math.rint(local / 24)) < 1e-6;
            String label = midnight ? _ddMMMyy.format(date) : timeForm.format(date);
            g.drawString(label, x - fm.stringWidth(label) / 2,
                _lry + 3 + fm.getAscent());
        }

        // Title and axis labels.
        if (_xlabel != null) {
            g.drawString(_xlabel, (_ulx + _lrx - fm.stringWidth(_xlabel)) / 2,
                _lry + 5 + lineHeight + fm.getAscent());
        }
        Graphics2D g2d = (Graphics2D) g;
        if (_ylabel != null) {
            int x = 8 + fm.getAscent();
            int y = (_uly + _lry + fm.stringWidth(_ylabel)) / 2;
            g2d.rotate(-Math.PI / 2, x, y);
            g2d.drawString(_ylabel, x, y);
            g2d.rotate(Math.PI / 2, x, y);
        }
        if (_y2label != null) {
            int x = _lrx + 8 + tlabelWidth + fm.getDescent();
            int y = (_uly + _lry - fm.stringWidth(_y2label)) / 2;
            g2d.rotate(Math.PI / 2, x, y);
            g2d.drawString(_y2label, x, y);
            g2d.rotate(-Math.PI / 2, x, y);
        }
        if (_title != null) {
            g.setFont(_titleFont);
            FontMetrics tfm = g.getFontMetrics();
            g.drawString(_title, (_ulx + _lrx - tfm.stringWidth(_title)) / 2,
                5 + tfm.getAscent());
            g.setFont(_labelFont);
        }
    }

    /** Return the width that the legend needs at the right of the plot;
     *  a plain box has none.
     */
    protected int _legendWidth(FontMetrics fm) {
        return 0;
    }

    /** Clear the off-screen image and repaint. */
    protected void _redraw() {
        _plotImage = null;
        repaint();
    }

    ///////////////////////////////////////////////////////////////////
    ////                         private methods                   ////

    private double[] _currentRange() {
        return new double[] {_xMin, _xMax, _yBottom, _yTop};
    }

    private static Date _hoursToDate(double hours) {
        return new Date(Math.round(hours * 3.6e6));
    }

    /** Show a range {xmin, xmax, ybottom, ytop}; the scatterplot follows
     *  the x range.
     */
    private void _showRange(double[] range) {
        _xMin = range[0];
        _xMax = range[1];
        _yBottom = range[2];
        _yTop = range[3];
        _redraw();
        if (_scatterplot != null) _scatterplot.redraw();
    }

    /** Labels of round tick values, with as many decimals as the step
     *  between them needs.
     */
    static String[] _tickLabels(double[] ticks) {
        String[] labels = new String[ticks.length];
        int decimals = 0;
        if (ticks.length > 1) {
            double step = ticks[1] - ticks[0];
            decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-9));
        }
        for (int i = 0; i < ticks.length; i++) {
            labels[i] = Util.round(ticks[i], decimals);
        }
        return labels;
    }

    /** Round tick values within min..max, none when the range is empty. */
    private static double[] _ticks(int n, double min, double max) {
        if (!(max > min) || Double.isInfinite(max - min)) return new double[0];
        return Util.pretty(n, min, max);
    }

    /** Tick times in local hours: whole days where the range spans n days
     *  or more, otherwise the first of 1, 2, 3, 6, 12 or 24 hours that
     *  gives at most n steps.
     */
    private static double[] _timeTicks(int n, double min, double max) {
        if (!(max > min) || Double.isInfinite(max - min)) return new double[0];
        if ((max - min) / 24 >= n) {
            double[] days = Util.pretty(n, min / 24, max / 24);
            for (int i = 0; i < days.length; i++) days[i] *= 24;
            return days;
        }
        double[] steps = {1, 2, 3, 6, 12, 24};
        double step = 24;
        for (int i = 0; i < steps.length; i++) {
            if ((max - min) / steps[i] <= n) {
                step = steps[i];
                break;
            }
        }
        double first = Math.ceil(min / step) * step;
        int count = (int) Math.floor((max - first) / step) + 1;
        double[] ticks = new double[Math.max(count, 0)];
        for (int i = 0; i < ticks.length; i++) ticks[i] = first + i * step;
        return ticks;
    }

    /** Remember the range shown, forget what undoZoom left, and show the
     *  new range.
     */
    private void _zoomTo(double[] range) {
        _undoZoom.push(_currentRange());
        _redoZoom.clear();
        _showRange(range);
    }

    ///////////////////////////////////////////////////////////////////
    ////                         inner classes                     ////

    /** Zoom into a box dragged with the left button inside the plot area. */
    class ZoomListener extends MouseAdapter {
        public void mousePressed(MouseEvent event) {
            requestFocusInWindow();
            _zoomStart = null;
            if (!SwingUtilities.isLeftMouseButton(event) || event.isMetaDown()) return;
            int x = event.getX();
            int y = event.getY();
            if (x < _ulx || x > _lrx || y < _uly || y > _lry) return;
            _zoomStart = event.getPoint();
            _zoomEnd = null;
        }

        public void mouseDragged(MouseEvent event) {
            if (_zoomStart == null) return;
            Graphics g = getGraphics();
            g.setColor(Color.black);
            g.setXORMode(_background);
            if (_zoomEnd != null) _drawBox(g);
            int x = Math.max(_ulx, Math.min(_lrx, event.getX()));
            int y = Math.max(_uly, Math.min(_lry, event.getY()));
            _zoomEnd = new Point(x, y);
            _drawBox(g);
            g.dispose();
        }

        public void mouseReleased(MouseEvent event) {
            if (_zoomStart == null) return;
            if (_zoomEnd != null) {
                Graphics g = getGraphics();
                g.setColor(Color.black);
                g.setXORMode(_background);
                _drawBox(g);
                g.dispose();
                int left = Math.min(_zoomStart.x, _zoomEnd.x);
                int right = Math.max(_zoomStart.x, _zoomEnd.x);
                int top = Math.min(_zoomStart.y, _zoomEnd.y);
                int bottom = Math.max(_zoomStart.y, _zoomEnd.y);
                // Boxes of 5 pixels or less on a side are taken as a slip
                // of the mouse.
                if (right - left > 5 && bottom - top > 5) {
                    _zoomTo(new double[] {pix2x(left), pix2x(right),
                        pix2y(bottom), pix2y(top)});
                }
            }
            _zoomStart = null;
            _zoomEnd = null;
        }

        private void _drawBox(Graphics g) {
            g.drawRect(Math.min(_zoomStart.x, _zoomEnd.x),
                Math.min(_zoomStart.y, _zoomEnd.y),
                Math.abs(_zoomEnd.x - _zoomStart.x),
                Math.abs(_zoomEnd.y - _zoomStart.y));
        }

        private Point _zoomStart;
        private Point _zoomEnd;
    }

    /** Ctrl-U undoes a zoom and Ctrl-V redoes it. */
    class ZoomKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent event) {
            if (!event.isControlDown()) return;
            if (event.getKeyCode() == KeyEvent.VK_U) {
                undoZoom();
            } else if (event.getKeyCode() == KeyEvent.VK_V) {
                redoZoom();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    ////                         variables                         ////

    /** Tick dates, and full dates as the file dialog asks for them. PlotFlo
     *  puts both in its fixed time zone.
     */
    public static SimpleDateFormat _ddMMMyy = new SimpleDateFormat("ddMMMyy", Locale.US);
    public static SimpleDateFormat _ddMMMyyyy =
        new SimpleDateFormat("ddMMMyyyy HH:mm", Locale.US);

    /** The plot area in pixels: upper left and lower right corners. */
    protected int _ulx, _uly, _lrx, _lry;

    /** The ranges shown. */
    protected double _xMin, _xMax, _yBottom, _yTop;

    protected Color _background = Color.white;

    /** The off-screen image of the plot, drawn again when null. */
    protected Image _plotImage;

    protected Scatterplot _scatterplot;

    /** The two edit boundaries in hours, -1 when unset, and the one last set. */
    protected double[] _editBoundary = {-1.0, -1.0};
    protected int _currentBoundary = 0;

    /** stage units = _turbScale[0] + _turbScale[1] * NTU */
    protected double[] _turbScale = {0.0, 1.0};

    /** Left edge of the legend, set when the plot is drawn. */
    protected int _legendX;

    protected boolean _usecolor = true;

    private double _xFullMin, _xFullMax, _yFullBottom, _yFullTop;
    private Stack _undoZoom = new Stack();
    private Stack _redoZoom = new Stack();
    private String _title, _xlabel, _ylabel, _y2label;
    private boolean _grid = false;
    private boolean _grid2 = false;
    private Font _titleFont = new Font("SansSerif", Font.BOLD, 14);
    private Font _labelFont = new Font("SansSerif", Font.PLAIN, 11);
}
