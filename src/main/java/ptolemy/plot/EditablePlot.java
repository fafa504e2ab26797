package ptolemy.plot;

import RSL.HelpFrame;
import RSL.MathExpression;
import RSL.TextReader;
import RSL.Util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** A plot whose datasets can be edited interactively with the mouse
 *  and the keyboard, with undo and redo of each edit.
 */
public class EditablePlot extends Plot
{	
//////////////////// full public variables ///////////////////////
	public static XYmonitor xymon;
	public boolean edited;  // Flag signaling if plot has been edited


///////////////////////// constructors ////////////////////////////
	/**  Create an object to display interactive graphs.
	 */
	public EditablePlot() {
		super();
		// Each new plot replaces the shared static monitor.
		xymon = new XYmonitor();
		addMouseListener(new EditMouseListener());
     	addMouseMotionListener(new ModifyListener());	
		addKeyListener(new EditKeyListener());
	}

	/** Add a listener for edits. If the argument is already
	 *  on the list of listeners, do not add it again.
	 *  @param listener The listener to add.
	 */
	public void addEditListener(EditListener listener) {
		// The list is created on first use, and a listener already on it is not added twice.
		if (_editListeners == null) {
			_editListeners = new Vector();
		} else if (_editListeners.contains(listener)) {
			return;
		}
		_editListeners.addElement(listener);
	}

	/** Erase the two edit boundaries and mark them as unset (-1). */
	public synchronized void clearBoundaries() {
		Graphics graphics = getGraphics();
		graphics.setColor(_background);
		double x0 = _editBoundary[0];
		// A value of -1 marks an unset boundary. A set one is erased by drawing over it in the
		// background color.
		if (x0 > 0.0) {
			int oldx = (int) x2pix(x0);
			graphics.drawLine(oldx, _lry, oldx, _uly);
		}
		double x1 = _editBoundary[1];
		if (x1 > 0.0) {
			int oldx = (int) x2pix(x1);
			graphics.drawLine(oldx, _lry, oldx, _uly);
		}
		_editBoundary[0] = -1.0;
		_editBoundary[1] = -1.0;
		_plotImage = null;
		repaint();
	}

	/** Return the data in the specified data set.  The returned
	 *  array of doubles has 2 rows. The first row is x (time) and
	 *  the second row is y (variable).
	 *  @param dataset The dataset index, starting from 0 for the first dataset.
	 */
	public double[][] getData(int dataset) {
		_checkDatasetIndex(dataset);
		Vector pts = (Vector)_points.elementAt(dataset);
		int size = pts.size();
		double[][] result = new double[2][size];
		for (int i = 0; i < size; i++) {
			PlotPoint pt = (PlotPoint)pts.elementAt(i);
			result[0][i] = pt.x;
			result[1][i] = pt.y;
		}
		return result;
	}

	/** Return the y data in the specified data set.
	 *  @param dataset The dataset index, starting from 0 for the first dataset.
	 */
	public double[] getYData(int dataset) {
		_checkDatasetIndex(dataset);
		Vector pts = (Vector)_points.elementAt(dataset);
		int size = pts.size();
		double[] result = new double[size];
		for (int i = 0; i < size; i++) {
			PlotPoint pt = (PlotPoint)pts.elementAt(i);
			result[i] = pt.y;
		}
		return result;
	}

	/** Return the index of the current dataset available for editing.
	 */
	public int getEditable() {
		return _dataset;
	}

	/** Move the currently active boundary by the given number of
	 *  recording intervals and redraw it.
	 */
	public synchronized void nudgeBoundary(int num) {
		Graphics graphics = getGraphics();
		graphics.setColor(_background);
		double xwas = _editBoundary[_currentBoundary];
		if (xwas > 0.0) {
			int oldx = (int) x2pix(xwas);
			graphics.drawLine(oldx, _lry, oldx, _uly);
		}
		_boundaryIndex[_currentBoundary] +=num;
		// The data index and the x position move together by whole recording intervals. For
		// example, num = -1 with interval 0.25 h moves back one record and 0.25 h.
		_editBoundary[_currentBoundary] += (num * PlotFlo.interval);
		int xloc = (int) x2pix(_editBoundary[_currentBoundary]);
		graphics.setColor(Color.green);
		graphics.drawLine(xloc, _lry, xloc, _uly);
		graphics.setColor(_background);
		_plotImage = null;
		repaint();
	}

	/** Create a frame and show a file object representing html code.
	 *	@param FFFile A File representing the field form html.
	 */
	public void showFF(File FFFile) {
		if(FFFile != null) {
			try {
				URL ffURL = FFFile.toURL();
				HelpFrame ff
					= new HelpFrame(FFFile.getName(), ffURL);
				PlotFlo.desktop.add(ff);
				ff.toFront();
			} catch(Exception e) {
				JOptionPane.showMessageDialog(this,
					"Sorry. Unable to display field form.");
			}
		}
		PlotFlo.setFocusOnPlot();
	}

	/** Make a table in a file and show a file object representing html code.
	 *	@param FFFile A File representing a raw field form html file.
	 *	@param hrs The time in hours.
	 */
	public void showFF(File FFFile, double hrs) {
		if(FFFile == null) return;
		File TempFile = FieldForm.makeHTML(FFFile, hrs);
		if(TempFile != null) {
			try {
				URL ffURL = TempFile.toURL();
				HelpFrame ff
					= new HelpFrame(FFFile.getName(), ffURL);
				PlotFlo.desktop.add(ff);
				Thread.sleep(100);
				ff.goToReference("Start");
				ff.toFront();
			} catch(Exception e) {
				JOptionPane.showMessageDialog(this,
					"Sorry. Unable to display field form.\n"
					+ e.getMessage());
				e.printStackTrace();
			}
		}
		PlotFlo.setFocusOnPlot();
	}

