package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;
import RSL.WaitCursorEventQueue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.SimpleTimeZone;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import ptolemy.gui.ComponentDialog;
import ptolemy.gui.Query;

public class PlotFlo extends PlotFrame {

   public static FloData flodata;
   public static LabData labDat;
   public static EditablePlot plot;

   public static File floFile;
   public static File ORFile;
   public static File stationDir;
   public static File rawDir;
   public static String stn;
   public static String hy;
   public static int hyear;
   public static int nORTypes;

   public static TTSFileDialog fd;
   public static ButtonWindow bw;
   public static OutputWindow ow;
   public static AreaList areaList;

   public static final int TURB_COR = 0;
   public static final int STG_COR = 1;
   public static final int TURB_RAW = 2;
   public static final int STG_RAW = 3;
   public static final int BOTTLE = 4;
   public static final int NBASEVARS = 5;

   public static String[] label = {"corr turb", "cor stage", "raw turb",
                                   "raw stage", "bottle",
                                    "", "", "", "" };
   // sequence datasets should be drawn in to show up properly on the plot
   public static final int[] DISPLAY_ORDER = {3, 2, 1, 0, 4, 5, 6, 7, 8};

   private static ArrayList _InfoList; // for filling AreaList

   public static double minTurb;
   public static double maxTurb;
   public static double startHr, endHr;
   public static double interval;

   public static void main(String[] args) {
      try {
         // The time zone must be set before any data are read, or dates would parse in the local
         // zone.
         _disableDaylightSavings();
         _enableWaitCursor();
         ow = new OutputWindow(25,15);
         fd = new TTSFileDialog(new JFrame(), true);
         _getNewData();
         // If the file dialog was cancelled, the station fields stay null, so building the frame
         // throws into the catch below.
         PlotFlo pf = new PlotFlo();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         JOptionPane.showMessageDialog(new JFrame(), ex.toString());
      }
   }

   /* Create a plot for viewing a .flo file */
   public PlotFlo() {

      plot = new EditablePlot();
      // PlotFrame's own menus act on super.plot, so both fields must hold the same object.
      super.plot = plot;
      plotSetup();
      plotStageTurb();
      plotObsRec();

      getContentPane().add(plot);
      bw = new ButtonWindow(plot);
      bw.setVisible(true);

      // locate and show the plot monitor
      setLocation(0, bw.getHeight());
      int width = bw.getWidth() + plot.xymon.getWidth();
      // The height is two thirds of the width. For example, 300 + 600 = 900 wide gives 600 high.
      int height = 2 * width / 3;
      setSize(width, height);
      setVisible(true);
      // The monitor sits right of the button window, with its bottom edge level with the button
      // window's bottom.
      plot.xymon.moveMonitor(bw.getWidth(),
                             bw.getHeight() - plot.xymon.getHeight());
      plot.xymon.setVisible(true);

      plot.requestFocus();
   }

   public static File getHome() { return _directory; }

   void plotSetup() {
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      plot.setEditable(-1);

      // Add a menu item for a data chooser to the _editMenu
      JMenuItem select = new JMenuItem("Choose a Dataset", KeyEvent.VK_E);
      SelectListener selectListener = new SelectListener();
      select.addActionListener(selectListener);
      _editMenu.add(select);
      // add a button bar to the _editMenu
      JMenuItem buttons = new JMenuItem("Button Bar", KeyEvent.VK_B);
      ButtonListener buttonListener = new ButtonListener();
      buttons.addActionListener(buttonListener);
      _editMenu.add(buttons);

      // Get a list of stations, along with their station areas
      _InfoList = StationInfo.readInfo(fd.getHome());
      areaList = new AreaList();
      for (int i = 0; i < _InfoList.size(); i++) {
         StationInfo info = (StationInfo) _InfoList.get(i);
         areaList.addEntry(info.stn, info.area);
      }
   }

