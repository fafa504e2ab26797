/*
 * Runs an editor for one station's flo data. The data is drawn as corrected and raw stage and
 * turbidity, bottle samples, and ObsRec manual stages on an editable plot inside a desktop pane.
 * main sets a fixed time zone and loads a file through the file dialog into static fields. The
 * constructor then plots the data and lays out the internal windows. Edits stay in the plot until
 * _save copies them back into flodata through updateFlo and writes the file. Most state is static
 * and read across the package, so the order of setup calls matters.
 */
package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;
import RSL.WaitCursorEventQueue;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.SimpleTimeZone;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import ptolemy.gui.ComponentDialog;
import ptolemy.gui.Query;

///////////////////////////////////////////////////////////////////////////
//// PlotFlo
public class PlotFlo extends PlotFrame {
   
   /**
    * Static state shared across the package: _getNewData fills the file, station and range fields,
    * and the constructor fills the windows. plotObsRec sets nORTypes, which ObsRec.getDump reads.
    */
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
   public static Scatterplot scat;
   public static JDesktopPane desktop;
   public static JInternalFrame plotFrame; 
   public static AreaList areaList;
   
   /**
    * Dataset indices in the plot, also used as row indices of the array from plot.getCodes.
    */
   public static final int TURB_COR = 0;
   public static final int STG_COR = 1;
   public static final int TURB_RAW = 2;
   public static final int STG_RAW = 3;
   public static final int BOTTLE = 4;
    
   public static final int NBASEVARS = 5;
   /**
    * Legend labels by dataset index; plotObsRec fills the four blank slots after the base five
    * with the manual stage type names.
    */
   public static String [] label =  new String[] {
      "corr turb",
      "cor stage",
      "raw turb",
      "raw stage",
      "bottle",
      "",
      "",
      "",
      ""
   };
   
   public static final int [] DISPLAY_ORDER = new int[] {
      STG_RAW,
      TURB_RAW,
      STG_COR,
      TURB_COR,
      BOTTLE,
      NBASEVARS,
      NBASEVARS + 1,
      NBASEVARS + 2,
      NBASEVARS + 3
   } ;
   
	private static ArrayList _InfoList;
   public static double minTurb, maxTurb, startHr, endHr, interval;
   
   /**
    * Time zones are set before any date is parsed. The output window and file dialog must exist
    * before _getNewData, whose data the constructor plots. Any exception is printed and shown in a
    * dialog.
    */
   public static void main(String[] args) {
      try {
         _disableDaylightSavings();
         _enableWaitCursor();
         ow = new OutputWindow(25,15);
         fd = new TTSFileDialog(new JFrame(), true);
         _getNewData();
         new PlotFlo();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         JOptionPane.showMessageDialog(new JFrame(), ex.toString());
      }
   }
   
   /**
    * Builds the window in dependency order: plotSetup reads the station list that plotObsRec
    * needs, and plotStageTurb fills labDat for the scatterplot. _buttonPopup creates bw, whose
    * size then places the other windows.
    */
   public PlotFlo() {
      desktop = new JDesktopPane();
      desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
      super.setContentPane(desktop); 
      plot = new EditablePlot();
      super.plot = plot;
      plotFrame = new JInternalFrame("Adjuster", true, false, true, true);
      plotFrame.setContentPane(plot);
      plotSetup();
      plotStageTurb();
      plotObsRec();
      desktop.add(plotFrame); 
      _buttonPopup();
      desktop.add(plot.xymon);
      
      int x = bw.getWidth();
      int y = bw.getHeight();
      plot.xymon.setLocation(x, y - plot.xymon.getHeight());
      plot.xymon.setVisible(true);
      
      x += plot.xymon.getWidth();
      // The plot frame spans the button window plus the monitor and is two thirds as tall as it is
      // wide; a width of 900 gives a height of 600.
      y = 2 * x / 3;
      plotFrame.setSize( x, y);
      plotFrame.setLocation(0, bw.getHeight());
      plotFrame.setVisible(true);
         
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Places the output window in the lower right corner, 5 pixels from the right edge and 85
      // from the bottom.
      ow.setLocation( screenSize.width - ow.getWidth() - 5,  screenSize.height - ow.getHeight() - 85);
      ow.setVisible(true);
      setVisible(true);
      // The output window is a frame of its own, kept in front of the editor.
      ow.toFront();
      
      scat = new Scatterplot(labDat, 1, 2, 5, 260, 260, plot);
      scat.setVisible(false);
      desktop.add(scat);
      scat.setLocation(screenSize.width - scat.getWidth() - 5,  bw.getHeight());
      setFocusOnPlot();
   }
   