	/** Display the help file.
	 */
	public void showHelp() {
		URL index = ClassLoader.getSystemResource("HelpFile.html");
		HelpFrame hf = new HelpFrame("How to Use the Adjuster Program", index);
		PlotFlo.desktop.add(hf);
		PlotFlo.setFocusOnPlot();
		hf.toFront();
	}

	/** Interpolate to fill in missing data in the currently selected plot.
	 *	Replace the data between the current two boundaries with linearly
	 *	interpolated data.
	 */
	public synchronized void interpolate() {
		if(_noEditSegment()) return;
		int index1 = _boundaryIndex[0];
		int index2 = _boundaryIndex[1];
		int firstIndex = Math.min(index1, index2);
		int lastIndex = Math.max(index1, index2);
		double[] savedYData = getYData(_dataset);
		double firstY = savedYData[firstIndex];
		double lastY = savedYData[lastIndex];
		Vector pts = (Vector)_points.elementAt(_dataset);
		// Both end points are left unchanged. For example, indices 10 to 14 with y from 2 to 4
		// give y = 2.5 at index 11.
		for(int i = firstIndex + 1; i < lastIndex; i++) {
			PlotPoint pt = (PlotPoint) pts.elementAt(i);
			pt.y = firstY  + (lastY - firstY)
				* (i - firstIndex) / (lastIndex - firstIndex); 
		}
		edited = true;
		_plotImage = null;
		repaint();
		if(_scatterplot != null) {
			_scatterplot.redraw();
		}
		int nChanged = lastIndex - firstIndex + 1;
		_remember(_dataset, firstIndex, savedYData, nChanged);
		for(int i = 1; i < nChanged-1; i++) {
			_codes[_dataset][firstIndex+i] = "5";
		}
		// Interior points are coded "5". End points keep their codes unless they are "-1", which
		// becomes "0".
		if(_codes[_dataset][firstIndex].equals("-1")) {
			_codes[_dataset][firstIndex] = "0";
		}
		if(_codes[_dataset][firstIndex + nChanged - 1].equals("-1")) {
			_codes[_dataset][firstIndex + nChanged - 1] = "0";
		}
	}
					
	/** Reconstruct the data between the boundary lines from the values
	 *	recorded over the same period at a reference station, chosen
	 *	in a dialog. Dataset 0 is reconstructed from the reference
	 *	turbidity; dataset 1 is reconstructed from the reference
	 *	discharge and then back-calculated to stage. A preview shows
	 *	the result and reopens the dialog; cancelling undoes the preview.
	 */
	public synchronized void reconstruct() {
		if(_noEditSegment()) return;
		if(PlotFlo.stn.equals("arf") || PlotFlo.stn.equals("que")) {
			JOptionPane.showMessageDialog(this,
				"Sorry. Stage reconstructions from discharge are\n "
				+ "impossible for stations without rating equations.");
			return;
		}
		if(_rd == null) {
			_rd = new ReconDialog(new JFrame(), true);
		}
		_rd.show();
		int method = _rd.getMethod();
		int button = _rd.getButton();
		if(button == 0) {
			// Cancelling after a preview undoes the preview.
			if(_previewed) undo();
			_previewed = false;
			return;
		}
		File refFile = _rd.getRefFile();
		// The station is taken from the first three characters of the reference file name, so
		// shorter names throw.
		_refStn = refFile.getName().substring(0, 3);
		// The dialog lag is in minutes, e.g. 15 gives 900,000 ms.
		long lag = 60000L * _rd.getLag();
		// Button 2 with the same station, lag and method as the shown preview accepts the preview
		// as it stands.
		if(button == 2
			&& _previewed
			&& _refStn.equals(_lastRefStn)
			&& lag == _lastLag
			&& method == _lastMethod) {
			_previewed = false;
			return;
		}
		// Reference data are reread only when the station or lag changed or nothing is previewed.
		// A change of method alone reuses _refdata.
		if(!_previewed || !_refStn.equals(_lastRefStn) || lag != _lastLag) {
			double b1 = Math.min(_editBoundary[0], _editBoundary[1]);
			double b2 = Math.max(_editBoundary[0], _editBoundary[1]);
			// Boundaries are in hours and Date wants milliseconds, e.g. 2.5 h gives 9,000,000 ms
			// plus the lag. The extra second on each side keeps records lying exactly on a
			// boundary.
			Date sdate = new Date((long)(3.6e6*b1) + lag - 1000);
			Date edate = new Date((long)(3.6e6*b2) + lag + 1000);
			TextReader reader = Util.openInFile(refFile);
			try {
				_refdata = new FloData(reader, sdate, edate);
			} catch(IOException e) {
				JOptionPane.showMessageDialog(this, e.toString());
				return;
			}
			if(_refdata.interval != PlotFlo.interval) {
				JOptionPane.showMessageDialog(this,
					"Recording intervals do not match. Cannot reconstruct.");
				return;
			}
		}
		_lastRefStn = _refStn;
		_lastMethod = method;
		_lastLag = lag;
		int n = _refdata.size();
		int index1 = _boundaryIndex[0];
		int index2 = _boundaryIndex[1];
		int firstIndex = Math.min(index1, index2);
		int lastIndex = Math.max(index1, index2);
		// The reference segment must hold exactly one record per point from firstIndex to
		// lastIndex inclusive.
		if(lastIndex - firstIndex + 1 != n) {
			JOptionPane.showMessageDialog(this,
				"Segments differ in number of records. Cannot reconstruct.");
			return;
		}
		double[] savedYData = getYData(_dataset);
		double firstY = savedYData[firstIndex];
		double lastY = savedYData[lastIndex];
		Flo flodatum = (Flo)PlotFlo.flodata.get(firstIndex);
		double[] newY = _calcY(firstY, lastY, method, flodatum.sdr);
		Vector pts = (Vector)_points.elementAt(_dataset);
		for(int i = firstIndex + 1; i < lastIndex; i++) {
			PlotPoint pt = (PlotPoint) pts.elementAt(i);
			pt.y = newY[i - firstIndex];
		}
		// The undo entry is recorded only on the first pass, so after one or more previews it
		// still holds the values from before any preview. Cancelling with undo() then
		// restores the original data.
		if(!_previewed) {
			_remember(_dataset, firstIndex, savedYData, n);
		}
		for(int i = 1; i < n-1; i++) {
			_codes[_dataset][firstIndex+i] = "6";
		}
		if(_codes[_dataset][firstIndex].equals("-1")) {
			_codes[_dataset][firstIndex] = "0";
		}
		if(_codes[_dataset][firstIndex + n - 1].equals("-1")) {
			_codes[_dataset][firstIndex + n-1] = "0";
		}
		edited = true;
		_plotImage = null;
		repaint();
		if(_scatterplot != null) {
			_scatterplot.redraw();
		}
		// Button 1 is a preview: the dialog reopens through recursion, and the next choice
		// accepts, recomputes or cancels it.
		if(button == 1) {
			_previewed = true;
			reconstruct();
		} else {
			_previewed = false;
		}
		return; 
	}
										
