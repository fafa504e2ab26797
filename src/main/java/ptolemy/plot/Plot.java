package ptolemy.plot;

import RSL.Util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

//// Plot
/**
 A time plot of datasets of PlotPoint. Datasets 0, 2 and 4 hold turbidity
 in stage units, through the turbidity scale of PlotBox. Each dataset has
 its marks style, its connected flag, its legend and whether the
 differences of its points from the corrected stage (dataset 1) are shown.
 Points whose y is missing (NaN) are drawn on the bottom edge of the plot.
 */
public class Plot extends PlotBox {

    ///////////////////////////////////////////////////////////////////
    ////                         public methods                    ////

    /** Store the turbidity and stage codes of record i.
     */
    public void addCodes(int i, String turbCode, String stageCode) {
        _codes[0][i] = turbCode;
        _codes[1][i] = stageCode;
    }

    /** Give a dataset a legend. */
    public void addLegend(int dataset, String label) {
        _format(dataset).legend = label;
        _redraw();
    }

    /** Add a point to a dataset, joined to the point before it if
     *  connected is true.
     */
    public void addPoint(int dataset, double x, double y, boolean connected) {
        _format(dataset);
        PlotPoint pt = new PlotPoint();
        pt.x = x;
        pt.y = y;
        pt.connected = connected;
        ((Vector) _points.elementAt(dataset)).addElement(pt);
        _redraw();
    }

    /** Empty the datasets; with format, also reset their styles and
     *  legends and the bottle labels.
     */
    public void clear(boolean format) {
        if (format) {
            _points.removeAllElements();
            _formats.removeAllElements();
            _connected = true;
            _botLabel = PlotFormatter.NONE;
        } else {
            for (int i = 0; i < _points.size(); i++) {
                ((Vector) _points.elementAt(i)).removeAllElements();
            }
        }
        _redraw();
    }

    /** Return the bottle label: 0 none, 1 bottle, 2 dump, 3 SSC. */
    public int getBotLabel() {
        return _botLabel;
    }

    /** Return the codes: row 0 turbidity, row 1 stage. */
    public String[][] getCodes() {
        return _codes;
    }

    /** Return the marks style of a dataset: "none", "points", "dots",
     *  "symbols" or "pixels".
     */
    public String getMarksStyle(int dataset) {
        _checkDatasetIndex(dataset);
        return _format(dataset).marks;
    }

    public int getNumDataSets() {
        return _points.size();
    }

    /** Return whether the connected points of datasets made from now on
     *  are joined.
     */
    public boolean isConnected() {
        return _connected;
    }

    public boolean isConnected(int dataset) {
        _checkDatasetIndex(dataset);
        return _format(dataset).connected;
    }

    public boolean isDiffShown(int dataset) {
        _checkDatasetIndex(dataset);
        return _format(dataset).diffShown;
    }

    /** Convert turbidity in NTU to stage units. */
    public double ntu2StageUnits(double ntu) {
        return _turbScale[0] + _turbScale[1] * ntu;
    }

    /** Change the turbidity scale so that the stage range shown spans
     *  tmin..tmax NTU. The points of the turbidity datasets (0, 2 and 4)
     *  move so that they keep their NTU values. An empty range changes
     *  nothing.
     */
    public void rescale(double tmin, double tmax) {
        if (!(tmax > tmin)) return;
        double slope = (_yTop - _yBottom) / (tmax - tmin);
        double offset = _yBottom - slope * tmin;
        int[] turbSets = {PlotFlo.TURB_COR, PlotFlo.TURB_RAW, PlotFlo.BOTTLE};
        for (int i = 0; i < turbSets.length; i++) {
            if (turbSets[i] >= _points.size()) continue;
            Vector pts = (Vector) _points.elementAt(turbSets[i]);
            for (int j = 0; j < pts.size(); j++) {
                PlotPoint pt = (PlotPoint) pts.elementAt(j);
                pt.y = offset + slope * stageUnits2NTU(pt.y);
            }
        }
        _turbScale[0] = offset;
        _turbScale[1] = slope;
        _redraw();
        if (_scatterplot != null) _scatterplot.redraw();
    }

    /** Label the bottles: 0 none, 1 bottle, 2 dump, 3 SSC. */
    public void setBotLabel(int botLabel) {
        _botLabel = botLabel;
        _redraw();
    }

    /** Size the codes for n records. */
    public void setCodeDim(int n) {
        _codes = new String[2][n];
    }

    /** Set whether the connected points of a dataset are joined. */
    public void setConnected(boolean value, int dataset) {
        _format(dataset).connected = value;
        _redraw();
    }

