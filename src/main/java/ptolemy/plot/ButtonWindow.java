/*
 * Builds a closable, non-resizable internal frame that holds a dataset chooser and seventeen
 * buttons, each sending one editing, zoom, scatter or help action to the EditablePlot given to the
 * constructor. Every listener reads the plot field when it is clicked, so all actions go to that
 * one plot. The chooser maps its index onto the plot's editable dataset and its two grid settings.
 * Most button handlers call a single plot method and then give keyboard focus back to the plot.
 * Callers place the frame with moveButtons and can drive the chooser through setDataChoice.
 */
package ptolemy.plot;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JInternalFrame;

/**
 *  The ButtonWindow class implements a frame containing
 *  buttons for the most useful actions for editing station
 *  data.
 */

public class ButtonWindow extends JInternalFrame {

    // pointer back to plot holding data
    EditablePlot plot;

    // scatter plot window, the one the desktop holds
    Scatterplot splot;


    /**
     * Creates new form ButtonWindow
     */
    public ButtonWindow(EditablePlot plot   // reference to the plot window
    ) {

        // The JInternalFrame arguments give the title and make the frame closable by the user but
        // not resizable.
        super("Button Bar", false, true);
        this.plot = plot;
        // Builds, adds and packs every widget, so the frame already has its final height before
        // any caller can use moveButtons.
        initComponents();

    }


    /**
     * Moves the button window so that its lower edge sits at the
     * given vertical position, just above the plot window.
     * <p>
     * The full window height, including decorations, is subtracted
     * from the given position. The window is never placed above the
     * top of the screen.
     */
    public void moveButtons(int xloc, int yloc) {

        // getHeight is the packed frame height, borders and title bar included. Worked example:
        // yloc 300 with a height of 120 puts the top edge at 180. yloc 50 gives -70, which the
        // next line clamps to 0.
        yloc -= getHeight();
        if (yloc < 0) yloc = 0;
        setLocation(xloc, yloc);

    }


    /**
     * Sets the selected entry in the dataset choice box
     */
    public void setDataChoice(int choice) {
        // JComboBox fires its action listeners on this call, so selectBoxActionPerformed runs and
        // changes the plot's editable dataset just as a user choice would. An index of -1 clears
        // the selection, which the handler treats like "none". Any index below -1 or above 2 makes
        // Swing throw IllegalArgumentException.
        selectBox.setSelectedIndex(choice);
    }


  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

      selectPanel = new javax.swing.JPanel();
      selectLabel = new javax.swing.JLabel();
      selectBox = new javax.swing.JComboBox<>();
      nudgeAheadButton = new javax.swing.JButton();
      nudgeBackButton = new javax.swing.JButton();
      clearButton = new javax.swing.JButton();
      insertRawButton = new javax.swing.JButton();
      goodRawButton = new javax.swing.JButton();
      questRawButton = new javax.swing.JButton();
      badButton = new javax.swing.JButton();
      scatterButton = new javax.swing.JButton();
      interpButton = new javax.swing.JButton();
      reconButton = new javax.swing.JButton();
      roundButton = new javax.swing.JButton();
      undoButton = new javax.swing.JButton();
      redoButton = new javax.swing.JButton();
      undoZoomButton = new javax.swing.JButton();
      redoZoomButton = new javax.swing.JButton();
      resetButton = new javax.swing.JButton();
      helpButton = new javax.swing.JButton();

      // Two rows of nine cells, with 5-pixel horizontal and 8-pixel vertical gaps. The chooser
      // panel plus seventeen buttons fill exactly eighteen cells, placed row by row in the order
      // they are added below.
      getContentPane().setLayout(new java.awt.GridLayout(2, 9, 5, 8));

      selectPanel.setLayout(new java.awt.BorderLayout());

      selectPanel.setBorder(new javax.swing.border.EtchedBorder());
      // HTML text lets the label centre its words inside the narrow grid cell.
      selectLabel.setText("<html><center>Choose Dataset</center></html>");
      selectPanel.add(selectLabel, java.awt.BorderLayout.CENTER);