   public static void setFocusOnPlot(){
		try {
			plotFrame.setSelected(true);
		}
		catch (PropertyVetoException e) {}
   }
   
   public static File getHome(){ return _directory; }
   
   protected static void _disableDaylightSavings() {
      // Gives every shared date format a fixed offset of minus eight hours with no daylight
      // saving, so parsed and printed times never skip or repeat an hour.
      SimpleTimeZone tz = new SimpleTimeZone(-8*60*60*1000, "NO DST");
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
      EventQueue waitQueue = new WaitCursorEventQueue(500);
      Toolkit.getDefaultToolkit().getSystemEventQueue().push(waitQueue);
   }
   
   void plotSetup() {
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      // -1 means no dataset is editable; _selectDataset uses the same values.
      plot.setEditable(-1);
      JMenuItem select = new JMenuItem("Choose a Dataset", KeyEvent.VK_E);
      SelectListener selectListener = new SelectListener();
      select.addActionListener(selectListener);
      _editMenu.add(select);
      JMenuItem buttons = new JMenuItem("Button Bar", KeyEvent.VK_B);
      ButtonListener buttonListener = new ButtonListener();
      buttons.addActionListener(buttonListener);
      _editMenu.add(buttons);
      
    // make a list of all stations and associated areas
      _InfoList = StationInfo.readInfo(fd.getHome());
   	areaList = new AreaList();
       for (int i = 0; i < _InfoList.size(); i++) {
            StationInfo info;
            info = (StationInfo) _InfoList.get(i);
            areaList.addEntry(info.stn, info.area);
       }
   }
   
   void plotStageTurb() {
      // Turbidity is drawn on the stage axis after conversion with ntu2StageUnits, and
      // setNewTurbScale gives the turbidity scale.
      plot.setTitle( "Station " + stn.toUpperCase() + " HY" + hy );     
      plot.setNewXRange(flodata.startHr, flodata.endHr);
      plot.setXLabel("");
      plot.setNewYRange(flodata.minStg, flodata.maxStg);
      plot.setNewTurbScale(flodata.minTurb, flodata.maxTurb);
      plot.setY2Label("turbidity (NTU)");
      plot.setMarksStyle("points",TURB_COR);
      plot.setMarksStyle("points",STG_COR);
      plot.setMarksStyle("dots",TURB_RAW);
      plot.setMarksStyle("dots",STG_RAW);
      plot.setMarksStyle("dots",BOTTLE);
      plot.setBotLabel(1);
      plot.setConnected(false, BOTTLE);
      plot.setGrid(false);
      plot.setGrid2(true);
      plot.addLegend(TURB_COR, label[TURB_COR]);
      plot.addLegend(STG_COR, label[STG_COR]);
      plot.addLegend(TURB_RAW, label[TURB_RAW]);
      plot.addLegend(STG_RAW, label[STG_RAW]);
      plot.addLegend(BOTTLE, label[BOTTLE]);
      // Points and codes are added in record order, so index i in each dataset and in the codes
      // array stays tied to record i of flodata; updateFlo relies on this.
      plot.setCodeDim( flodata.size() );
      
      Flo flodatum;
      double hr;
      double ssc;
      LabData labData = new LabData(stn,hy);
      boolean labDataExists = labData.size() > 0;
      // labDat is rebuilt on every call, holding one entry per bottle record together with its flo
      // index.
      labDat = new LabData();
      
      for (int i = 0; i < flodata.size(); i++) {
         flodatum = (Flo)flodata.get(i); 
         hr = flodatum.hours();
         plot.addCodes(i, flodatum.turbCode, flodatum.stgCode);
         plot.addPoint(TURB_COR, hr, plot.ntu2StageUnits(flodatum.turbCorr), true);
         plot.addPoint(STG_COR, hr, flodatum.stgCorr, true);
         plot.addPoint(TURB_RAW, hr, plot.ntu2StageUnits(flodatum.turbRaw), true);
         plot.addPoint(STG_RAW, hr, flodatum.stgRaw, true);
         
         // Bottle markers are drawn at the corrected turbidity. SSC comes from the lab data by
         // dump and bottle, or is NaN when no lab data exists.
         if (flodatum.bottle > 0) {
            plot.addPoint(BOTTLE, hr, plot.ntu2StageUnits(flodatum.turbCorr), false);
            if( labDataExists )
               ssc = labData.getSSC(flodatum.dump, flodatum.bottle);
            else 
               ssc = Double.NaN;
            labDat.add(hr, flodatum.dump, flodatum.bottle, flodatum.q, flodatum.turbCorr, ssc, i);
         }
      }
   }

