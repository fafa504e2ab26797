/*
 * Builds a three-part Swing form that edits a plot's title, axis labels, date, stage and turbidity
 * ranges, per-dataset mark, line, label and difference options, and grid and colour flags. The
 * constructor first records every current setting, then fills the three Query panels from them and
 * attaches listeners that push each edit to the plot at once and repaint it. openModal shows the
 * panel in a dialog and then calls either apply, which rereads every widget and pushes all values
 * again, or restore, which writes the recorded settings back. Both restore and the per-point
 * connected handling depend on the snapshot taken in the constructor.
 */
package ptolemy.plot;

import RSL.Util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JPanel;

import ptolemy.gui.ComponentDialog;
import ptolemy.gui.Query;
import ptolemy.gui.QueryListener;

//// PlotFormatter

/**
 Dialog boxes for formatting a plot.

 */
public class PlotFormatter extends JPanel
{
    /**
     Create a panel for customization of the plot by the user.
     @param bplot The PlotBox to be operated upon.
    */
    public PlotFormatter(PlotBox bplot) {
        _bplot = bplot;
        // The argument must really be a Plot or this cast throws ClassCastException; both fields
        // then refer to the same object, used through PlotBox or Plot methods as needed.
        _plot = (Plot) _bplot;
        setLayout(new BorderLayout());
        _wideQuery = new Query();
        add(_wideQuery,BorderLayout.WEST);
        _bottomQuery = new Query();
        add(_bottomQuery,BorderLayout.SOUTH);
        _narrowQuery = new Query();
        add(_narrowQuery,BorderLayout.EAST);

                // Set up first Query panel
        _wideQuery.setTextWidth(20);
        // Each current setting is kept in an _original field before its widget is added, because
        // restore writes exactly these values back when the dialog is cancelled.
        _originalTitle = bplot.getTitle();
        _wideQuery.addLine("title","Title",_originalTitle);
        _originalYLabel = bplot.getYLabel();
        _wideQuery.addLine("ylabel","Stg Label",_originalYLabel);
        _originalY2Label = bplot.getY2Label();
        _wideQuery.addLine("y2label","Turb Label",_originalY2Label);
        _originalDateRange = bplot.getDateRange();
        // The date range is held as two strings and shown joined by a comma, the same text that is
        // later passed to read after a DateRange: prefix.
        _wideQuery.addLine("daterange","Date Range","" + _originalDateRange[0] +
            ", " + _originalDateRange[1]);
        _originalYRange = bplot.getYRange();
        _wideQuery.addLine("yrange","Stage Range",""+Util.round(_originalYRange[0],3)+
            ", "+Util.round(_originalYRange[1],3));
        _oldTurbScale = bplot.getTurbScale();
        // The turbidity range is not read from the plot but derived from the stage range as t = (y
        // - scale[0]) / scale[1]. For a stage range of 10 to 30 and a scale of {2, 4}, this gives
        // 2 to 7, which is shown rounded to whole numbers.
        _originalTRange[0] = (_originalYRange[0] - _oldTurbScale[0])/_oldTurbScale[1];
        _originalTRange[1] = (_originalYRange[1] - _oldTurbScale[0])/_oldTurbScale[1];
        _wideQuery.addLine("trange","Turbidity Range",""+Math.round(_originalTRange[0])
            +", "+Math.round(_originalTRange[1]));

        // Set up bottom query panel
        String[] marks = {"none", "points", "dots", "symbols", "pixels"};
        // Datasets at or beyond PlotFlo.NBASEVARS are offered only no marks or symbols, while the
        // others get all five mark styles.
        String[] ORmarks = {"none", "symbols"};
        // The count is fixed here: the arrays are sized by it, and apply and restore loop up to it
        // rather than up to the plot's current count.
        _numDataSets = _plot.getNumDataSets();
        _originalMarks = new String[_numDataSets];
        _originalConn =  new boolean[_numDataSets];
        _originalDiff =  new boolean[_numDataSets];
        // Each branch below adds exactly two widgets, a mark selector and one extra control, so
        // two columns put each dataset on its own row.
        _bottomQuery.setColumns(2);
        for (int i=0; i<_numDataSets; i++) {
            String origStyle = _plot.getMarksStyle(i);
            _originalMarks[i] = origStyle;
            // Widget names are a four-letter prefix plus the dataset index, such as mark0 or
            // conn2. The bottom listener relies on this to recover the index with substring(4).
            String name = "mark".concat(String.valueOf(i));
            if ((i>=0)&&(i<=3)) {
                _bottomQuery.addRadioButtons(name, PlotFlo.label[i], marks,
                    origStyle);
                boolean origConn = _plot.isConnected(i);
                _originalConn[i] = origConn;
                name = "conn".concat(String.valueOf(i));
                _bottomQuery.addCheckBox(name, "Line", origConn);
            }
            else if (i==PlotFlo.BOTTLE) {
                _bottomQuery.addRadioButtons(name, PlotFlo.label[i], marks,
                    origStyle);
                _originalBotLabel = _plot.getBotLabel();
                name = "botl".concat(String.valueOf(i));
                String[] values = new String[4];
                values[0]= "none";
                values[1] = "bottle";
                values[2] = "dump";
                values[3] = "SSC";
                // The saved label index selects the initial entry, so it must lie between 0 and 3.
                // The list order matches the NONE, BOTTLE, DUMP and SSC constants.
                _bottomQuery.addChoice(name,"Label",values,values[_originalBotLabel]);
            }
            else if (i>=PlotFlo.NBASEVARS) {
                _bottomQuery.addRadioButtons(name, PlotFlo.label[i], ORmarks,
                    origStyle);
                boolean origDiff = _plot.isDiffShown(i);
                _originalDiff[i] = origDiff;
                name = "diff".concat(String.valueOf(i));
                _bottomQuery.addCheckBox(name,"Show Diff",origDiff);
            }
        }
        // The per-point snapshot is taken before any listener exists, so it reflects the plot as
        // it was when the formatter opened. restore uses it to undo the per-point changes that
        // _setConnected makes.
        _originalConnected = null;
        _saveConnected();
        // _setConnected overwrites this plot-wide flag whenever a Line box changes, so its opening
        // value is kept here for restore.
        _originalPlotConnected = _plot.isConnected();

        // Set up third query panel
        _originalGrid = bplot.getGrid();
        _narrowQuery.addCheckBox("grid", "Stg Grid", _originalGrid);
        _originalGrid2 = bplot.getGrid2();
        _narrowQuery.addCheckBox("grid2", "Turb Grid", _originalGrid2);
        _originalColor = bplot.getColor();
        _narrowQuery.addCheckBox("color", "Use Color", _originalColor);

        // Set up widget listeners
        _wideQuery.addQueryListener(new QueryListener () {
            public void changed(String name) {
                if (name.equals("title")) {
                    _bplot.setTitle(_wideQuery.
                        getStringValue("title"));
                }
                else if (name.equals("ylabel")) {
                    _bplot.setYLabel(_wideQuery.
                        getStringValue("ylabel"));
                }
                else if (name.equals("y2label")) {
                    _bplot.setY2Label(_wideQuery.
                        getStringValue("y2label"));
                }
                else if (name.equals("daterange")) {
                    _bplot.read("DateRange: " +
                        _wideQuery.getStringValue("daterange"));
                }
                else if (name.equals("yrange") || name.equals("trange")) {
                    // Editing either range reapplies both: the stage text is read first, then the
                    // turbidity text is parsed and passed to rescale.
                    _bplot.read("YRange: " +
                        _wideQuery.getStringValue("yrange"));
                    // If the text has no usable comma or the numbers fail to parse, _tmin and
                    // _tmax keep their previous values, and rescale reuses them.
                    _parseTRange(_wideQuery.getStringValue("trange"));
                    _plot.rescale(_tmin,_tmax);
                }
                _bplot.repaint();
            }
        });
        _bottomQuery.addQueryListener(new QueryListener () {
            public void changed(String name) {
                // For example, diff6 yields dataset 6 here, before the prefix is tested.
                int dataset = Integer.parseInt(name.substring(4));
                if (name.startsWith("mark")) {
                    String choice =_bottomQuery.
                        getStringValue(name);
                    _plot.setMarksStyle(choice, dataset);
                    // With no marks on dataset 4, the bottle label selection is cleared as well,
                    // and the plot drops its labels.
                    if ((dataset==PlotFlo.BOTTLE)&&(choice.equals("none"))) {
                        String numbname = Util.replaceFirst(name,"mark","botl");
                        // setAndNotify re-enters this listener in the botl branch. Index 0 there
                        // changes no marks, so the chain ends after one nested call, and the check
                        // skips the call when the label is already none.
                        if (!"none".equals(_bottomQuery.getStringValue(numbname))) {
                        _bottomQuery.setAndNotify(numbname,"none");
                        }
                    }
                    // Only datasets 5 and up have a diff box. Hiding their marks also unticks Show
                    // Diff, and the plot stops showing the differences.
                    if ((dataset>=PlotFlo.NBASEVARS)&&(dataset<=8)&&(choice.equals("none"))) {
                        String diffname = Util.replaceFirst(name,"mark","diff");
                        // The nested call reaches the diff branch with false, which leaves the
                        // marks alone, so this also stops after one step.
                        if (_bottomQuery.getBooleanValue(diffname)) {
                        _bottomQuery.setAndNotify(diffname,"false");
                        }
                    }
                }
                else if (name.startsWith("conn")) {
                    _plot.setConnected(
                        _bottomQuery.getBooleanValue(name), dataset);
                    // _setConnected also sets the plot-wide connected flag to this box's value and
                    // rewrites every point flag of the dataset.
                    _setConnected(
                        _bottomQuery.getBooleanValue(name), dataset);
                }
                else if (name.startsWith("botl")) {
                    // getIntValue gives the index of the chosen entry, so 0 is none. The same
                    // index sets both the plot label and the scatter symbol.
                    int choice = _bottomQuery.getIntValue(name);
                _plot.setBotLabel(choice);
                _bplot.setScatterSymbol(choice);
                // A real label needs visible marks, so a dataset showing none is switched to dots.
                // The nested mark event then sees a choice other than none and changes nothing
                // more.
                if (choice != 0) {
                        String markname = Util.replaceFirst(name,"botl","mark");
                        if (_bottomQuery.getStringValue(markname).equals("none")) {
                            _bottomQuery.setAndNotify(markname, "dots");
                        }
                    }
                }
                else if (name.startsWith("diff")) {
                    boolean choice = _bottomQuery.getBooleanValue(name);
                    _plot.setDiffShown(choice, dataset);
                    if (choice) {
                        String markname = Util.replaceFirst(name,"diff","mark");
                        // Showing differences on a dataset without marks switches it to symbols,
                        // the only other style in its two-option list.
                        if (_bottomQuery.getStringValue(markname).equals("none")) {
                            _bottomQuery.setAndNotify(markname, "symbols");
                        }
                    }
                }
                _bplot.repaint();
            }
        });
        _narrowQuery.addQueryListener(new QueryListener () {
            public void changed(String name) {
                if (name.equals("grid")) {
                    _bplot.setGrid(_narrowQuery.
                        getBooleanValue("grid"));
                }
                else if (name.equals("grid2")) {
                    _bplot.setGrid2(_narrowQuery.
                        getBooleanValue("grid2"));
                }
                else if (name.equals("color")) {
                    _bplot.setColor(_narrowQuery.
                        getBooleanValue("color"));
                }
                _bplot.repaint();
            }
        });
    }