   /* Plot the stage, turb, raw stage, raw turb and SSC data */
   void plotStageTurb() {
      plot.setTitle("Station " + stn.toUpperCase() + " HY" + hy);
      plot.setNewXRange(flodata.startHr, flodata.endHr);
      plot.setXLabel("");
      plot.setNewYRange(flodata.minStg, flodata.maxStg);
      plot.setNewTurbScale(flodata.minTurb, flodata.maxTurb);
      plot.setY2Label("turbidity (NTU)");
      plot.setMarksStyle("points", TURB_COR);
      plot.setMarksStyle("points", STG_COR);
      plot.setMarksStyle("dots", TURB_RAW); // small dot
      plot.setMarksStyle("dots", STG_RAW);
      plot.setMarksStyle("dots", BOTTLE);
      plot.setBotLabel(1);
      plot.setConnected(false, BOTTLE); // SSC datasets should be not be
                                        // connected to show up properly
      plot.setGrid(false); // turn off left-axis grid lines
      plot.setGrid2(true); // turn on right-axis grid lines

      // add dataset labels to menu
      plot.addLegend(TURB_COR, label[TURB_COR]);
      plot.addLegend(STG_COR, label[STG_COR]);
      plot.addLegend(TURB_RAW, label[TURB_RAW]);
      plot.addLegend(STG_RAW, label[STG_RAW]);
      plot.addLegend(BOTTLE, label[BOTTLE]);

      // Sized to the record count so the codes arrays match the points added below.
      plot.setCodeDim(flodata.size()); // for plot.clear() in EditablePlot

      // read the lab file for the station and hydro year
      LabData labdata = new LabData(stn, hy);
      boolean labData = (labdata.size() > 0);
      labDat = new LabData();

      Flo datum;
      for (int i = 0; i < flodata.size(); i++) {
         datum = (Flo) flodata.get(i);
         double hr = datum.hours();
         // set the qcodes array in Plot2D in case we want to delete a point
         plot.addCodes(i, datum.turbCode, datum.stgCode);
         plot.addPoint(TURB_COR, hr,
                               plot.ntu2StageUnits(datum.turbCorr), true);
         plot.addPoint(STG_COR, hr, datum.stgCorr, true);
         plot.addPoint(TURB_RAW, hr,
                               plot.ntu2StageUnits(datum.turbRaw), true);
         plot.addPoint(STG_RAW, hr, datum.stgRaw, true);

         // add the bottle samples as a second set of corrected turb points
         if (datum.bottle > 0) {

            plot.addPoint(BOTTLE, hr,
                                  plot.ntu2StageUnits(datum.turbCorr), false);

            double SSC = Double.NaN;
            if (labData) SSC = labdata.getSSC(datum.dump, datum.bottle);

            labDat.add(hr, datum.dump, datum.bottle,
                       datum.q, datum.turbCorr, SSC, i); // SSC
         }
      }

   }