   void plotObsRec() {
      // Defaults are looked up by the station directory's name; if none are found, nothing is
      // plotted and the stage label stays unset.
      StationInfo info = StationInfo.getDefaults(_InfoList, stationDir.getName());
      if (info == null) return;
      plot.setYLabel("stage (" + info.units + ")");
   
      if (info.nTypes == 0) {
         JOptionPane.showMessageDialog(null, "No manual stage types listed in stationinfo.txt");
         return;
      }
      // May first append new records to the OR file; null means it could not be opened and a
      // message was already shown.
      TextReader reader = upDateObsRec();

      if(reader == null) return;
      double hr = 0.0;
      int line = 0;
      
      String [] ORtype = info.manualTypes;
      // Set here and read by ObsRec.getDump, so OR lookups need this method to have run.
      nORTypes = ORtype.length;
      
// ORs  are saved in PlotFlo.label after BOTTLE
      for(int i = 0; i < nORTypes; i++) {
         // Only the default type is shown, with symbols and differences; the other types get no
         // marks and no differences.
         if( i == info.defaultIndex ) {
            plot.setMarksStyle("symbols",NBASEVARS + i);
            plot.setDiffShown(true, NBASEVARS + i);
         }
         else {
            plot.setMarksStyle("none",NBASEVARS + i);
            plot.setDiffShown(false, NBASEVARS + i);
         }
         plot.setConnected(false, NBASEVARS + i);
         plot.addLegend(NBASEVARS + i, ORtype[i]);
         label[NBASEVARS + i] = ORtype[i];
      }

      while ( reader.peek() != '\0') {
         line++ ;
         ObsRec OR;
         try { OR = new ObsRec(reader, nORTypes); }
         catch (Exception e) {
            reader.close();
            JOptionPane.showMessageDialog(
               this, 
               "Error encountered reading OR file at line " + line + '\n' + e.getMessage() );
            return;
         }
         // hr starts at 0, so the first record never triggers the sequence warning; later
         // out-of-order records warn but are still plotted.
         double lastHr = hr;
         hr = OR.hours();
         if (hr < lastHr) JOptionPane.showMessageDialog(
            this, 
            "Sequence error in OR file at lines " + (line-1) + '-' + line + '.' 
            + '\n' + "A date may have been entered incorrectly");
         // Records more than one hour outside the flo range are skipped.
         if (hr < flodata.startHr -1) continue;
         if (hr > flodata.endHr + 1) continue;
         for (int i = 0; i < OR.manualStage.length; i++ ) {
            addORPoint(NBASEVARS + i,  hr, OR.manualStage[i]);
         }
      }
      
      reader.close();
   }
   
   void addORPoint(int dataset, double x, double y) {
      // NaN stages add no point, leaving a gap for that type at that time.
      if( !Double.isNaN(y) ) plot.addPoint(dataset, x,y,false);
   }
      