	/***** PRIVATE METHOD USED BY RECONSTRUCT *****
	 */
	private double[] _calcY(double firstY, double lastY,
			int method, MathExpression me) {
		int n = _refdata.size();
		double[] y = new double[n];
		double y1;
		double y2;
		double x1;
		double x2;
		if(_dataset == PlotFlo.TURB_COR) {
			y1 = firstY;
			y2 = lastY;
			// For turbidity the reference values are turned into stage units so they are on the
			// same scale as the plotted y. For stage, the end stages are turned into discharge to
			// match the reference q.
			x1 = ntu2StageUnits(((Flo)_refdata.get(0)).turbCorr);
			x2 = ntu2StageUnits(((Flo)_refdata.get(n - 1)).turbCorr);
		} else if (_dataset == PlotFlo.STG_COR) {
			y1 = Flo.qcalc(firstY, PlotFlo.stn, PlotFlo.hyear, me);
			y2 = Flo.qcalc(lastY, PlotFlo.stn, PlotFlo.hyear, me);
			x1 = ((Flo)_refdata.get(0)).q;
			x2 = ((Flo)_refdata.get(n - 1)).q;
		} else {
			JOptionPane.showMessageDialog(this,
				"You should never see this message");
			return y;
		}
		boolean rawDataFound = false;
		double x;
		double ax = 1;	//areas of the reference and current stations
		double ay = 1;
		if(_dataset == PlotFlo.STG_COR && method == 3) {
			ay = PlotFlo.areaList.getArea(PlotFlo.stn);
			ax = PlotFlo.areaList.getArea(_refStn);
		}
		for(int i = 1; i < n - 1; i++) {
			Flo flo = (Flo)_refdata.get(i);
			if(_dataset == PlotFlo.TURB_COR && flo.turbCode.equals("-1")) {
				rawDataFound = true;
			}
			if(_dataset == PlotFlo.STG_COR && flo.stgCode.equals("-1")) {
				rawDataFound = true;
			}
			if(_dataset == PlotFlo.TURB_COR) {
				x = ntu2StageUnits(flo.turbCorr);
			} else if(_dataset == PlotFlo.STG_COR) {
				x = flo.q;
			} else {
				JOptionPane.showMessageDialog(this,
				"You should never see this message");
				return y;
			}
			// Method 0 maps x linearly between the end pairs. For example, x1 = 10, x2 = 20, y1 =
			// 1, y2 = 3 and x = 15 give 2. Equal end x values give NaN.
			if(method == 0) {
				if(x2 == x1) {
					y[i] = Float.NaN;
				} else {
					y[i] = y1 + (y2 - y1)*(x - x1)/(x2 - x1);
				}
			} else if (method == 1) {
				if(x2 == x1) {
					y[i] = Float.NaN;
				} else {
					y[i] = x*(y1/x1
						+ (y2/x2 - y1/x1)*(x - x1)/(x2 - x1));
				}
			} else if (method == 2) {
				y[i] = x*(y1/x1
					+ (y2/x2 - y1/x1)*i/(n-1));
			} else if(method == 3) {
				double xx1 = x1/ax;
				double xx2 = x2/ax;
				double yy1 = y1/ay;
				double yy2 = y2/ay;
				y[i] = (x/ax + yy1 - xx1
					+ (yy2 - xx2 - (yy1 - xx1))*i/(n-1))*ay;
			}
		}
		// The end points are restored before back-calculation because each stage is solved
		// starting from the previous stage, y[i - 1], so y[0] must already hold a stage rather
		// than a discharge.
		y[0] = firstY;  // restore end points;
		y[n - 1] = lastY;
		if(_dataset == PlotFlo.STG_COR) {	//back-calculate stages from discharges
			_allConverged = true;
			_negatives = false;
			// Each solve uses the stage just computed for the point before it as its starting
			// guess, so this loop must run in index order.
			for(int i = 1; i < n - 1; i++) {
				y[i] = backCalc(y[i], y[i - 1], me);
			}
			if(_negatives)JOptionPane.showMessageDialog(this,
				"Zero stages were inserted for some\n"
					+ "reconstructed discharges that were negative");
			if(!_allConverged)JOptionPane.showMessageDialog(this,
				"Missing values were inserted for some stage values\n"
					+ "that could not be back-calculated");
		}
		return y;
	}
	