    /** Apply new parameters to the plot.
    */
    public void apply() {
        // Set Title, labels and dateRange.
        _bplot.setTitle(_wideQuery.getStringValue("title"));
        _bplot.setYLabel(_wideQuery.getStringValue("ylabel"));
        _bplot.setY2Label(_wideQuery.getStringValue("y2label"));
        // The widgets hold text, so the date and stage ranges are passed through read as commands,
        // in the same way the live listener does it.
        _bplot.read("DateRange: " +
            _wideQuery.getStringValue("daterange"));
        _bplot.read("YRange: " +
            _wideQuery.getStringValue("yrange"));

        _parseTRange(_wideQuery.getStringValue("trange"));
        _plot.rescale(_tmin,_tmax);

        // Set grid parameters
        _bplot.setGrid(_narrowQuery.getBooleanValue("grid"));
        _bplot.setGrid2(_narrowQuery.getBooleanValue("grid2"));
        _bplot.setColor(_narrowQuery.getBooleanValue("color"));

        // Set style parameters
        for (int i=0; i<_numDataSets; i++) {
            String name = "mark".concat(String.valueOf(i));
            _plot.setMarksStyle(_bottomQuery.getStringValue(name), i);
            if ((i>=0)&&(i<=3)) {
                name = "conn".concat(String.valueOf(i));
                _plot.setConnected(
                    _bottomQuery.getBooleanValue(name), i);
                // Each Line box calls _setConnected in turn, so the plot-wide flag ends with the
                // value of the highest-numbered box.
                _setConnected(
                    _bottomQuery.getBooleanValue(name), i);
            }
            else if (i==PlotFlo.BOTTLE) {
                name = "botl".concat(String.valueOf(i));
                int choice = _bottomQuery.getIntValue(name);
                _bplot.setScatterSymbol(choice);
                _plot.setBotLabel(choice);
            }
            else if (i>=PlotFlo.NBASEVARS) {
                name = "diff".concat(String.valueOf(i));
                _plot.setDiffShown(_bottomQuery.getBooleanValue(name), i);
            }
        }

        _bplot.repaint();
    }

