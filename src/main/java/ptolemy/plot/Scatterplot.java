package ptolemy.plot;

import RSL.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

public class Scatterplot extends JInternalFrame {

	LabData labDat; // vector of SedRec objects
	EditablePlot plot;
	ScatterPanel panel;

	// The variables that define the plot
	int xvar; // id of X variable
	int yvar; // id of Y variable
	int symbol; // what symbol is plotted for each point
	int width; // nominal width of plot, excluding borders
	int height; // nominal height of plot, excluding borders

	// For drawing
	int oldWidth, oldHeight; // dimensions of window on last draw
	int ngood; // number of non-NaN X-Y pairs

	// Names of available variables
	public static final int TURB = 1, SSC = 2, FLOW = 3;

	// Symbol codes
	public static final int CHAR = 4, BOTTLE = 5, DUMP = 6;

	public Image offScreenImage;

	public Scatterplot(LabData labData, int xvar, int yvar, int symbol, int width, int height, EditablePlot plot) {
		super("Scatterplot", true, true);
		labDat = labData;
		this.xvar = xvar;
		this.yvar = yvar;
		this.symbol = symbol;
		this.width = width;
		this.height = height;
		this.plot = plot;

		// Closing only hides the frame, so it can be shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		panel = new ScatterPanel(this);
		setContentPane(panel);
		setBounds(20, 20, width + 100, height + 100);
		setVisible(true);
		plot.setScatter(this);
	}

	public void redraw() { // tells the plot window to redraw itself
		// Clearing the off-screen image forces a full rebuild on the next paint.
		offScreenImage = null;
		panel.repaint();
	}

	public void setLabData(LabData labDat) { // for setting the set of points presently plotted
		this.labDat = labDat;
		redraw();
	}

	/**
	 * Code 2 selects dump numbers; any other code selects bottle numbers, so CHAR is never set
	 * here.
	 */
	public void setSymbol(int sym) { // for setting the symbol code
		switch (sym) {
		case PlotFormatter.DUMP:
			symbol = DUMP;
			break;
		default:
			symbol = BOTTLE;
		}
		redraw();
	}

	static class ScatterPanel extends JPanel {
		private final Scatterplot scatterplot;

		ScatterPanel(Scatterplot scatterplot) {
			super();
			this.scatterplot = scatterplot;
		}