	/*****  BACK CALCULATE STAGE
	 * uses Newton's method with a numerical derivative; returns NaN if it
	 * fails to converge in nLimit steps
	 */
	public double backCalc(double y, double x1, MathExpression me) {
		// A negative discharge has no stage; 0 is returned and the caller warns once through
		// _negatives.
		if(y < 0) {
			_negatives = true;
			return 0.0;
		}
		double xLimit = .0005;
		// With fLimit 0 the residual test can never pass, so convergence is decided only by a step
		// smaller than xLimit.
		double fLimit = 0;
		int nLimit = 50;
		String stn = PlotFlo.stn;
		int hy = PlotFlo.hyear;
		double dx = .001;
		for(int n = 0; n < nLimit; n++) {
			double f1 = Flo.qcalc(x1, stn, hy, me) - y;
			if(Math.abs(f1) < fLimit) return x1;
			// This is a forward difference over dx = .001. The Newton step is x2 = x1 -
			// f1/(df/dx), e.g. f1 = 0.2 and df = 0.001 give a step of -0.2.
			double df = Flo.qcalc(x1 + dx, stn, hy, me) - y - f1;
			if(df == 0) return Double.NaN;
			double df1 = df/dx;
			double x2 = x1 - f1/df1;
			if(Math.abs(x2 - x1) < xLimit) return x2;
			x1 = x2;
		}
		_allConverged = false;
		return Float.NaN;
	}
	
	/** Reimplement the last undone edit
	 */
	public void redo() {
		if(_redoStack.empty()) return;
		Object[] saved = (Object[]) _redoStack.pop();
		_undoStack.push(_swapData(saved));
		_plotImage = null;
		repaint();
		if(_scatterplot != null) {
			_scatterplot.redraw();
		}
		_notifyListeners(_dataset);
	}

	/** Remove an edit listener from the plot.
	 *  @param listener The listener to remove.
	 */
	public void removeEditListener(EditListener listener) {
		if (_editListeners == null) {
			return;
		}
		_editListeners.removeElement(listener);
	}

	/** Replace the data between the current two boundaries according
	 *	to the specified code. Codes "0" and "1" restore the raw values,
	 *	"2" sets the values missing, and "round" rounds turbidity to the
	 *	nearest NTU or stage to .001 without changing the codes.
	 *	If rawOnly is true, only data with a current code of 1 or less
	 *	are replaced.
	 */
	public synchronized void replaceData(String code, boolean rawOnly) {
		if(_noEditSegment()) return;
		int index1 = _boundaryIndex[0];
		int index2 = _boundaryIndex[1];
		int firstIndex = Math.min(index1, index2);
		int lastIndex = Math.max(index1, index2);
		double[] savedYData = getYData(_dataset);
		Vector pts = (Vector)_points.elementAt(_dataset);
		Vector rawpts;
		// Datasets 2 and 3 hold the raw values for datasets 0 and 1, read at the same index.
		if(_dataset == PlotFlo.TURB_COR) {
			rawpts = (Vector)_points.elementAt(PlotFlo.TURB_RAW);
		} else {
			rawpts = (Vector)_points.elementAt(PlotFlo.STG_RAW);
		}
		for(int i = firstIndex; i <= lastIndex; i++) {
			PlotPoint pt = (PlotPoint) pts.elementAt(i);
			PlotPoint rawpt = (PlotPoint) rawpts.elementAt(i);
			int oldCode = Integer.parseInt(_codes[_dataset][i].trim());
			// With rawOnly set, only points whose code parses to 1 or less are changed, and the
			// codes must be integer strings.
			if(!rawOnly || oldCode <= 1) {
				if(code.equals("0") || code.equals("1")) {
					pt.y = rawpt.y;
				} else if (code.equals("2")) {
					pt.y = Double.NaN;
				} else if (code.equals("round")) {
					if(_dataset == PlotFlo.TURB_COR) {
						// Turbidity is rounded in NTU and then converted back to stage units.
						pt.y = ntu2StageUnits(Math.round(stageUnits2NTU(pt.y)));
					} else if(_dataset == PlotFlo.STG_COR) {
						pt.y = Util.decimalRound(pt.y, 3);
					}
				}
			}
		}
		edited = true;
		_plotImage = null;
		repaint();
		if(_scatterplot != null) {
			_scatterplot.redraw();
		}
		int nChanged = lastIndex - firstIndex + 1;
		_remember(_dataset, firstIndex, savedYData, nChanged);
		// Rounding changes values but keeps the codes.
		if(code.equals("round")) return;
		for(int i = 0; i < nChanged; i++) {
			int oldCode = Integer.parseInt(_codes[_dataset][i].trim());
			if(!rawOnly) {
				_codes[_dataset][firstIndex + i] = code;
			} else {
				oldCode = Integer.parseInt(
					_codes[_dataset][firstIndex + i].trim());
				if(oldCode <= 1) {
					_codes[_dataset][firstIndex + i] = code;
				}
			}
		}
	}