   public void updateFlo() {

      // Index 1 of getData is taken as the y values, whose positions match the flo records as laid
      // out in plotStageTurb.
      double[] newTurbCorr = plot.getData(TURB_COR)[1];
      double[] newStgCorr = plot.getData(STG_COR)[1];
      String [][] codes = plot.getCodes();
      Flo flodatum;
      boolean negflow = false;
      
      for ( int i = 0; i < flodata.size(); i++ ) {
         flodatum = (Flo) flodata.get(i);
         flodatum.stgCorr = newStgCorr[i];
         if( !Double.isNaN(flodatum.turbCorr) )
            flodatum.turbCorr = (int) Math.round( plot.stageUnits2NTU(newTurbCorr[i] ) );
         flodatum.turbCorr = plot.stageUnits2NTU(newTurbCorr[i]);
         flodatum.turbCode = codes[TURB_COR][i];
         flodatum.stgCode = codes[STG_COR][i];
         // Discharge is left alone when the record's sdr is defined as "-1". Otherwise a stage
         // code of "-1" blanks it, and any other code recomputes it with qcalc.
         if ((flodatum.sdr == null) || !flodatum.sdr.getDefinition().equals("-1")) {
         	if (flodatum.stgCode.equals("-1")) {
            flodatum.q = Double.NaN;
            }
            else flodatum.qcalc();
         }	
         // Each negative discharge is logged to the output window and replaced by NaN; one dialog
         // follows the loop however many were found.
         if (flodatum.q < 0) {
            negflow = true;
            ow.append("Discharge " + Flo.qForm.format(flodatum.q) +
              " replaced with NA at " + Flo.floDateForm.format(flodatum.date) + '\n');
            flodatum.q = Double.NaN;
         }
         flodata.set(i, flodatum);
      }
   
      if (negflow) JOptionPane.showMessageDialog(null, "Negative discharge(s) found. See output window.");
   }
   
   /**
    * Brings the OR file up to date before opening it. An existing file gets appendORFile when its
    * last dump is older than flodata.endDump. A missing file needs the raw directory and must
    * exist after appendORFile runs. Each failure shows a dialog and returns null.
    */
   TextReader upDateObsRec() {
      try {
         if ( ORFile.exists() ) {
            int lastDump = ObsRec.getLastDump(ORFile);
            // An empty OR file gives a last dump of 0, so any positive endDump triggers an append.
            if (lastDump < flodata.endDump)
               FieldForm.appendORFile(stationDir, rawDir);
         }
         else {
            if ( !rawDir.exists() ) {
               JOptionPane.showMessageDialog(
                  null,
                  rawDir.getName() + " does not exist. Cannot plot ORs.");
               return null;
            }   
            FieldForm.appendORFile(stationDir, rawDir);
            if ( !ORFile.exists() ) {
               JOptionPane.showMessageDialog(
                  null,
                  ORFile.getName() + " does not exist. Cannot plot ORs.");
               return null;
            }   
         }
         return Util.openInFile(ORFile);
      }
      
      catch (Exception e) {
         JOptionPane.showMessageDialog( 
            null, e.getMessage() + '\n'
         );
         return null;
      }
   }
   
   protected void _about() {
      JOptionPane.showMessageDialog(this,
			   "Adjuster version 0.1: for adjusting and correcting stage and turbidity data\n\n"+
            "Author: Sam Rivers, srivers@adjuster.example\n"+
            "Adjuster was derived from Ptolemy Plot 5.3, a package written\n"+
            "by Alex Morgan, amorgan@plotauthors.example and Casey Reed, creed@plotauthors.example\n"+
            "\nFor more information, see\n"+
            "http://ptolemy.eecs.berkeley.edu/java/ptplot\n"+
            "\nCopyright (c) 1997-2002, The Regents of the University of California.",
            "About Adjuster and Ptolemy Plot",
            JOptionPane.INFORMATION_MESSAGE);
   }
   