    /**
     Open the PlotFormatter in a modal dialog.
     */
    public void openModal() {
        String[] buttons = {"Apply", "Cancel"};
        Container toplevel = _bplot.getTopLevelAncestor();

        Frame frame = null;
        // Only a Frame ancestor becomes the dialog's owner. For any other ancestor, or for none,
        // frame stays null.
        if (toplevel instanceof Frame) {
            frame = (Frame) toplevel;
        }

        ComponentDialog dialog = new ComponentDialog(frame, "Set plot format", this, buttons);

        // Any result other than Apply leads to restore, which undoes the edits that the listeners
        // already pushed to the plot.
        if (dialog.buttonPressed().equals("Apply")) {
            apply();
        }
        else {
            restore();
        }
    }

    /**
     Restore old parameters to the plot.
     */
    public void restore() {
        // Set Title, labels and so on.
        _bplot.setTitle(_originalTitle);
        _bplot.setYLabel(_originalYLabel);
        _bplot.setY2Label(_originalY2Label);
        _bplot.setDateRange(_originalDateRange[0],_originalDateRange[1]);
        _bplot.setYRange(_originalYRange[0],_originalYRange[1]);
        // The turbidity rescale uses the range derived at construction, not a reparsed one.
        _plot.rescale(_originalTRange[0],_originalTRange[1]);

        // Set grid parameters
        _bplot.setGrid(_originalGrid);
        _bplot.setGrid2(_originalGrid2);
        _bplot.setColor(_originalColor);

        // Set style parameters, for the datasets the plot has
        for (int i=0; i<=3 && i<_numDataSets; i++) {
            _plot.setMarksStyle(_originalMarks[i], i);
            _plot.setConnected(_originalConn[i], i);
        }
        int i = PlotFlo.BOTTLE;
        if (i < _numDataSets) {
            _plot.setMarksStyle(_originalMarks[i], i);
            _plot.setBotLabel(_originalBotLabel);
            // The scatter symbol is reset from the same saved label index, as in apply and in the
            // botl listener.
            _bplot.setScatterSymbol(_originalBotLabel);
        }
        for (i=PlotFlo.NBASEVARS; i<_numDataSets; i++) {
            _plot.setMarksStyle(_originalMarks[i], i);
            _plot.setDiffShown(_originalDiff[i], i);
        }
        // Running this last ensures the saved per-point flags are what remain, whatever the calls
        // above did to individual points. _setConnected also changed the plot-wide flag.
        _plot.setConnected(_originalPlotConnected);
        _restoreConnected();
        _bplot.repaint();
    }