	/** Set the index of the data set to be editable.
	 *  @param dataset The index of a dataset, starting from zero, or negative
	 *  		for no editing.
	 */
	public void setEditable(int dataset) {
		if (dataset >= 0) {
			_checkDatasetIndex(dataset);
			requestFocus();
		}
		_dataset = dataset;
	}

	/** Undo the last edit operation.
	 */
	public synchronized void undo() {
		if(_undoStack.empty()) return;
		Object[] saved = (Object[]) _undoStack.pop();
		_redoStack.push(_swapData(saved));
		_plotImage = null;
		repaint();
		if(_scatterplot != null) {
			_scatterplot.redraw();
		}
		_notifyListeners(_dataset);
	}


	public class EditMouseListener implements MouseListener {

		/**  Respond to mouse clicks
		 *  with meta (without shift), display the field form near this point
		 *  with shift-control, shift with prorating by data value
		 *  with shift, shift with linear prorating
		 *  with control, shift the selected data set
		 *  with nothing, set the editing boundary at the location of the click
		 *  Here, 'meta' is the right button of the mouse.
		 */
		public void mouseClicked(MouseEvent event) {
			if(SwingUtilities.isRightMouseButton(event)) {
				if(!event.isShiftDown()) {
					_showFieldForm(event);
				}
			} else if (event.isShiftDown()) {
				if(event.isControlDown()) {
					_shiftData(event, 2);
				} else {
					_shiftData(event, 1);
				}
			} else if (event.isControlDown()) {
				_shiftData(event, 0);
			} else {
				_setBoundary(event);
			}
		}

		public void mouseEntered(MouseEvent event) {
			
		}

		public void mouseExited(MouseEvent event) {
			
		}

		public void mousePressed(MouseEvent event) {
			// Shift with the right button starts a drag edit, and releasing the right button ends
			// it. Java sets no meta flag on a right press or drag, so the button itself is tested.
			if(SwingUtilities.isRightMouseButton(event) && event.isShiftDown()) {
				_editStart(event.getX(), event.getY());
			}
		}

		public void mouseReleased(MouseEvent event) {
			if(SwingUtilities.isRightMouseButton(event)) {
				_edit(event.getX(), event.getY());
			}
		}
	}

	public class ModifyListener implements MouseMotionListener {

		public void mouseDragged(MouseEvent event) {
			if(SwingUtilities.isRightMouseButton(event)) {
				_editPoint(event.getX(), event.getY());
			}
		}

		public void mouseMoved(MouseEvent event) {
			double hours = pix2x(event.getX());
			// Half a minute, 30,000 ms, is added to the time shown.
			date.setTime((long)(3.6e6*hours + 3.0e4));
			dateStr = PlotBox._ddMMMyyyy.format(date);
			xymon.timeLabel.setText("time: ".concat(dateStr));
			int floIndex = _floIndex(hours);
			Flo flodatum = (Flo)PlotFlo.flodata.get(floIndex);
			dumpStr = Integer.toString(flodatum.dump);
			xymon.dumpLabel.setText("dump: ".concat(dumpStr));
			stg = pix2y(event.getY());
			stgStr = Util.round(stg, 3);
			xymon.stageLabel.setText("stage: ".concat(stgStr));
			// Turbidity is recovered from the cursor height by inverting the linear scale offset
			// _turbScale[0] and slope _turbScale[1].
			turb = (stg - _turbScale[0])/_turbScale[1];
			turbStr = Integer.toString((int)(Math.round(turb)));
			xymon.turbLabel.setText("turbidity: ".concat(turbStr));
		}
		
		Date date = new Date();
		String stgStr;
		String turbStr;
		String dateStr;
		String dumpStr;
		double stg;
		double turb;
	}


	/** PRIVATE METHOD USED BY the edit operations to check that a dataset
	 *  is selected and that editing boundaries exist.
	 */
	private synchronized boolean _noEditSegment() {
		if(_dataset < 0) {
			JOptionPane.showMessageDialog(this,
				"Please select a dataset and retry.");
			return true;
		}
		if(_editBoundary[0] < 0 || _editBoundary[1] < 0) {
			JOptionPane.showMessageDialog(this,
			"Please specify edit boundaries and retry.");
			return true;
		}
		return false;
	}