   protected void _help() { plot.showHelp();  }
   
   /**
    * Replaces the loaded data only when the dialog completes; otherwise every field keeps its
    * value.
    */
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
         _directory = new File(fd.getHome());
         // Names are cut by position. For a file name starting abc07x, stn is abc and hy is 07.
         // The raw directory is raw07 and the OR file is abc07xor, both in the station directory.
         String floFileName = floFile.getName();
         stn = floFileName.substring(0,3);
   		hy = floFileName.substring(3, 5);
   		hyear = Util.addCentury( Integer.parseInt(hy) );
         String root = floFileName.substring(0,6);
         rawDir = new File(stationDir, "raw" + hy);
         ORFile = new File(stationDir, root + "or");
      }
   }
   class ButtonListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         _buttonPopup();
      }
   }
   
   protected void _open() {
      // Yes saves through _saveAs and Cancel aborts; No or closing the prompt goes on without
      // saving.
      if ( plot.edited ) {
         int action = JOptionPane.showConfirmDialog(null, "Save changes first?");
         if ( action == JOptionPane.YES_OPTION ) _saveAs();
         else if ( action == JOptionPane.CANCEL_OPTION ) return;
      }
      _getNewData();
      // The old plot is cleared only once new data was chosen.
      if (fd.completed()) {
         plot.clear(true);
         plot.edited = false;
         plotStageTurb();
         plotObsRec();
         plot.clearBoundaries();
         scat.setLabData(labDat);
      }
   }	
   
   protected void _save() {
      // Nothing is saved if the output file cannot be opened; edits are copied into flodata only
      // after it opens.
      PrintWriter writer = Util.openOutFile(floFile, true);
      if (writer == null) return;
      updateFlo();
      flodata.writeAll(writer);
      // Clearing edited stops the save prompt in _open and _close.
      plot.edited = false;
      ow.append("Done saving data!\n");
   }
   
   protected void _saveAs() {
      File file = FloData.chooseOutFile( stationDir.getAbsolutePath() );
      if (file == null) return;
      // floFile now names the chosen file, so later plain saves write there too.
      floFile = file;
      _save();
   }

   protected void _close() {
      if ( plot.edited ) {
         int action = JOptionPane.showConfirmDialog(null, "Save changes first?");
         if ( action == JOptionPane.YES_OPTION ) _saveAs();
         else if ( action == JOptionPane.CANCEL_OPTION ) return;
      }
      dispose();
      System.exit(0);
   }

   protected void _selectDataset() {
      Query query = new Query();
      String[] choices = {"none", "turbidity", "stage"};
      query.setTextWidth(20);
      
      // The choice index is the editable dataset plus one: -1 selects none, TURB_COR selects
      // turbidity and STG_COR selects stage.
      query.addChoice(
          "choice", 
          "Choose a data set: ",
           choices, 
           choices[ plot.getEditable() + 1]);
      ComponentDialog dialog =
         new ComponentDialog(this, "Choose a dataset", query);
      String buttonPressed = dialog.buttonPressed();
      if (buttonPressed.equals("OK")) {
         int result = query.getIntValue("choice");
         bw.setDataChoice(result);
         // Turbidity editing turns grid2 on and the main grid off, matching plotStageTurb; stage
         // editing does the reverse.
         if (result > 0) {
            if (result == 1) {
               plot.setEditable(TURB_COR);
               plot.setGrid(false);
               plot.setGrid2(true);
            } else if (result == 2) {
               plot.setEditable(STG_COR);
               plot.setGrid(true);
               plot.setGrid2(false);
            }
            plot.repaint();
         } else {
            plot.setEditable(-1);
         }
      }
   }

   protected void _buttonPopup() {
      // Each call creates a new ButtonWindow and points bw at it; the constructor reads bw's size
      // right after.
      bw = new ButtonWindow(plot);
      desktop.add(bw);
      bw.setLocation(0,0);
      bw.setVisible(true);
   }
   
   class SelectListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         _selectDataset();
      }
   }
}