   /* Plot the data from the observation records, if any */
   void plotObsRec() {

      // Get the station units relative to the zero of the gage
      StationInfo info = StationInfo.getDefaults(_InfoList,
                                                 stationDir.getName());
      // Without a stationinfo entry the y label stays unset and no ORs are plotted.
      if (info == null) return;
      plot.setYLabel("stage (" + info.units + ")");

      if (info.nTypes == 0) {
         JOptionPane.showMessageDialog(null,
           "No manual stage types listed in stationinfo.txt");
         return;
      }

      // Force an update of the OR file and obtain a TextReader for it
      TextReader f = upDateObsRec();
      if (f == null) return;

      double hr = 0;
      int line = 0;
      ObsRec OR;

      String[] ORtype = info.manualTypes;

      nORTypes = ORtype.length;
      for (int i = 0; i < nORTypes; i++) {
         // Only the default manual type is drawn and diffed. The others are loaded with no marks
         // so they can be turned on later.
         if (i == info.defaultIndex) {
            plot.setMarksStyle("symbols", i + NBASEVARS);
            plot.setDiffShown(true, i + NBASEVARS);
         }
         else {
            plot.setMarksStyle("none", i + NBASEVARS);
            plot.setDiffShown(false, i + NBASEVARS);
         }
         plot.setConnected(false, i + NBASEVARS);
         plot.addLegend(i + NBASEVARS, ORtype[i]);
         // label has room for four manual types after the five base sets; more types overflow the
         // array.
         label[i + NBASEVARS] = ORtype[i];
      }

      // Read records and plot the manual stages within the plotted period
      while (f.peek() != '\0') {
         line++;
         try { OR = new ObsRec(f, nORTypes); }
         catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error encountered reading OR file" +
                                          " at line " + line + '\n' + e.getMessage());
            return;
         }
         double lastHr = hr;
         hr = OR.hours();
         // An out-of-order date only warns; the record is still read and plotted.
         if (hr < lastHr)
            JOptionPane.showMessageDialog(this, "Sequence error in OR file at lines " +
                                          (line - 1) + "-" + line +
                                          ".\nA date may have been entered incorrectly");
         // One hour of margin on each side keeps readings just outside the flo period visible.
         if (hr >= flodata.startHr - 1 && hr <= flodata.endHr + 1) {
            for (int i = 0; i < OR.manualStage.length; i++)
               addORPoint(NBASEVARS + i, hr, OR.manualStage[i]);
         }
      }
      f.close();
   }

   void addORPoint(int dataset, double x, double y) {
      // Missing manual stages (NaN) are skipped rather than plotted.
      if (!Double.isNaN(y))
         plot.addPoint(dataset, x, y, false);
   }

   /* Update the Flo vector with any changes that have been made by editing
    * the plot, and recalculate the discharge */
   public void updateFlo() {
      double[] newTurbCorr = plot.getData(TURB_COR)[1];
      double[] newStgCorr = plot.getData(STG_COR)[1];
      String[][] codes = plot.getCodes();
      Flo datum;
      boolean negflow = false;

      for (int i = 0; i < flodata.size(); i++) {
         datum = (Flo) flodata.get(i);
         datum.stgCorr = newStgCorr[i];
         if (!Double.isNaN(datum.turbCorr))
           datum.turbCorr = (int) Math.round(plot.stageUnits2NTU(newTurbCorr[i]));
         datum.turbCorr = plot.stageUnits2NTU(newTurbCorr[i]);
         datum.turbCode = codes[0][i];
         datum.stgCode = codes[1][i];
         // recalculate discharge ONLY if not a bias-only correction (-1) and
         if (datum.sdr == null || !datum.sdr.getDefinition().equals("-1")) {
           // the stage has not been removed (-1)
           if (datum.stgCode.equals("-1")) datum.q = Double.NaN;
           else datum.qcalc();
         }
         // Negative discharge is never kept: it is logged to the output window and stored as NaN.
         if (datum.q < 0) {
            negflow = true;
            ow.append("Discharge " + Flo.qForm.format(datum.q) + " replaced with NA at " +
                      Flo.floDateForm.format(datum.date) + '\n');
            datum.q = Double.NaN;
         }
         flodata.set(i, datum);
      }
      if (negflow)
        JOptionPane.showMessageDialog(null, "Negative discharge(s) found. See output window.");
   }

   /* Creates a new upload file from RawRecords in the Adjuster subdirectory,
      appends it to the station's .OR file.
      Returns a TextReader for the combined file */
   TextReader upDateObsRec() {
      TextReader f;
      int lastDump;
      try {
         if (ORFile.exists()) { // if a .or file already exists
            lastDump = ObsRec.getLastDump(ORFile);
            // If there is new Adjuster data, append the new ORs to the existing .or file
            if (lastDump < flodata.endDump) {
               FieldForm.appendORFile(stationDir, rawDir);
            }
         } else { // there is no existing .or file
            if (rawDir.exists()) { // there is a new Adjuster directory
              FieldForm.appendORFile(stationDir, rawDir);
              // The append may create nothing when there are no raw records, so the file is
              // checked again.
              if (!ORFile.exists()) { // if no RawRecords were appended, there is no ORFile
                JOptionPane.showMessageDialog(null, ORFile.getName() + " does not exist. Cannot plot ORs.");
                return null;
              }
            } // if there is no new Adjuster directory, there can be no ObsRecs
            else {
              JOptionPane.showMessageDialog(null, rawDir.getName() + " does not exist. Cannot plot ORs.");
              return null;
            }
         }
         // The caller owns the returned reader and must close it.
         return Util.openInFile(ORFile);

      }
      catch (Exception e) {
         JOptionPane.showMessageDialog(null, e.getMessage() + '\n');
      }
      return null;
   }

   protected void _about() {
      JOptionPane.showMessageDialog(this,
       "Adjuster version 0.1: for adjusting and correcting stage and " +
       "turbidity data\n\n" +
       "Author: Alex Sample, alex.sample@adjuster.example\n" +
       "Adjuster was derived from Ptolemy Plot 5.3, a package written\n" +
       "by Pat Doe, pat.doe@plot.example and " +
       "Sam Roe, sam.roe@plot.example\n\n" +
       "For more information, see\n" +
       "http://ptolemy.eecs.berkeley.edu/java/ptplot\n\n" +
       "Copyright (c) 1997-2002, The Regents of the University of " +
       "California.", "About Adjuster and Ptolemy Plot",
       JOptionPane.INFORMATION_MESSAGE);
  }

  protected static void _disableDaylightSavings() {
    // Disable Daylight Savings time: use a fixed GMT-08:00 time zone
    SimpleTimeZone tz = new SimpleTimeZone(-28800000,"NO DST");
    PlotBox._ddMMMyy.setTimeZone(tz);
    PlotBox._ddMMMyyyy.setTimeZone(tz);
    Flo.floDateForm.setTimeZone(tz);
    FieldForm.dateForm.setTimeZone(tz);
    FieldForm.dateForm.setLenient(false);
    ObsRec.dateForm.setTimeZone(tz);
    RawRecord.rawDateForm.setTimeZone(tz);
    RawRecord.friendlyDateForm.setTimeZone(tz);
    Util.month.setTimeZone(tz);
    Util.year.setTimeZone(tz);
  }

  protected static void _enableWaitCursor() {
    // Enable a wait cursor by pushing a custom EventQueue
    EventQueue waitQueue = new WaitCursorEventQueue(500);
    Toolkit.getDefaultToolkit().getSystemEventQueue().push(waitQueue);
  }

  protected static void _getNewData() {
    fd.reset();
    fd.setVisible(true);
    if (fd.completed()) {
       flodata = fd.getFloData();
       minTurb = flodata.minTurb;
       maxTurb = flodata.maxTurb;
       interval = flodata.interval;
       startHr = flodata.startHr;
       endHr = flodata.endHr;
       stationDir = fd.getStation();
       floFile = fd.getFloFile();
       // getHome returns this value.
       _directory = new File(fd.getHome());

       // Set various variables needed by reference
       String floFileName = floFile.getName();
       // The .flo name must hold at least six characters: three for the station, two digits of
       // hydro year, and the sixth ends the root. For "xyz05a.flo": stn "xyz", hy "05", root
       // "xyz05a", rawDir "raw05", ORFile "xyz05aor". Shorter names or non-digit years throw.
       stn = floFileName.substring(0,3);
       hy = floFileName.substring(3,5);
       hyear = Util.addCentury(Integer.parseInt(hy));

       String root = floFileName.substring(0,6);
       rawDir = new File(stationDir, "raw" + hy);
       ORFile = new File(stationDir, root + "or");
    }
  }

  protected void _help() {
    plot.showHelp();
  }

  protected void _open() {
    // YES saves under a chosen name, NO discards edits, and CANCEL keeps the current plot.
    if (plot.edited) {
       int action = JOptionPane.showConfirmDialog(null, "Save changes first?");
       if (action == JOptionPane.YES_OPTION) _saveAs();
       else if (action == JOptionPane.CANCEL_OPTION) return;
    }

    _getNewData();
    // If the chooser is cancelled, the plot already shown stays untouched.
    if (fd.completed()) {
      plot.clear(true);
      plot.edited = false; // clear() sets this to TRUE by calling zoom()
      plotStageTurb();
      plotObsRec();
      // Called after the reload, so the boundaries reset along with the new data.
      plot.clearBoundaries();
      if (bw.splot != null) {
        bw.splot.setLabData(labDat);
      }
    }
  }

  protected void _save() {
     // The output is opened before updateFlo, so a failed open leaves flodata unedited.
     PrintWriter out = Util.openOutFile(floFile, true);
     if (out == null) return; // failed to open file for output
     updateFlo();
     flodata.writeAll(out);
     // The edited flag clears only after the write.
     plot.edited = false;
     ow.append("Done saving data!" + '\n');
  }

  protected void _saveAs() {
     File outFile = FloData.chooseOutFile(stationDir.getAbsolutePath());
     if (outFile == null) return;
     floFile = outFile;
     _save();
  }

  protected void _close() {
     if (plot.edited) {
        int action = JOptionPane.showConfirmDialog(null, "Save changes first?");
        if (action == JOptionPane.YES_OPTION) _saveAs();
        else if (action == JOptionPane.CANCEL_OPTION) return;
     }
     dispose();
     System.exit(0);
  }

   protected void _selectDataset() {
      Query query = new Query();
      String [] choices = {"none", "turbidity", "stage"};

      query.setTextWidth(20);
      query.addChoice("choice", "Choose a data set: ",
                      choices, choices[plot.getEditable() + 1]);
     ComponentDialog dialog = new ComponentDialog(this,
               "Choose a dataset", query);
     String buttonPressed = dialog.buttonPressed();
     if (buttonPressed.equals("OK")) {
       // user pressed OK button
       int result = query.getIntValue("choice");
       bw.setDataChoice(result);
       if (result > 0) {
         if (result == 1) { // Turbidity
            // Grid lines follow the axis of the editable series: turbidity uses the right axis.
            plot.setEditable(0);
            plot.setGrid(false); // turn off left-axis grid lines
            plot.setGrid2(true); // turn on right-axis grid lines
         }
         else if (result == 2) { // Stage
           plot.setEditable(1);
           plot.setGrid(true); // turn on left-axis grid lines
           plot.setGrid2(false); // turn off right-axis grid lines
         }
         plot.repaint();
       }
       else plot.setEditable(-1); // none
     }
   }

   /* Action listeners */

   class SelectListener implements ActionListener {
      public void actionPerformed (ActionEvent e) { _selectDataset(); }
   }

   class ButtonListener implements ActionListener {
      public void actionPerformed (ActionEvent e) { bw.setVisible(true); }
   }

}