    /** Set whether the connected points of datasets made from now on are
     *  joined.
     */
    public void setConnected(boolean value) {
        _connected = value;
    }

    /** Set whether each point of a dataset is labelled with its
     *  difference from the corrected stage.
     */
    public void setDiffShown(boolean value, int dataset) {
        _format(dataset).diffShown = value;
        _redraw();
    }

    /** Set the marks style of a dataset: "none", "points", "dots",
     *  "symbols" or "pixels".
     */
    public void setMarksStyle(String style, int dataset) {
        Format format = _format(dataset);
        format.marks = "none";
        for (int i = 0; i < _MARKS.length; i++) {
            if (_MARKS[i].equals(style)) format.marks = _MARKS[i];
        }
        _redraw();
    }

    /** Set the turbidity scale so that min..max NTU spans the stage range. */
    public void setNewTurbScale(double min, double max) {
        _turbScale[1] = (_yTop - _yBottom) / (max - min);
        _turbScale[0] = _yBottom - _turbScale[1] * min;
        _redraw();
    }

    /** Convert stage units to turbidity in NTU. */
    public double stageUnits2NTU(double y) {
        return (y - _turbScale[0]) / _turbScale[1];
    }

    ///////////////////////////////////////////////////////////////////
    ////                         protected methods                 ////

    /** Throw IllegalArgumentException unless the dataset exists. */
    protected void _checkDatasetIndex(int dataset) {
        if (dataset < 0 || dataset >= _points.size()) {
            throw new IllegalArgumentException("Dataset " + dataset
                + " does not exist; the plot has " + _points.size() + ".");
        }
    }

    /** Draw the box, then the datasets in PlotFlo.DISPLAY_ORDER within the
     *  plot area, then the legend.
     */
    protected void _drawPlot(Graphics graphics) {
        super._drawPlot(graphics);
        if (_lrx <= _ulx || _lry <= _uly) return;
        Graphics g = graphics.create();
        g.clipRect(_ulx, _uly, _lrx - _ulx + 1, _lry - _uly + 1);
        int n = _points.size();
        for (int i = 0; i < PlotFlo.DISPLAY_ORDER.length; i++) {
            if (PlotFlo.DISPLAY_ORDER[i] < n) _drawDataset(g, PlotFlo.DISPLAY_ORDER[i]);
        }
        for (int dataset = PlotFlo.DISPLAY_ORDER.length; dataset < n; dataset++) {
            _drawDataset(g, dataset);
        }
        g.dispose();

        FontMetrics fm = graphics.getFontMetrics();
        int y = _uly + fm.getAscent();
        for (int dataset = 0; dataset < n; dataset++) {
            String legend = _format(dataset).legend;
            if (legend == null || legend.equals("")) continue;
            int ymark = y - fm.getAscent() / 2;
            graphics.setColor(_color(dataset));
            if (_format(dataset).marks == "none") {
                graphics.drawLine(_legendX, ymark, _legendX + 10, ymark);
            } else {
                _drawMark(graphics, _legendX + 5, ymark, _format(dataset).marks, dataset);
            }
            graphics.setColor(Color.black);
            graphics.drawString(legend, _legendX + 15, y);
            y += fm.getHeight();
        }
    }

    /** The legend needs room for a mark and the longest legend. */
    protected int _legendWidth(FontMetrics fm) {
        int width = 0;
        for (int dataset = 0; dataset < _formats.size(); dataset++) {
            String legend = _format(dataset).legend;
            if (legend != null) width = Math.max(width, fm.stringWidth(legend));
        }
        return width == 0 ? 0 : width + 15;
    }

    ///////////////////////////////////////////////////////////////////
    ////                         private methods                   ////

    private Color _color(int dataset) {
        if (!_usecolor) return Color.black;
        return _COLORS[dataset % _COLORS.length];
    }