		public void paintComponent(Graphics graphics) {
			// Determine size of plot
			scatterplot.width = getSize().width - 100;
			scatterplot.height = getSize().height - 100;

			// Determine the location of the rectangle
			int xborder = 65;
			int yborder = 35;
			int xpadding = 10;
			int ypadding = 10;

			// The off-screen image is rebuilt only when it has been cleared or the size changed;
			// otherwise the cached image is copied as is.
			if (scatterplot.offScreenImage == null || scatterplot.oldWidth != scatterplot.width || scatterplot.oldHeight != scatterplot.height) { // re-draw the
																															// whole thing
																															// off-screen in
																															// offScreenImage

				// Get user coordinate ranges and labels from plot data
				double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
				double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
				int n = scatterplot.labDat.size();
				double[] x = new double[n];
				double[] y = new double[n];
				String[] symbols = new String[n];
				String xlab = "";
				String ylab = "";
				int j = 0;
				for (int i = 0; i < n; i++) {
					LabData.SedRec rec = (LabData.SedRec) scatterplot.labDat.get(i);
					// Skipped points leave no gap, because j counts only kept points; array
					// entries from npoints onward stay unused.
					if (scatterplot.plot != null) { // use only points within plot's X range
						double[] xrange = scatterplot.plot.getXRange();
						if (rec.hr < xrange[0] || rec.hr > xrange[1])
							continue;
					}
					switch (scatterplot.xvar) {
					case TURB:
						// Turbidity is recomputed from the first data set of the plot at rec.index
						// and stored back in rec.turb. The X switch runs before the Y switch, so a
						// TURB Y value also sees the fresh value when X is TURB.
						Vector pts = (Vector) scatterplot.plot._points.elementAt(PlotFlo.TURB_COR);
						PlotPoint pt = (PlotPoint) pts.elementAt(rec.index);
						rec.turb = scatterplot.plot.stageUnits2NTU(pt.y);
						x[j] = rec.turb;
						xlab = "turbidity";
						break;
					case SSC:
						x[j] = rec.ssc;
						xlab = "ssc";
						break;
					case FLOW:
						x[j] = rec.q;
						xlab = "flow";
						break;
					}
					// A NaN value never changes the min or max, because every comparison with NaN
					// is false.
					if (x[j] < xmin)
						xmin = x[j];
					if (x[j] > xmax)
						xmax = x[j];

					switch (scatterplot.yvar) {
					case TURB:
						y[j] = rec.turb;
						ylab = "turbidity";
						break;
					case SSC:
						y[j] = rec.ssc;
						ylab = "ssc";
						break;
					case FLOW:
						y[j] = rec.q;
						ylab = "flow";
						break;
					}
					if (y[j] < ymin)
						ymin = y[j];
					if (y[j] > ymax)
						ymax = y[j];

					switch (scatterplot.symbol) {
					case CHAR:
						symbols[j] = "o";
						break;
					case BOTTLE:
						symbols[j] = String.valueOf(rec.bottle);
						break;
					case DUMP:
						symbols[j] = String.valueOf(rec.dump);
						break;
					}

					j++;
				}
				int npoints = j; // in case any points were rejected for outside plot's X range

				// Count the number of points with non-NaN x-y pairs
				scatterplot.ngood = 0;
				for (j = 0; j < npoints; j++) {
					if (!Double.isNaN(x[j]) && !Double.isNaN(y[j]))
						scatterplot.ngood++;
				}

				// Dispose of old frame, if necessary, and create new
				// frame
				scatterplot.offScreenImage = null;
				scatterplot.oldWidth = scatterplot.width;
				scatterplot.oldHeight = scatterplot.height;
				// The image covers the plot plus its 100 pixels of borders.
				scatterplot.offScreenImage = createImage(scatterplot.oldWidth + 100, scatterplot.oldHeight + 100);
				Graphics g = scatterplot.offScreenImage.getGraphics();

				g.setColor(Color.black); // foreground color of axes

				// Draw the box for the plot
				double xrange = xmax - xmin;
				double yrange = ymax - ymin;
				// A single value, as of one point, is drawn mid-axis on a range of one unit each side.
				if (xrange == 0) { xmin -= 1; xmax += 1; xrange = 2; }
				if (yrange == 0) { ymin -= 1; ymax += 1; yrange = 2; }
				int topLoc = yborder - ypadding;
				int leftLoc = xborder - xpadding;
				int boxWidth = scatterplot.width + (2 * xpadding);
				int boxHeight = scatterplot.height + (2 * ypadding);
				g.drawRect(leftLoc, topLoc, boxWidth, boxHeight);

				// Get font metrics
				Font f = g.getFont();
				FontMetrics fontMetrics = g.getFontMetrics(f);
				int strWidth = fontMetrics.stringWidth(xlab);
				int strHeight = fontMetrics.getHeight();

				// Place the x-axis label
				int startx = xborder + (scatterplot.width - strWidth) / 2;
				int starty = yborder + ypadding + scatterplot.height + (strHeight * 5 / 2);
				g.drawString(xlab, startx, starty);

				// Place the y-axis label
				strWidth = fontMetrics.stringWidth(ylab);
				Graphics2D g2d = (Graphics2D) g;
				startx = xborder - xpadding - (strHeight * 5 / 2);
				starty = (int) (yborder + 0.5 * (scatterplot.height + strWidth));
				// Rotating about the label anchor makes the text read upward; the second rotation
				// restores the transform for later drawing.
				g2d.rotate(Math.toRadians(-90), startx, starty);
				g2d.drawString(ylab, startx, starty);
				g2d.rotate(Math.toRadians(90), startx, starty); // rotate back 90 degrees

				if (scatterplot.ngood == 0) { // nothing to plot
					String message;
					if (npoints == 0)
						message = "No data found";
					else
						message = "All data pairs are missing x or y";
					strWidth = fontMetrics.stringWidth(message);
					startx = xborder + (scatterplot.width - strWidth) / 2;
					starty = yborder + ypadding + scatterplot.height / 2 - strHeight;
					g.drawString(message, startx, starty);
				} else {
					// Plot the x-axis tick marks and labels
					// Get the tick marks and loop over them
					double extension = xrange * xpadding / scatterplot.width;
					// This gives about one tick per 50 pixels, e.g. 10 ticks for a width of 500.
					int targetTickNum = scatterplot.width / 50;
					double[] xtickloc = Util.pretty(targetTickNum, xmin - extension, xmax + extension);
					String[] xticklab = PlotBox._tickLabels(xtickloc); // decimals as the step needs
					int ticklen = 3;
					int bottomLoc = topLoc + boxHeight;
					String lab;
					for (int i = 0; i < xtickloc.length; i++) {
						lab = xticklab[i];
						strWidth = fontMetrics.stringWidth(lab);
						double xloc = xtickloc[i];
						int xpos = (int) (xborder + ((xloc - xmin) * scatterplot.width / xrange));
						int xlabpos = (int) (xpos - strWidth / 2.0);
						int ylabpos = bottomLoc + ticklen + strHeight;
						g.drawLine(xpos, bottomLoc, xpos, bottomLoc + ticklen);
						g.drawString(lab, xlabpos, ylabpos);
					}

					// Plot the y-axis tick marks and labels
					// Get the tick marks and loop over them
					extension = yrange * ypadding / scatterplot.height;
					targetTickNum = scatterplot.height / 50;
					double[] ytickloc = Util.pretty(targetTickNum, ymin - extension, ymax + extension);
					String[] yticklab = PlotBox._tickLabels(ytickloc);
					for (int i = 0; i < ytickloc.length; i++) {
						lab = yticklab[i];
						strWidth = fontMetrics.stringWidth(lab);
						double yloc = ytickloc[i];
						// Screen Y grows downward, so ymin maps to the bottom of the plot area.
						int ypos = (int) (yborder + scatterplot.height - ((yloc - ymin) * scatterplot.height / yrange));
						int xlabpos = leftLoc - 2 * ticklen - strWidth;
						int ylabpos = ypos + strHeight / 4;
						g.drawLine(leftLoc, ypos, leftLoc - ticklen, ypos);
						g.drawString(lab, xlabpos, ylabpos);
					}

					// Plot the scatterplot's symbols
					for (int i = 0; i < npoints; i++) {
						if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
							double xpos, ypos;
							strWidth = fontMetrics.stringWidth(symbols[i]);
							// The symbol is centred horizontally by half its width, and a quarter
							// of the line height lowers the baseline toward the point.
							xpos = xborder + (x[i] - xmin) * scatterplot.width / xrange - strWidth / 2.0;
							ypos = yborder + scatterplot.height - ((y[i] - ymin) * scatterplot.height / yrange) + strHeight / 4.0;
							g.drawString(symbols[i], (int) xpos, (int) ypos);
						}
					}
				}
				g.dispose();
			}
			graphics.drawImage(scatterplot.offScreenImage, 0, 0, null);
		}
	}
}