    ///////////////////////////////////////////////////////////////////
    ////                      private methods                      ////

    /** Save the connected state of every point of every dataset.
     */
    private void _saveConnected() {
        // Need to save in case only one of them is changed.
        Vector points = _plot._points;
        _originalConnected = new boolean[points.size()][];
        // A second parallel array keeps the PlotPoint objects themselves, so restore writes each
        // flag back onto the instance it came from. Points added after this snapshot are not
        // covered.
        _originalPoints = new PlotPoint[points.size()][];
        // For each dataset...
        for(int dataset = 0; dataset < points.size(); dataset++) {
            // Points here is a set of datapoints.
            Vector pts = (Vector)points.elementAt(dataset);
            _originalConnected[dataset] = new boolean[pts.size()];
            _originalPoints[dataset] = new PlotPoint[pts.size()];
            // pt is an individual data point.
            for(int i = 0; i < pts.size(); i++) {
                PlotPoint pt = (PlotPoint)pts.elementAt(i);
                _originalConnected[dataset][i] = pt.connected;
                _originalPoints[dataset][i] = pt;
            }
        }
    }

    /**
     Set the plot's connected flag and the connected state of every point
     of the given dataset; the first point is never connected.
     */
    private void _setConnected(boolean value, int dataset) {
        Vector points = _plot._points;
        // Because this flag is plot-wide, whichever dataset was changed last decides it for the
        // whole plot.
        _plot.setConnected(value);
        // pts is a set of datapoints.
        Vector pts = (Vector)points.elementAt(dataset);
        // pt is an individual data point.
        boolean first = true;
        for(int i = 0; i < pts.size(); i++) {
            PlotPoint pt = (PlotPoint)pts.elementAt(i);
            // For value true and three points, this gives false, true, true. For false, every
            // point becomes unconnected.
            pt.connected = value && !first;
            // If value==true and i==0, this point is
            // not connected to anything.
            first = false;
        }
    }