	/** PRIVATE METHOD USED BY REPLACE etc. to remember old values
	 */
	private synchronized void
			_remember(int dataset, int firstIndex, double[] yData, int nChanged) {
		Object [] save = new Object[4];
		save[0] = new Integer(dataset);
		save[1] = new Integer(firstIndex);
		save[2] = new double[nChanged];
		save[3] = new String[nChanged];
		System.arraycopy(yData, firstIndex, save[2], 0, nChanged);
		System.arraycopy(_codes[_dataset], firstIndex, save[3], 0, nChanged);
		_undoStack.push(save);
		// Any new edit discards the redo history.
		_redoStack.clear();
		_notifyListeners(_dataset);
	}

//////////////////////// private methods //////////////////////
	/** PRIVATE METHOD USED while dragging to extend the edit trace
	 *	from the last edit point to the given location.
	 *  @param x x pixel location at which the modification ends.
	 *  @param y y pixel location at which the modification ends.
	 */
	private synchronized void _editPoint(int x, int y) {
		if(_dataset < 0 || !_dragging) return;
		Graphics graphics = getGraphics();
		if (y > _lry) y = _lry;
		if (y < _uly) y = _uly;
		if (x > _lrx) x = _lrx;
		if (x < _ulx) x = _ulx;
		// Only motion to the right of the last recorded column is traced, and the first y set for
		// a column is kept.
		if(x > _currentEditX && x < _lrx) {
			for(int step = _currentEditX; step <= x; step++) {
				// The offset is _lrx + 1 - length = x0 for a drag started at x0. For example, x0 =
				// 100 and _lrx = 400 give length 301 and offset 100, so step 100 maps to index 0,
				// the slot _editStart set. The x < _lrx test keeps step within the array.
				int index = step - (_lrx + 1 - _editSpecX.length);
				double proportion
						= (double)(step - _currentEditX)/(x - _currentEditX);
				int newY = (int)(_currentEditY
					+ proportion*(y - _currentEditY));
				if(!_editSpecSet[index]) {
					_editSpecX[index] = step;
					_editSpecY[index] = newY;
					_editSpecSet[index] = true;
					// Drawing in XOR mode lets the same mark be drawn again to erase it.
					graphics.setXORMode(_editColor);
					graphics.drawLine(step, newY - 1, step, newY + 1);
					graphics.setPaintMode();
				}
			}
			
			_currentEditX = x;
			_currentEditY = y;
		}
	}

	/*
	 * PRIVATE METHOD USED at the end of a drag to reset the selected data
	 * over the portion of the graph which was re-specified by dragging,
	 * deleting original data.
	 */
	private synchronized void _edit(int x, int y) {
		if(_dataset < 0 || !_dragging) return;
		_dragging = false;
		double[] savedYData = getYData(_dataset);
		if (y > _lry) y = _lry;
		if (y < _uly) y = _uly;
		if (x > _lrx) x = _lrx;
		if (x < _ulx) x = _ulx;
		_editPoint(x, y);
		Vector pts = (Vector)_points.elementAt(_dataset);
		boolean first = true;
		int firstIndex = 0;
		int lastIndex = 0;
		for(int i = 0; i < pts.size(); i++) {
			PlotPoint pt = (PlotPoint) pts.elementAt(i);
			if(pt.x >= _xMin && pt.x <= _xMax) {
				// Only points whose pixel column was traced in the drag are replaced.
				int index = (int) x2pix(pt.x) - (_lrx + 1 - _editSpecX.length);
				if(index >= 0 && index < _editSpecX.length
					&& _editSpecSet[index]) {
					if(first) {
						firstIndex = i;
						first = false;
					}
					lastIndex = i;
					pt.y = pix2y(_editSpecY[index]);
					// The y range is widened so edited points outside it stay inside the plot.
					if(pt.y < _yBottom) _yBottom = pt.y;
					if(pt.y > _yTop) _yTop = pt.y;
				}
			}
		}
		edited = true;
		_plotImage = null;
		repaint();
		if(_scatterplot != null) {
			_scatterplot.redraw();
		}
		// Every point in the range is coded "7".
		int nChanged = lastIndex - firstIndex + 1;
		_remember(_dataset, firstIndex, savedYData, nChanged);
		for(int i = 0; i < nChanged; i++) {
			_codes[_dataset][firstIndex+i] = "7";
		}
		return;
	}
		
	/*
	 *  PRIVATE METHOD USED to initiate a drag to modify a data set.
	 *  The first point is set by the argument of this method.
	 *  @param x x pixel location at which the modification begins.
	 *  @param y y pixel location at which the modification begins.
	 */
	private void _editStart(int x, int y) {
		if(_dataset < 0) return;
		_dragging = true;
		if (y > _lry) y = _lry;
		if (y < _uly) y = _uly;
		if (x > _lrx) x = _lrx;
		if (x < _ulx) x = _ulx;
		int size = (_lrx - x + 1);
		_editSpecX = new int[size];
		_editSpecY = new int[size];
		_editSpecSet = new boolean[size];
		_editSpecX[0] = x;
		_editSpecY[0] = y;
		_editSpecSet[0] = true;		
		_currentEditX = x;
		_currentEditY = y;
		Graphics graphics = getGraphics();
		graphics.setXORMode(_editColor);
		graphics.drawLine(x, y-1, x, y+1);
		graphics.setPaintMode();
	}

	/** PRIVATE METHOD USED BY undo and redo to initiate swaps of old and
	 * 	new values and old and new codes
	 * 	if undo is selected remember new data as redo data
	 * 	if redo is selected remember new data as undo data
	 */
	private synchronized Object[] _swapData(Object[] saved) {
		// The saved values and the plot values are exchanged in place. The returned array
		// therefore holds what was just replaced and can be pushed on the other stack.
		int dataset = (Integer)saved[0];
		int startIndex = (Integer)saved[1];
		double[] yData = (double[])saved[2];
		String[] qcodes = (String[])saved[3];
		_checkDatasetIndex(dataset);
		Vector pts = (Vector)_points.elementAt(dataset);
		String[] codes = _codes[dataset];
		int size = yData.length;
		int maxIndex = startIndex + size;
		for(int i = startIndex; i < maxIndex; i++) {
			PlotPoint pt = (PlotPoint) pts.elementAt(i);
			int loc = i - startIndex;
			double holdY = pt.y;
			pt.y = yData[loc];
			yData[loc] = holdY;
			String holdCode = codes[i];
			codes[i] = qcodes[loc];
			qcodes[loc] = holdCode;
		}
		return saved;
	}