      // The order of these entries matters. selectBoxActionPerformed treats index 0 as no dataset
      // and subtracts one from the others, so inserting or reordering names changes which dataset
      // the plot edits.
      selectBox.setModel(new javax.swing.DefaultComboBoxModel<>(
              new String[] {"none", "turbidity", "stage"}));
      // Like every listener below, this anonymous class only delegates to a private handler
      // further down the class.
      selectBox.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              selectBoxActionPerformed(evt);
          }
      });

      selectPanel.add(selectBox, java.awt.BorderLayout.SOUTH);

      // The chooser panel takes the first grid cell, top left.
      getContentPane().add(selectPanel);

      // The Ctrl shortcuts in this and the later labels are display text only. This class installs
      // no key bindings for them.
      nudgeAheadButton.setText("<html><center>Nudge Boundary<p>Forward<p>(Ctrl-F)</center></html>");
      nudgeAheadButton.setToolTipText("<html>Moves the green boundary<p>one interval ahead</html>");
      nudgeAheadButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      nudgeAheadButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              nudgeAheadButtonActionPerformed(evt);
          }
      });
      getContentPane().add(nudgeAheadButton);

      nudgeBackButton.setText("<html><center>Nudge Boundary<p>Backward<p>(Ctrl-B)</center></html>");
      nudgeBackButton.setToolTipText("<html>Moves the green boundary<p>one interval back</html>");
      nudgeBackButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      nudgeBackButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              nudgeBackButtonActionPerformed(evt);
          }
      });
      getContentPane().add(nudgeBackButton);

      clearButton.setText("<html><center>Clear Segment<p>Boundaries<p>(Ctrl-X)</center></html>");
      clearButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      clearButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
      clearButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              clearButtonActionPerformed(evt);
          }
      });
      getContentPane().add(clearButton);

      insertRawButton.setText("<html><center>Replace with<p>Raw Data<p>(Ctrl-R)</center></html>");
      insertRawButton.setToolTipText("<html>Replace with raw data<p> and code as good</html>");
      insertRawButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      insertRawButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              insertRawButtonActionPerformed(evt);
          }
      });
      getContentPane().add(insertRawButton);

      goodRawButton.setText("<html><center>Code Raw Data<p>as Good<p>(Ctrl-G)</center></html>");
      goodRawButton.setToolTipText("<html>Flag all raw data<p> in this segment<p>as good</html>");
      goodRawButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      goodRawButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              goodRawButtonActionPerformed(evt);
          }
      });
      getContentPane().add(goodRawButton);

      questRawButton.setText("<html><center>Code Raw as<p>Questionable<p>(Ctrl-Q)</center></html>");
      questRawButton.setToolTipText("<html>Flag all raw data<p>in this segment<p>as questionable</html>");
      questRawButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      questRawButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
      questRawButton.setAutoscrolls(true);
      questRawButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              questRawButtonActionPerformed(evt);
          }
      });
      getContentPane().add(questRawButton);

      badButton.setText("<html><center>Replace Bad<p>with Missing<p>(Ctrl-M)</center></html>");
      badButton.setToolTipText("<html>Missing data is displayed<p>at bottom of plot frame<p>and output as NA</html>");
      badButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      badButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              badButtonActionPerformed(evt);
          }
      });

      getContentPane().add(badButton);

      scatterButton.setText("ScatterPlot");
      scatterButton.setToolTipText("<html>Plots SSC vs corrected turbidity<br>\nfor time range shown in main plot</html>");
      scatterButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      scatterButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              scatterButtonActionPerformed(evt);
          }
      });
      getContentPane().add(scatterButton);

      interpButton.setText("<html><center>Interpolate<p>(Ctrl-I)</center></html>");
      interpButton.setToolTipText("Linear interpolation");
      interpButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      interpButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              interpButtonActionPerformed(evt);
          }
      });
      getContentPane().add(interpButton);

      reconButton.setText("<html><center>Reconstruct<p>(Ctrl-K)</center></html>");
      reconButton.setToolTipText("<html>Reconstruct from<p>another station</html>");
      reconButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      reconButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              reconButtonActionPerformed(evt);
          }
      });
      getContentPane().add(reconButton);

      roundButton.setText("<html><center>Round To<p>Output Precision<p>(Ctrl-T)</center></html>");
      roundButton.setToolTipText("<html>Stage is rounded<p>to 3 decimals; turbidity<p> to nearest integer</html>");
      roundButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      roundButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              roundButtonActionPerformed(evt);
          }
      });
      getContentPane().add(roundButton);

      undoButton.setText("<html><center>Undo Edit<p>(Ctrl-Z)</center></html>");
      undoButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      undoButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              undoButtonActionPerformed(evt);
          }
      });
      getContentPane().add(undoButton);

      redoButton.setText("<html><center>Redo Edit<p>(Ctrl-Y)</center></html>");
      redoButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      redoButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              redoButtonActionPerformed(evt);
          }
      });
      getContentPane().add(redoButton);

      undoZoomButton.setText("<html><center>Undo Zoom<p>(Ctrl-U)</center></html>");
      undoZoomButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      undoZoomButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              undoZoomButtonActionPerformed(evt);
          }
      });
      getContentPane().add(undoZoomButton);

      redoZoomButton.setText("<html><center>Redo Zoom<p>(Ctrl-V)</center></html>");
      redoZoomButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      redoZoomButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              redoZoomButtonActionPerformed(evt);
          }
      });
      getContentPane().add(redoZoomButton);

      resetButton.setText("Reset Axes");
      resetButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      resetButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              resetButtonActionPerformed(evt);
          }
      });
      getContentPane().add(resetButton);

      helpButton.setText("<html><center>Help<p>(Ctrl-H)</center></html>");
      helpButton.setToolTipText("<html>Displays help for data<p>editing functions</html>");
      helpButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
      helpButton.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              helpButtonActionPerformed(evt);
          }
      });
      getContentPane().add(helpButton);

      // pack sizes the frame to the preferred sizes of the grid cells. moveButtons depends on the
      // height this produces.
      pack();
  }

  private void resetButtonActionPerformed(ActionEvent evt) {
      plot.resetAxes();
      // Clicking the button took keyboard focus, so it is handed back to the plot. Every handler
      // below ends the same way except the help handler.
      plot.requestFocus();
  }

  private void scatterButtonActionPerformed(ActionEvent evt) {
      // The first click takes the scatter window that the desktop holds and keeps it. Every click
      // shows that same window.
      if (splot == null) {
          splot = PlotFlo.scat;
      }
      // splot keeps whatever PlotFlo.scat held at the first click, so a later change to that
      // static field is not seen by this window.
      splot.show();
  }

  private void reconButtonActionPerformed(ActionEvent evt) {
      plot.reconstruct();
      plot.requestFocus();
  }

  /**
   * Worked example: index 0 ("none") gives setEditable(-1) and no repaint. Index 1 ("turbidity")
   * gives setEditable(0) with grid off and grid2 on. Index 2 ("stage") gives setEditable(1) with
   * grid on and grid2 off. Both of the last two then repaint.
   */
  private void selectBoxActionPerformed(ActionEvent evt) {
      int result = selectBox.getSelectedIndex();
      if (result > 0) {
          // The plot numbers datasets one below the chooser, so chooser position 2 becomes dataset
          // 1.
          plot.setEditable(result - 1);
          if (result == 1) {
              plot.setGrid(false);
              plot.setGrid2(true);
          }
          else if (result == 2) {
              plot.setGrid(true);
              plot.setGrid2(false);
          }
          // The repaint happens only when a real dataset is chosen, so the new grid settings show
          // at once.
          plot.repaint();
      }
      else
          plot.setEditable(-1);
  }

  private void redoZoomButtonActionPerformed(ActionEvent evt) {
      plot.redoZoom();
      plot.requestFocus();
  }

  private void undoZoomButtonActionPerformed(ActionEvent evt) {
      plot.undoZoom();
      plot.requestFocus();
  }

  private void nudgeAheadButtonActionPerformed(ActionEvent evt) {
      // The sign of the argument picks the direction: +1 moves the boundary one step ahead, and
      // the back handler passes -1.
      plot.nudgeBoundary(1);
      plot.requestFocus();
  }

  private void nudgeBackButtonActionPerformed(ActionEvent evt) {
      plot.nudgeBoundary(-1);
      plot.requestFocus();
  }

  private void goodRawButtonActionPerformed(ActionEvent evt) {
      // Sends the same code string as the insert-raw handler. The only difference is the boolean,
      // which is true here.
      plot.replaceData("0",true);
      plot.requestFocus();
  }

  private void insertRawButtonActionPerformed(ActionEvent evt) {
      // Sends code "0" with false. goodRaw sends the same code with true, so the flag alone
      // separates these two buttons.
      plot.replaceData("0",false);
      plot.requestFocus();
  }

  private void clearButtonActionPerformed(ActionEvent evt) {
      // Drops the segment boundaries that the nudge buttons move and the replace buttons act on.
      plot.clearBoundaries();
      plot.requestFocus();
  }

  private void redoButtonActionPerformed(ActionEvent evt) {
      plot.redo();
      plot.requestFocus();
  }

  private void undoButtonActionPerformed(ActionEvent evt) {
      plot.undo();
      plot.requestFocus();
  }

  private void badButtonActionPerformed(ActionEvent evt) {
      // Sends code "2" with false, the same flag used by the insert-raw and round handlers.
      plot.replaceData("2",false);
      plot.requestFocus();
  }

  private void questRawButtonActionPerformed(ActionEvent evt) {
      // Sends code "1" with true, the flag goodRaw also uses.
      plot.replaceData("1",true);
      plot.requestFocus();
  }

  private void roundButtonActionPerformed(ActionEvent evt) {
      // Sends the word "round" through the same replaceData call that takes the code strings, so
      // that method accepts both kinds of first argument.
      plot.replaceData("round",false);
      plot.requestFocus();
  }

  private void helpButtonActionPerformed(ActionEvent evt) {
      // This is the only handler that does not give focus back to the plot, so the help display
      // can keep it.
      plot.showHelp();
  }

  private void interpButtonActionPerformed(ActionEvent evt) {
      plot.interpolate();
      plot.requestFocus();
  }

  private void exitForm(WindowEvent evt) {
      dispose();
  }

  // Variables declaration
  private javax.swing.JButton badButton;
  private javax.swing.JButton clearButton;
  private javax.swing.JButton goodRawButton;
  private javax.swing.JButton helpButton;
  private javax.swing.JButton insertRawButton;
  private javax.swing.JButton interpButton;
  private javax.swing.JButton nudgeAheadButton;
  private javax.swing.JButton nudgeBackButton;
  private javax.swing.JButton questRawButton;
  private javax.swing.JButton reconButton;
  private javax.swing.JButton redoButton;
  private javax.swing.JButton redoZoomButton;
  private javax.swing.JButton resetButton;
  private javax.swing.JButton roundButton;
  private javax.swing.JButton scatterButton;
  /**
   * This is a raw type. The model set in initComponents holds the three dataset names as Strings,
   * and the handlers read only the selected index.
   */
  private javax.swing.JComboBox selectBox;
  private javax.swing.JLabel selectLabel;
  private javax.swing.JPanel selectPanel;
  private javax.swing.JButton undoButton;
  private javax.swing.JButton undoZoomButton;

}