    /**
     * Writes each saved flag back onto the PlotPoint it was read from, over the whole snapshot.
     * The arrays must already have been built by _saveConnected, which the constructor does.
     */
    private void _restoreConnected() {
       // For each dataset
       for (int dataset=0; dataset<_originalPoints.length; dataset++) {
            // For each point
            for(int i = 0; i < _originalPoints[dataset].length; i++) {
                PlotPoint pt = _originalPoints[dataset][i];
                pt.connected = _originalConnected[dataset][i];
            }
        }
    }

    /**
     * Parse the turbidity range "min, max" into _tmin and _tmax.
     */
    private void _parseTRange(String line) {
        int comma = line.indexOf(",", 0);
        // A comma at index 0 gives no minimum, and a missing comma gives -1; both leave the bounds
        // unchanged. For "5, 20", the trimmed parts give 5.0 and 20.0.
        if (comma>0){
            String min = line.substring(0,comma).trim();
            String max = line.substring(comma+1).trim();
            try {
                _tmin = Double.parseDouble(min);
                // If the minimum parses but the maximum fails, _tmin has already been updated
                // while _tmax keeps its old value, because the exception is caught only after the
                // first assignment.
                _tmax = Double.parseDouble(max);
            }
            catch(NumberFormatException e) {}
        }
    }

    ///////////////////////////////////////////////////////////////////
    ////                         variables                         ////
    protected final PlotBox _bplot;
    protected final Plot _plot;
    /**
     * These label indices follow the order of the Label choice list built in the constructor:
     * none, bottle, dump, SSC.
     */
    public final static int NONE = 0;
    public final static int BOTTLE = 1;
    public final static int DUMP = 2;
    public final static int SSC = 3;
    private Query _wideQuery;
    private Query _narrowQuery;
    private Query _bottomQuery;
    private String _originalTitle;
    private String _originalYLabel;
    private String _originalY2Label;
    private String _originalXTicksSpec;
    private String _originalYTicksSpec ;
    private double[] _originalYRange;
    private double[] _oldTurbScale;
    /**
     * Allocated here because the constructor writes its two entries directly instead of assigning
     * a new array.
     */
    private double[] _originalTRange = new double[2];
    /**
     * These hold the last successfully parsed turbidity bounds and are what rescale receives, both
     * in the listener and in apply.
     */
    private double _tmin;
    private double _tmax;
    private Vector[] _originalXTicks;
    private Vector[] _originalYTicks;
    private String[] _originalMarks;
    private boolean[] _originalConn;
    private boolean[] _originalDiff;
    private int _numDataSets;
    private boolean _originalGrid;
    private boolean _originalGrid2;
    private boolean _originalColor;
    private int _originalBotLabel;
    /**
     * Indexed by dataset and then by point, parallel to _originalPoints.
     */
    private boolean[][] _originalConnected;
    private boolean _originalPlotConnected;
    private PlotPoint[][] _originalPoints;
    private String[] _originalDateRange;
}