	/** PRIVATE METHOD USED to tell the edit listeners that a dataset changed.
	 */
	private void _notifyListeners(int dataset) {
		if (_editListeners == null) return;
		Enumeration listeners = _editListeners.elements();
		while (listeners.hasMoreElements()) {
			((EditListener)listeners.nextElement()).editDataModified(this, dataset);
		}
	}

	/** PRIVATE METHOD USED BY mouseMoved and _setBoundary to find the index
	 *  of the flodata record nearest to a time in hours.
	 */
	private int _floIndex(double hours) {
		if(hours < PlotFlo.startHr) hours = PlotFlo.startHr;
		if(hours > PlotFlo.endHr) hours = PlotFlo.endHr;
		// Hours are clamped to the record span so the index stays within flodata. For example,
		// startHr 0, interval 0.25 and 1.1 h give round(4.4) = 4.
		return (int)Math.round((hours - PlotFlo.startHr)
			/ PlotFlo.interval);
	}

	/** PRIVATE METHOD USED BY mouseClicked to set an edit boundary at the
	 *  clicked time, snapped to the nearest flodata record. An unset
	 *  boundary is set first; when both are set, clicks alternate between
	 *  them. The boundary set becomes the current one.
	 *  @param event A mouse event inside the plot area.
	 */
	private synchronized void _setBoundary(MouseEvent event) {
		int xloc = event.getX();
		int yloc = event.getY();
		if (xloc < _ulx || xloc > _lrx || yloc > _lry || yloc < _uly) return;
		int floIndex = _floIndex(pix2x(xloc));
		int boundary;
		if(_editBoundary[0] < 0) {
			boundary = 0;
		} else if(_editBoundary[1] < 0) {
			boundary = 1;
		} else {
			boundary = 1 - _currentBoundary;
		}
		_currentBoundary = boundary;
		_boundaryIndex[boundary] = floIndex;
		_editBoundary[boundary] = ((Flo)PlotFlo.flodata.get(floIndex)).hours();
		repaint();
	}

	/** PRIVATE METHOD USED BY mouseClicked to shift the data between the
	 *  boundaries so that the point at the clicked boundary moves to the
	 *  clicked height. Option 0 shifts all points by the same amount.
	 *  Option 1 prorates the shift linearly to zero at the other boundary.
	 *  Option 2 prorates the shift in proportion to the difference between
	 *  each value and the value at the other boundary.
	 *  @param event A mouse event that specifies the vertical location.
	 */
	private synchronized void _shiftData(MouseEvent event, int option) {
		if(_noEditSegment()) return;
		int yloc = event.getY();
		if (yloc > _lry || yloc < _uly) return;
		int boundary = _checkBoundary(event.getX());
		if(boundary == -1) return;
		int index1 = _boundaryIndex[boundary];
		int index2 = _boundaryIndex[1 - boundary];
		double[] savedYData = getYData(_dataset);
		// The shift is taken from the values saved before the loop changes them.
		double shift = pix2y(yloc) - savedYData[index1];
		Vector pts = (Vector)_points.elementAt(_dataset);
		double y1 = ((PlotPoint) pts.elementAt(index1)).y;
		double y2 = ((PlotPoint) pts.elementAt(index2)).y;
		double yRange = y2 - y1;
		int indexRange = index2 - index1;
		int firstIndex = Math.min(index1, index2);
		int lastIndex = Math.max(index1, index2);
		// Prorating by value divides by the difference of the values at the boundaries.
		if(option == 2 && yRange == 0) {
			JOptionPane.showMessageDialog(this,
				"Values at both boundaries are equal. Cannot prorate the shift.");
			return;
		}
		for(int i = firstIndex; i <= lastIndex; i++) {
			PlotPoint pt = (PlotPoint) pts.elementAt(i);
			if(option == 0) {
				pt.y = pt.y + shift;
			} else if(option == 1) {
				// The factor (index2 - i)/indexRange is 1 at the clicked boundary and 0 at the
				// other in either direction. For example, index1 = 20, index2 = 10 and i = 15 give
				// (10-15)/(-10) = 0.5.
				pt.y = pt.y + shift*(index2 - i)/indexRange;
			} else if (option == 2) {
				// The factor (y2 - y)/(y2 - y1) is 1 for the value at the clicked boundary and 0
				// for values equal to the other boundary's value.
				pt.y = pt.y + shift*(y2 -pt.y)/yRange;
			}
		}
		edited = true;
		_plotImage = null;
		repaint();
		if(_scatterplot != null) {
			_scatterplot.redraw();
		}
		int nChanged = lastIndex - firstIndex + 1;
		_remember(_dataset, firstIndex, savedYData, nChanged);
		// Option 0 codes "3", option 1 codes "4" and option 2 codes "8".
		String code;
		if(option == 0) {
			code = "3";
		} else if(option == 1) {
			code = "4";
		} else {
			code = "8";
		}
		for(int i = 0; i < nChanged; i++) {
			_codes[_dataset][firstIndex + i] = code;
		}
		return;
	}
		