    /** Draw one dataset: lines between connected points, marks, and the
     *  bottle or difference labels.
     */
    private void _drawDataset(Graphics g, int dataset) {
        Format format = _format(dataset);
        Vector pts = (Vector) _points.elementAt(dataset);
        int prevx = 0;
        int prevy = 0;
        boolean prevShown = false;
        for (int i = 0; i < pts.size(); i++) {
            PlotPoint pt = (PlotPoint) pts.elementAt(i);
            int x = (int) x2pix(pt.x);
            boolean missing = Double.isNaN(pt.y);
            int y = missing ? _lry : (int) y2pix(pt.y);
            g.setColor(_color(dataset));
            if (!missing && prevShown && format.connected && pt.connected) {
                g.drawLine(prevx, prevy, x, y);
            }
            if (format.marks != "none") _drawMark(g, x, y, format.marks, dataset);
            prevShown = !missing;
            prevx = x;
            prevy = y;
            if (pt.x < _xMin || pt.x > _xMax) continue;

            String label = null;
            if (dataset == PlotFlo.BOTTLE && _botLabel > 0 && PlotFlo.labDat != null
                    && i < PlotFlo.labDat.size()) {
                LabData.SedRec rec = (LabData.SedRec) PlotFlo.labDat.get(i);
                if (_botLabel == PlotFormatter.BOTTLE) label = String.valueOf(rec.bottle);
                else if (_botLabel == PlotFormatter.DUMP) label = String.valueOf(rec.dump);
                else label = Double.isNaN(rec.ssc) ? "NA" : Util.round(rec.ssc, 0);
            } else if (format.diffShown && !missing && dataset != PlotFlo.STG_COR) {
                double stage = _nearestStage(pt.x);
                if (!Double.isNaN(stage)) label = Util.round(pt.y - stage, 3);
            }
            if (label != null) {
                g.setColor(Color.black);
                g.drawString(label, x + 4, y - 4);
            }
        }
    }

    /** Draw a mark centred at x, y. */
    private void _drawMark(Graphics g, int x, int y, String marks, int dataset) {
        if (marks == "pixels") {
            g.fillRect(x, y, 1, 1);
        } else if (marks == "dots") {
            g.fillRect(x - 1, y - 1, 2, 2);
        } else if (marks == "points") {
            g.fillOval(x - 2, y - 2, 4, 4);
        } else if (marks == "symbols") {
            switch (dataset % 5) {
            case 0:
                g.drawOval(x - 3, y - 3, 6, 6);
                break;
            case 1:
                g.drawRect(x - 3, y - 3, 6, 6);
                break;
            case 2:
                g.drawPolygon(new int[] {x - 3, x, x + 3}, new int[] {y + 3, y - 3, y + 3}, 3);
                break;
            case 3:
                g.drawPolygon(new int[] {x - 3, x, x + 3, x}, new int[] {y, y - 3, y, y + 3}, 4);
                break;
            default:
                g.drawLine(x - 3, y - 3, x + 3, y + 3);
                g.drawLine(x - 3, y + 3, x + 3, y - 3);
            }
        }
    }

    /** Return the format of a dataset, making the datasets up to it when
     *  they do not exist yet.
     */
    private Format _format(int dataset) {
        while (_points.size() <= dataset) {
            _points.addElement(new Vector());
            Format format = new Format();
            format.connected = _connected;
            _formats.addElement(format);
        }
        return (Format) _formats.elementAt(dataset);
    }

    /** Return the corrected stage of the record nearest in time to x. */
    private double _nearestStage(double x) {
        if (PlotFlo.STG_COR >= _points.size()) return Double.NaN;
        Vector pts = (Vector) _points.elementAt(PlotFlo.STG_COR);
        if (pts.size() == 0) return Double.NaN;
        int low = 0;
        int high = pts.size() - 1;
        while (high - low > 1) {
            int mid = (low + high) / 2;
            if (((PlotPoint) pts.elementAt(mid)).x < x) low = mid;
            else high = mid;
        }
        PlotPoint lowpt = (PlotPoint) pts.elementAt(low);
        PlotPoint highpt = (PlotPoint) pts.elementAt(high);
        return (x - lowpt.x <= highpt.x - x) ? lowpt.y : highpt.y;
    }

    ///////////////////////////////////////////////////////////////////
    ////                         inner classes                     ////

    /** How a dataset is drawn. */
    private static class Format {
        String marks = "points";
        boolean connected = true;
        boolean diffShown = false;
        String legend = "";
    }

    ///////////////////////////////////////////////////////////////////
    ////                         variables                         ////

    /** The datasets: a Vector of Vectors of PlotPoint. */
    protected Vector _points = new Vector();

    /** The codes of the records: row 0 turbidity, row 1 stage. */
    protected String[][] _codes = new String[2][0];

    private Vector _formats = new Vector();
    private boolean _connected = true;
    private int _botLabel = PlotFormatter.NONE;

    private static final String[] _MARKS = {"none", "points", "dots", "symbols", "pixels"};

    private static final Color[] _COLORS = {
        new Color(210, 0, 0),      // corrected turbidity
        new Color(0, 0, 220),      // corrected stage
        new Color(255, 150, 150),  // raw turbidity
        new Color(130, 170, 255),  // raw stage
        Color.black,               // bottles
        new Color(230, 120, 0),    // manual stages
        new Color(0, 150, 150),
        new Color(150, 0, 150),
        new Color(120, 80, 0)
    };
}
