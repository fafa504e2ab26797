/*
 * A small, non-resizable internal window that stacks four text labels (time, stage, turbidity,
 * dump) vertically and hides rather than disposes when closed; moveMonitor places it, clamping
 * negative coordinates to zero.
 */
package ptolemy.plot;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

public class XYmonitor extends JInternalFrame {

	JLabel timeLabel = new JLabel("Time:            ");
	JLabel stageLabel = new JLabel("Stage: 0.000     ");
	JLabel turbLabel = new JLabel("Turbidity: 0     ");
	JLabel dumpLabel = new JLabel("Dump: 0          ");

	public XYmonitor() {
		super("XY Monitor", false, true);
		Box vbox = Box.createVerticalBox();
		vbox.add(timeLabel);
		vbox.add(stageLabel);
		vbox.add(turbLabel);
		vbox.add(dumpLabel);
		getContentPane().add(vbox);
		setSize(140, 100);
		// Hiding keeps this instance and its labels, so it can be shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	/** Reposition the XY monitor to a specified screen location. */
	public void moveMonitor(int xloc, int yloc) {
		// Each axis is clamped on its own, so (-15, 40) becomes (0, 40).
		if (xloc < 0)
			xloc = 0; // don't permit negative coordinates
		if (yloc < 0)
			yloc = 0;
		setLocation(xloc, yloc);
	}
}