	private synchronized void _showFieldForm(MouseEvent event) {
		int xloc = event.getX();
		int yloc = event.getY();
		if (xloc < _ulx || xloc > _lrx || yloc > _lry || yloc < _uly) return;
		boolean done = false;
		// Only datasets from index 5 up that show marks are searched. The first point within 5
		// pixels on both axes with a positive dump opens its form and ends both loops.
		for(int dataset = PlotFlo.NBASEVARS; dataset < getNumDataSets(); dataset++) {
			if(getMarksStyle(dataset) != "none") {
				Vector pts = (Vector)_points.elementAt(dataset);
				for(int i = 0; i < pts.size(); i++) {
					PlotPoint pt = (PlotPoint) pts.elementAt(i);
					if(pt.x > _xMin && pt.x < _xMax) {
						int d0 = Math.abs(xloc - (int)x2pix(pt.x));
						int d1 = Math.abs(yloc - (int)y2pix(pt.y));
						if(d0 <= 5 && d1 <= 5) {
							int dump = ObsRec.getDump(PlotFlo.ORFile, pt.x);
							if(dump > 0) {
								showFF(FieldForm.getFile(dump), pt.x);
								done = true;
								break;
							}
						}
					}
				}
				if(done) break;
			}
		}
	}

	/** PRIVATE METHOD USED BY _shiftData to determine if boundary x pixel is
	 *  same as at least one current edit boundary x pixel , and if so,
	 *  which boundary that is.  Return -1 for neither, 0 for boundary0, 1
	 *  for boundary1.
	 *  @param x The x pixel location of the mouse click.
	 */
	private int _checkBoundary(int x) {
		if(_editBoundary[0] < 0 || _editBoundary[1] < 0) {
			JOptionPane.showMessageDialog(this, "You must define both "
				+ "boundaries before making an adjustment");
			return -1;
		}
		int d0 = Math.abs(x - (int)x2pix(_editBoundary[0]));
		int d1 = Math.abs(x - (int)x2pix(_editBoundary[1]));
		// A click must fall within 5 pixels of a boundary. When both are equally near it is
		// rejected.
		if(d0 > 5 && d1 > 5) {
			JOptionPane.showMessageDialog(this,
				"Please click within 5 pixels of a boundary");
			return -1;
		} else if(d0 < d1) {
			return 0;
		} else if (d1 < d0) {
			return 1;
		} else {	//Both boundaries the same at this pixel
			JOptionPane.showMessageDialog(this,
				"I can't tell which boundary you want");
			return -1;
		}
	}

	public class EditKeyListener implements KeyListener {
		public void keyPressed(KeyEvent e) {
			int keycode = e.getKeyCode();
			switch (keycode) {
				case KeyEvent.VK_B:	//move the current boundary backward
					if(_control) {
						nudgeBoundary(-1);
					}
					break;
				
				case KeyEvent.VK_F:	//move the current boundary forward
					if(_control) {
						nudgeBoundary(1);
					}
					break;
				
				case KeyEvent.VK_G:	//grab back raw values from between boundaries
					if(_control) {
						replaceData("0", true);
					}
					break;
				
				case KeyEvent.VK_H:	//help
					if(_control) {
						showHelp();
					}
					break;
				
				case KeyEvent.VK_I:	//interpolate between endpoints
					if(_control) {
						interpolate();
					}
					break;				

				case KeyEvent.VK_K:	//reconstruct between boundaries
					if(_control) {
						reconstruct();
					}
					break;
				
				// Commands check this held-down flag rather than the event's modifiers.
				case KeyEvent.VK_CONTROL:
					_control = true;
					break;	
				
				case KeyEvent.VK_M: //code missing transparently
					if(_control) {
						replaceData("2", false);
					}
					break;
				
				case KeyEvent.VK_Q:	//restore raw values, coding them 1
					if(_control) {
						replaceData("1", true);
					}
					break;
				
				case KeyEvent.VK_R:	//restore stage or turbidity to initial values
					if(_control) {
						replaceData("0", false);
					}
					break;
										
				case KeyEvent.VK_T:	//round turbidity to the nearest NTU
								//or stage to .001
					if(_control) {
						replaceData("round", false);
					}
					break;
				
				case KeyEvent.VK_X:	//clear the display and both boundaries
					if(_control) {
						clearBoundaries();
					}
					break;

				case KeyEvent.VK_Y:	//reimplement last undo
					if(_control) {
						redo();
					}
					break;
				
				case KeyEvent.VK_Z:	//undo last edit
					if(_control) {
						undo();
					}
					break;
			}
		}

		public void keyReleased(KeyEvent e) {
			int keycode = e.getKeyCode();
			switch (keycode) {				
				// Releasing Control clears the flag so plain letters do nothing.
				case KeyEvent.VK_CONTROL:
					_control = false;
					break;
			}
		}
		
		public void keyTyped(KeyEvent e) {
			
		}

		private boolean _control = false;
	}
			

	// Data indices of the two edit boundaries.
	private int[] _boundaryIndex = new int[2];

	private boolean _dragging = false;
	private boolean _allConverged = false;
	private boolean _negatives = false;
	private boolean _previewed = false;
	private String _refStn;
	private String _lastRefStn = "";
	private int _lastMethod;
	private long _lastLag;
	private FloData _refdata;
	private ReconDialog _rd;
	private static final Color _editColor = Color.white;

	// Current edit parameters.
	private int _currentEditX, _currentEditY;
	private int[] _editSpecX, _editSpecY;
	private boolean[] _editSpecSet;

	// Stacks for the undo and redo operations
	private Stack _undoStack = new Stack();
	private Stack _redoStack = new Stack();

	private int _dataset;
	private Vector _editListeners = null;
}
