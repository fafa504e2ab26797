/*
 * Lets the user pick a station directory and one of its .flo files, then builds a FloData from
 * that file between two dates or two dump numbers, or appends raw data into a .flo file.
 * Construction reads the TTS home path and water-year start month from ttsHome.txt, builds the
 * widgets, and lists station directories. Choosing a station fills the file list, newest first.
 * Choosing a file fills the date and dump fields from its first and last records and enables the
 * read buttons. Most state is held in static fields shared by every instance, so each step reads
 * values an earlier step stored.
 */
package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

/**
<code>TTSFileDialog</code> is an extension of a <code>JDialog</code>
  that lets the user choose a station and a .flo file and read
  flo data from it between given dates or dumps.
*/
public class TTSFileDialog extends JDialog {

    /**
     * Standalone entry point: sets PlotFlo.ow before showing a dialog built with the no-argument
     * constructor.
     */
    public static void main(String args[]) {
    	PlotFlo.ow = new OutputWindow(25,15);
    	new TTSFileDialog().show();
    }

    public TTSFileDialog() {
    	// _readTTSHome must run before initComponents, because homeText is filled from _ttsHome
    	// there. _fillStationBox must run after, because it fills stationBox, which initComponents
    	// creates.
    	_readTTSHome();
    	initComponents();
    	_fillStationBox();
    }

    /**
     * Same start-up order as the no-argument constructor, but with an owner frame and a modality
     * choice passed to JDialog.
     */
    public TTSFileDialog(Frame parent, boolean modal) {
    	super(parent, modal);
    	_readTTSHome();
    	initComponents();
    	_fillStationBox();
    }

    
    /** Return the FloData object read from the file, or null if none
     *  has been read yet.
     *  @return The FloData object
     */
    public FloData getFloData() {
    	// Static, so it keeps the last FloData read by any instance of this dialog until another
    	// read replaces it.
    	return _flodata;
    }
    
    /**
     * @return Return value (File) is the file containing flo data
     */
    public File getFloFile() {
    	return _flofile;
    }
    
    /**
     * @return Return the File that points to the station directory
     */
    public File getStation() {
    	return _station;
    }
    
    /**
     * @return Return value is the TTS home file path
     */
    public String getHome() {
    	return _ttsHome;
    }
    
    /**
     * Clears the completion flag so a reused dialog reports only reads made after this call.
     */
    public void reset() {
    	completed = false;
    }
    
    /**
     * True once readDumps or readDates has built a FloData and disposed the dialog. Callers check
     * this before calling getFloData.
     */
    public boolean completed() {
    	return completed;
    }
    
    /**
     * Builds three bands: home path and Browse at the top, station, file, date and dump fields in
     * the middle, and action buttons at the bottom. The file box, the date and dump fields and all
     * three buttons start disabled. _fillNames and _fillStartEnd enable them as a station and then
     * a file are chosen.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        northPanel = new JPanel();
        homeLabel = new JLabel();
        homeText = new JTextField();
        browseButton = new JButton();
        centerPanel = new JPanel();
        stationDateLabelPanel = new JPanel();
        stationLabel = new JLabel();
        sdateLabel = new JLabel();
        edateLabel = new JLabel();
        stationDateFieldPanel = new JPanel();
        stationBox = new JComboBox();
        sdateField = new JTextField();
        edateField = new JTextField();
        fileDumpLabelPanel = new JPanel();
        fileLabel = new JLabel();
        sdumpLabel = new JLabel();
        edumpLabel = new JLabel();
        fileDumpFieldPanel = new JPanel();
        fileBox = new JComboBox();
        sdumpField = new JTextField();
        edumpField = new JTextField();
        southPanel = new JPanel();
        appendButton = new JButton();
        readDatesButton = new JButton();
        readDumpsButton = new JButton();

        getContentPane().setLayout(new BorderLayout(0, 2));

        // Closing the window goes through exitForm, which ends the program if nothing has been
        // read yet.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exitForm(e);
            }
        });

        northPanel.setBorder(new MatteBorder(null));
        homeLabel.setFont(new Font("Arial", Font.BOLD, 12));
        homeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        homeLabel.setText("TTS Home:");
        northPanel.add(homeLabel);

        homeText.setFont(new Font("Arial", Font.PLAIN, 12));
        homeText.setText(_ttsHome);
        homeText.setPreferredSize(new Dimension(236, 20));
        northPanel.add(homeText);

        browseButton.setFont(new Font("Arial", Font.BOLD, 12));
        browseButton.setText("Browse");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _chooseTTSHome(evt);
            }
        });
        northPanel.add(browseButton);

        getContentPane().add(northPanel, BorderLayout.NORTH);

        centerPanel.setPreferredSize(new Dimension(399, 100));

        stationDateLabelPanel.setLayout(new GridLayout(3, 1, 0, 2));
        stationDateLabelPanel.setMinimumSize(new Dimension(75, 150));
        stationDateLabelPanel.setPreferredSize(new Dimension(75, 90));

        stationLabel.setFont(new Font("Arial", Font.BOLD, 12));
        stationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        stationLabel.setText("Station:");
        stationDateLabelPanel.add(stationLabel);

        sdateLabel.setFont(new Font("Arial", Font.BOLD, 12));
        sdateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sdateLabel.setText("Start Date:");
        stationDateLabelPanel.add(sdateLabel);

        edateLabel.setFont(new Font("Arial", Font.BOLD, 12));
        edateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        edateLabel.setText("End Date:");
        stationDateLabelPanel.add(edateLabel);

        centerPanel.add(stationDateLabelPanel);

        stationDateFieldPanel.setLayout(new GridLayout(3, 1, 0, 2));
        stationDateFieldPanel.setPreferredSize(new Dimension(102, 90));

        stationBox.setFont(new Font("Arial", Font.BOLD, 12));
        // Choosing a station runs _fillNames, which lists that station's .flo files.
        stationBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	_fillNames(evt);
            }
        });
        stationDateFieldPanel.add(stationBox);

        sdateField.setFont(new Font("Arial", Font.PLAIN, 12));
        sdateField.setEnabled(false);
        stationDateFieldPanel.add(sdateField);

        edateField.setFont(new Font("Arial", Font.PLAIN, 12));
        edateField.setEnabled(false);
        stationDateFieldPanel.add(edateField);

        centerPanel.add(stationDateFieldPanel);

        fileDumpLabelPanel.setLayout(new GridLayout(3, 1, 0, 2));
        fileDumpLabelPanel.setPreferredSize(new Dimension(75, 90));

        fileLabel.setFont(new Font("Arial", Font.BOLD, 12));
        fileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fileLabel.setText("File name:");
        fileDumpLabelPanel.add(fileLabel);

        sdumpLabel.setFont(new Font("Arial", Font.BOLD, 12));
        sdumpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sdumpLabel.setText("Start Dump:");
        fileDumpLabelPanel.add(sdumpLabel);

        edumpLabel.setFont(new Font("Arial", Font.BOLD, 12));
        edumpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        edumpLabel.setText("End Dump:");
        fileDumpLabelPanel.add(edumpLabel);

        centerPanel.add(fileDumpLabelPanel);

        fileDumpFieldPanel.setLayout(new GridLayout(3, 1, 0, 2));
        fileDumpFieldPanel.setPreferredSize(new Dimension(80, 90));

        fileBox.setFont(new Font("Arial", Font.BOLD, 12));
        fileBox.setEnabled(false);
        // Choosing a .flo file runs _fillStartEnd, which reads its first and last records.
        fileBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	_fillStartEnd(evt);
            }
        });
        fileDumpFieldPanel.add(fileBox);

        sdumpField.setFont(new Font("Arial", Font.PLAIN, 12));
        sdumpField.setEnabled(false);
        fileDumpFieldPanel.add(sdumpField);

        edumpField.setFont(new Font("Arial", Font.PLAIN, 12));
        edumpField.setEnabled(false);
        fileDumpFieldPanel.add(edumpField);

        centerPanel.add(fileDumpFieldPanel);

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        southPanel.setBorder(new MatteBorder(null));
        appendButton.setFont(new Font("Arial", Font.BOLD, 12));
        appendButton.setText("Append Raw Data");
        appendButton.setToolTipText("Append raw data to .flo file");
        appendButton.setEnabled(false);
        appendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                appendButtonActionPerformed(evt);
            }
        });
        southPanel.add(appendButton);

        readDatesButton.setFont(new Font("Arial", Font.BOLD, 12));
        readDatesButton.setText("Read Dates");
        readDatesButton.setToolTipText("Read from .flo file between specified dates");
        readDatesButton.setEnabled(false);
        readDatesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	readDates(evt);
            }
        });
        southPanel.add(readDatesButton);

        readDumpsButton.setFont(new Font("Arial", Font.BOLD, 12));
        readDumpsButton.setText("Read Dumps");
        readDumpsButton.setToolTipText("Read from .flo file between specified dumps");
        readDumpsButton.setEnabled(false);
        readDumpsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	readDumps(evt);
            }
        });
        southPanel.add(readDumpsButton);

        getContentPane().add(southPanel, BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    /**
     * Handles three cases. With no .flo file in the station, it creates one from a raw directory
     * the user picks. If the selected file's year has raw data newer than its last record, that
     * data is appended. If the newest file is already up to date, it offers to start a file for
     * the next year. The second and third cases use _hy, _hydroYear, _endDate and _endDump, which
     * _fillStartEnd set for the selected file.
     */
    private void appendButtonActionPerformed (ActionEvent evt)//GEN-FIRST:event_appendButtonActionPerformed
    {
    	File newFloFile = null;
    	if (_floFilePath.length == 0) {
        	// There are no .flo files in the station directory
    		// Get all of the raw? directories
    		File[]rawDirs = _station.listFiles(new RawDirFilter());
    		if (rawDirs.length == 0) {
    			JOptionPane.showMessageDialog(this,
    											"No raw data directories exist for " +
    											_station.getName());
    			return;
    		}
    		// The raw directories are offered as the choices, with the first preselected. The
    		// dialog returns the chosen File, or null on cancel.
    		File rawDir = (File) JOptionPane.showInputDialog(this,
    						"Select a raw directory to append from",
    						"No .flo files in station directory",
    						JOptionPane.QUESTION_MESSAGE,
    						null,
    						rawDirs,
    						rawDirs[0]);
    		if (rawDir == null) {
    			// Dialog was cancelled
    			return;
    		}
    		// Get a sorted list of the raw Files and find out what year it is
    		
    		_rawFilePath = rawDir.listFiles(new RawFileFilter());
    		if (_rawFilePath.length < 1) {
        		JOptionPane.showMessageDialog(this,
        					"No raw data found in " + rawDir.getName());
        		return;
        	}
    		// After sorting, the last element of _rawFilePath is the file used as the newest in
    		// later steps.
    		Util.insertionSort(_rawFilePath);
    		String stn = _station.getName();
    		// Characters 3–4 of a raw directory name give the two-digit year. For example, "raw05"
    		// gives "05", so the new file is the station name followed by "05.flo".
    		String hy = rawDir.getName().substring(3,5);
    		newFloFile = new File(_station, stn + hy + ".flo");
    		int hyValue = Integer.parseInt(hy.trim());
    		_hydroYear = Util.addCentury(hyValue);
    		String prevRawDirName;
    		// The previous year's directory is worked out from the two-digit year. Year 0 wraps to
    		// "raw99". Otherwise DecimalFormat("00") pads the value, so year 5 gives "raw04".
    		if (hyValue == 0) {
    			prevRawDirName = "raw99";
    		} else {
    			DecimalFormat df = new DecimalFormat("00");
    			prevRawDirName = "raw" + df.format(hyValue - 1);
    		}
    		File prevRawDir = new File(_station, prevRawDirName);
    		if (prevRawDir.exists()) {
    			// Have a previous raw directory
    			// Find the last raw file in it
    			File [] prevRawFilePath = prevRawDir.listFiles(new RawFileFilter());
    			if (prevRawFilePath.length > 0) {
    				// We have the previous raw directory and can create a .flo file
    				// Find the last raw file in the previous directory
    				Util.insertionSort(prevRawFilePath);
    				// The last raw file of the previous year is passed to RawData.append together
    				// with this year's raw files.
    				File lastRawFile = prevRawFilePath[prevRawFilePath.length - 1];
	    			try {
						RawData.append(newFloFile, lastRawFile, _rawFilePath,
										_hydroYear, _hyStartMo);
	    			} catch (Exception e) {
	    				JOptionPane.showMessageDialog(this, e.getMessage());
	    			}
    			} else {
    				JOptionPane.showMessageDialog(this,
    						"No raw data found in " + prevRawDir.getName());
    			}
    		} else {
    			// This is the first raw directory
    			Date dummyDate = null;
    			try {
    				newFloFile.createNewFile();
        			dummyDate = Flo.floDateForm.parse("1900,01,01,0000");
    			} catch (IOException e) {
    				JOptionPane.showMessageDialog(this,
    						"Could not create " + newFloFile.getAbsolutePath());
    				return;
    			} catch (ParseException e) {
    				JOptionPane.showMessageDialog(this, 
    						"There is a bug in AppendButtonActionPerformed");
    				return;
    			}
    			try {
    				RawData.append(newFloFile, _rawFilePath,
    								dummyDate, 0,
    								_hydroYear, _hyStartMo);
    			} catch (Exception e) {
    				JOptionPane.showMessageDialog(this, e.getMessage());
    			}
    			
    		}
    	} else {
    		// There are .flo files in the station directory
    		// Check to see if new raw data is available for _flofile
    		File rawDir = new File(_station, "raw" + _hy);
    		if (!rawDir.exists()) {
    			// There are .flo files in the station directory, but 
    			// none for this year
    			JOptionPane.showMessageDialog(this,
    					"Cannot append to " + _flofile.getName() + "\n" +
    					rawDir.getName() + " does not exist");
    			return;
    		}
    		// Also refills _rawFilePath with this directory's sorted raw files, which the append
    		// calls below use.
    		Date lastRawDate = _getLastRawDate(rawDir);	
    		    		
    		// If the directory holds raw files but the newest could not be read, _getLastRawDate
    		// has already shown the error, so only the empty-directory case gets a message here.
    		if (lastRawDate == null) {
    			// No raw files in this directory, or the newest could not be read (already shown)
    			if (_rawFilePath.length == 0) JOptionPane.showMessageDialog(this,
    					"There are no data files in " + rawDir.getName());
    			return;
    		}
    		
    		// New data exists only when the first record of the newest raw file is strictly later
    		// than the last record in the .flo file.
    		if (lastRawDate.after(_endDate)) {
    			// Data available - append it
   				try {
   					RawData.append(_flofile, _rawFilePath, _endDate, _endDump,
   								_hydroYear, _hyStartMo);
   				} catch (Exception e) {
   					JOptionPane.showMessageDialog(this, e.getMessage());
   				}
   				newFloFile = _flofile;
    		} else {
    			// No new data available in current raw directory - check
    			// to see if the next year exists
    			String lastFloFile = _floFilePath[0].getName();		// Sorted in descending order
    			if (!lastFloFile.equals(_flofile.getName())) {
    				// We are not working with the most recent .flo file
    				// Therefore we don't create a new one
    				JOptionPane.showMessageDialog(this,
    								_flofile.getName() + " is already up to date");
    				return;
    			}
    			// We are looking at the most recent .flo file for the station
    			// Now see if the next raw year exists
    			int nextYear = _hydroYear + 1;
    			// Takes the last two digits of the four-digit year. For example, 2005 + 1 = 2006
    			// gives "06", so the directory checked is "raw06".
    			String nextHY = Integer.toString(nextYear).substring(2,4);
    			File nextRawDir = new File(_station, "raw" + nextHY);
     			// File.listFiles returns null for a missing directory. The exists test comes first
     			// in the || below, so the length is read only when the directory exists.
     			File[] nextRawFilePath = nextRawDir.listFiles(new RawFileFilter()); 
   			
    			if (!nextRawDir.exists() || nextRawFilePath.length <= 0) {
    				// No more raw data available for station
    				JOptionPane.showMessageDialog(this,
        								_flofile.getName() + " is already up to date");
        			return;
        		} else {
       				// Ask the user if they want to start a flo file in the
       				// next hydro-year
       				Util.insertionSort(nextRawFilePath);
       				// Keeps the three-character station prefix and swaps the year. For example,
       				// "abc05.flo" becomes "abc06.flo".
       				String newFileName = lastFloFile.substring(0, 3) + nextHY + ".flo";
       				newFloFile = new File(_station, newFileName);
       				
       				int n = JOptionPane.showConfirmDialog(this,
       						_flofile.getName() + " is already up to date" +
       						"\nDo you want to start a flo file for " + nextHY + "?",
       						"Yes or No", JOptionPane.YES_NO_OPTION);
       				if (n != JOptionPane.YES_OPTION) {
       					return;
       				}
       				// The year is advanced before appending, so RawData.append works in the new
       				// year. The newest raw file of the old year, left in _rawFilePath by
       				// _getLastRawDate, is passed as lastRawFile.
       				_hydroYear++;
       				File lastRawFile = _rawFilePath[_rawFilePath.length - 1];
       				try {
       					RawData.append(newFloFile, lastRawFile, nextRawFilePath,
       									_hydroYear, _hyStartMo);
       				} catch (Exception e) {
        				JOptionPane.showMessageDialog(this, e.getMessage());
        			}
    			}
    		}
    	}
    	// The station's .flo list is reread so the new or extended file appears. _fillNames then
    	// selects it by name.
    	if (newFloFile != null) {
    		_floFilePath = _station.listFiles(new FloFileFilter());
    		_fillNames(_floFilePath, newFloFile);
    	}
   }

   /**
    * Returns the date of the record at index 0 of the RawData built from the newest raw file in
    * rawDir, with the flag true. Returns null for an empty directory or a read failure, showing
    * the failure message itself. As a side effect, _rawFilePath holds the sorted raw files.
    */
   private Date _getLastRawDate(File rawDir) {
		// Load up the last raw data file in the directory
		RawRecord nextRawRec = null;
		_rawFilePath = rawDir.listFiles(new RawFileFilter());
		if (_rawFilePath.length == 0) {
			return null;
		}
		Util.insertionSort(_rawFilePath);
		try {
			RawData rawData = new RawData(_rawFilePath[_rawFilePath.length - 1], true);
			nextRawRec = (RawRecord) rawData.get(0);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
			return null;
		}
		return nextRawRec.date;
	}
			
	/**
	 * Reads the first record for the start date and dump, and the last record for the end date and
	 * dump. It fills the four fields and enables both read buttons only when both dates parse. An
	 * index below zero means no file is selected.
	 */
	private void _fillStartEnd(ActionEvent evt) {
    	int index = fileBox.getSelectedIndex();
    	
    	if (index < 0) {
    		return;
    	}

    	_flofile = _floFilePath[index];
    	ParsePosition pos;
    	TextReader data = Util.openInFile(_flofile);
  
    	// Get the station and hydro-year from the .flo file name
    	_setStationYear();

    	// Get the start date
    	String firstline = data.getln();
    	
    	// The date occupies the first four comma-separated fields, in the shape "1900,01,01,0000",
    	// so vars[4] is the dump number. A record with fewer than five fields cannot supply one.
    	String[] vars = Util.split(firstline, ',', 6);
    	if (vars.length < 5) {
    		JOptionPane.showMessageDialog(this,
    				_flofile.getName() + ": first record is incomplete.");
    		_clearStartEnd();
    		data.close();
    		return;
    	}
    	_startDump = Integer.parseInt(vars[4].trim());

        // Find the last date for data in the file
    	String lastline = _getLastLine(_flofile, data, firstline.length());  
    	   	  	
    	vars = Util.split(lastline, ',', 6);
    	if (vars.length < 5) {
    		JOptionPane.showMessageDialog(this,
    				_flofile.getName() + ": last record is incomplete.");
    		_clearStartEnd();
    		data.close();
    		return;
    	}
    	  
    	_endDump = Integer.parseInt(vars[4].trim());
    	
    	// The same ParsePosition is reused. Its index must be set back to 0, because the first
    	// parse moves it past the date. A failed parse leaves the date null, which the checks
    	// below report.
    	pos = new ParsePosition(0);
    	_startDate = Flo.floDateForm.parse(firstline, pos);
    	pos.setIndex(0);
    	_endDate = Flo.floDateForm.parse(lastline, pos);
    	data.close();
   	
    	if (_startDate == null) {
    		JOptionPane.showMessageDialog(this,
    				"Invalid date format at line 1");
    		return;
    	}
    	if (_endDate == null) {
    		JOptionPane.showMessageDialog(this,
    				"Invalid date format at last line");
    		return;
    	}
    	
    	sdateField.setText(PlotBox._ddMMMyyyy.format(_startDate));
    	edateField.setText(PlotBox._ddMMMyyyy.format(_endDate));
    	sdumpField.setText(Integer.toString(_startDump));
    	edumpField.setText(Integer.toString(_endDump));
    	sdateField.setEnabled(true);
    	edateField.setEnabled(true);
    	sdumpField.setEnabled(true);
    	edumpField.setEnabled(true);
    	readDatesButton.setEnabled(true);
    	readDumpsButton.setEnabled(true);
    }
    
	/**
	 * Finds the last record without reading every line. It skips to about two records plus 20
	 * characters before the end, discards the partial line there, and returns the next line. For
	 * example, with 50-character records and a 10000-byte file, it skips 10000 − 100 − 20 = 9880
	 * and reads from the remaining tail. This relies on records being about the same length as the
	 * first one.
	 */
	private String _getLastLine(File flofile, TextReader reader, int lineLength) {
        String rec = null;
        long fileLength = flofile.length();
        // Files shorter than ten first-record lengths are read through in full. For example, with
        // 50-character records, anything under 500 bytes.
        if (fileLength < 10 * lineLength) {  // Short file
        	return _getLastLineSlow(flofile, reader);
        }
        try {
        	reader.skip(fileLength - (2 * lineLength) - 20);
        } catch (IOException e) {
        	return _getLastLineSlow(flofile, reader);
        }
        // Get rid of the probable partial line
        reader.getln();
        // Now get the last line
        if (reader.peek() != '\0') {
        	rec = reader.getln();
        } else {
        	// Something pretty wrong here
        	return _getLastLineSlow(flofile, reader);
        }

        return rec;
	}
	
	/**
	 * Rewinds the reader, or reopens the file if the reset fails, then reads every line and keeps
	 * the last. Returns null for an empty file. The reader it ends with is closed here.
	 */
	private String _getLastLineSlow(File flofile, TextReader reader) {
		String rec = null;
		try {
			reader.reset();
		} catch (IOException e2) {
			reader.close();
			reader = Util.openInFile(flofile);
		 }
		 while (reader.peek() != '\0')
			 rec = reader.getln();
		 reader.close();   // the caller closes only the reader it passed
		 return rec;
		
	}
    
    /**
     * Clear the text fields associated with the start and end dates
     */
    private void _clearStartEnd() {
    	sdateField.setText("");
    	edateField.setText("");
    	sdumpField.setText("");
    	edumpField.setText("");
    }
    
    /**
     * Stations start at combo index 1, because index 0 holds "Select one:". For example, index 2
     * maps to _stationPath[1].
     */
    private void _fillNames(ActionEvent evt) {
    	// Fill in the flo file names associated with the selected station
    	int index = stationBox.getSelectedIndex();
    	if (index <= 0) {
    		// Means there are no stations to select from or "Select one:" is selected
    		return;
    	}
    	_station = _stationPath[index - 1];
    	_floFilePath = _station.listFiles(new FloFileFilter());
    	
    	// Descending order puts the newest .flo file first. appendButtonActionPerformed relies on
    	// this when it reads _floFilePath[0].
    	Util.floFileSort(_floFilePath, true);	// Sort in descending order
	    
    	String[] fileName = new String[_floFilePath.length];
	    for (int i = 0; i < _floFilePath.length; i++) {
	    	fileName[i] = _floFilePath[i].getName();
	    }
	    // The previous file's dates and dumps are cleared, because they belong to a file no longer
	    // listed.
	    fileBox.setModel(new DefaultComboBoxModel(fileName));
	    _clearStartEnd();
	    if (_floFilePath.length > 0) {
	    	// Preselects the newest file, so fileBox's listener can fill the start and end fields
	    	// for it. Append is enabled even when the list is empty, which is the case
	    	// appendButtonActionPerformed handles by creating a file.
	    	fileBox.setSelectedItem(fileName[0]);
	    }
	    fileBox.setEnabled(true);
	    appendButton.setEnabled(true);
    }
    
    /**
     * Refills the file list from an already listed array, then selects the given file by name so
     * its records are read again.
     */
    private void _fillNames(File[] floFilePath, File flofile) {    	    	
    	_floFilePath = floFilePath;
    	    	
    	Util.floFileSort(_floFilePath, true);	// Sort in descending order
	    
    	String[] fileName = new String[_floFilePath.length];
	    for (int i = 0; i < _floFilePath.length; i++) {
	    	fileName[i] = _floFilePath[i].getName();
	    }
	    fileBox.setModel(new DefaultComboBoxModel(fileName));
	    _clearStartEnd();
	    fileBox.setEnabled(true);
	    fileBox.setSelectedItem(flofile.getName());
	    appendButton.setEnabled(true);
    }
    
    /**
     * Both dump fields must parse as integers. Surrounding spaces are trimmed. The FloData holds
     * the records between the two dumps and gets the station's rating curves. On any exception the
     * reader is closed and the message shown, and the dialog stays open.
     */
    private void readDumps(ActionEvent evt) {
    	try {
    		_sdump = Integer.parseInt(sdumpField.getText().trim());
    		_edump = Integer.parseInt(edumpField.getText().trim());
    	} catch (NumberFormatException e) {
    		JOptionPane.showMessageDialog(this,
    				"Invalid dump number format");
    		return;
    	}
     	TextReader data = Util.openInFile(_flofile);
     	try {
     		_flodata = new FloData(data, _sdump, _edump);
     		_flodata.setRatings(RatingCurves.get(_station));
     		data.close();
     	} catch (Exception e) {
     		if (data != null) data.close();   // null when the file could not be opened
     		JOptionPane.showMessageDialog(this,
     									e.getMessage());
     		return;
     	}
     	// The flag is set before disposing, so a caller waiting on a modal dialog sees completed()
     	// true and can call getFloData.
     	completed = true;
     	dispose();
    }
    
    /**
     * Parses both date fields with PlotBox._ddMMMyyyy. A parse that fails returns null, and the
     * null check below catches it. The FloData is then built between the two dates with the
     * station's rating curves.
     */
    private void readDates(ActionEvent evt) {
    	try {
        	// Reset to 0 between the two parses, because the first parse advances the index.
        	ParsePosition pos = new ParsePosition(0);
    		_sdate = PlotBox._ddMMMyyyy.parse(sdateField.getText().trim(), pos);
    		pos.setIndex(0);
    		_edate = PlotBox._ddMMMyyyy.parse(edateField.getText().trim(), pos);
    	} catch (NumberFormatException e) {
    		JOptionPane.showMessageDialog(this,
    				"Invalid date: must be formatted as ddMMMyyyy hh:mm");
    		return;
    	}
    	if (_sdate == null || _edate == null) {
    		JOptionPane.showMessageDialog(this,
    				"Invalid date: must be formatted as ddMMMyyyy hh:mm");
    		return;
    	}
	 	TextReader data = Util.openInFile(_flofile);
	 	try {
	 		_flodata = new FloData(data, _sdate, _edate);
	 		_flodata.setRatings(RatingCurves.get(_station));
			data.close();
	 	} catch (IOException e) {
	 		data.close();
	 		JOptionPane.showMessageDialog(this,
	 				e.getMessage());
	 		return;
	 	}
	 	completed = true;
	 	dispose();
    }
    
    /**
     * Repeats the chooser until a directory is picked, and returns on cancel. It then asks for the
     * start month if it is still unknown (0), relists stations and saves both values to
     * ttsHome.txt.
     */
    private void _chooseTTSHome(ActionEvent evt)
    {
     	File ttsHomeDir = null;
       	JFileChooser fileDialog = new JFileChooser();
       	fileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
       	fileDialog.setDialogTitle("Choose TTS home directory");
       	do {
       		int option = fileDialog.showOpenDialog(null);
       	
       		if (option != JFileChooser.APPROVE_OPTION) return;
       	
       		ttsHomeDir = fileDialog.getSelectedFile();
       	} while (!ttsHomeDir.isDirectory());
       	_ttsHome = ttsHomeDir.getAbsolutePath();
       	homeText.setText(_ttsHome);
       	
       	if (_hyStartMo == 0) { // Need to get hydrologic year start month
    		_hyStartMo = _getStartMo();
    	}
       	_fillStationBox();
       	try {
       		// Writes the two lines _readTTSHome expects: the home path, then the start month as a
       		// number.
       		PrintWriter writer = new PrintWriter(new FileWriter(_homeFile));
       		writer.println(_ttsHome);
       		writer.println(_hyStartMo);
       		writer.close();
       	} catch (IOException e) {
       		JOptionPane.showMessageDialog(this,
       				e.toString());
       	}
      }
    
    /** Exit_Form Event handler
     *  If no flo data has been read the program is terminated,
     *  otherwise the dialog is only disposed.
     *  @param evt The WindowEvent that triggered this handler
     */
    final void exitForm(WindowEvent evt)//GEN-FIRST:event_exitForm
    {
        // _flodata is static, so a FloData read by any earlier dialog also counts here.
        if (_flodata == null) {
        	System.exit(0);
        } else {
        	dispose();
        }
    } //GEN-LAST:event_exitForm
    
    /**
     * The home directory must exist, or the program ends. Only three-character subdirectories
     * count as stations. They are listed after a "Select one:" entry at index 0. For example,
     * stations "abc" and "xyz" give ["Select one:", "abc", "xyz"].
     */
    private void _fillStationBox() {
    	stationBox.removeAllItems();
    	
    	_ttsHomeFile = new File(_ttsHome);
    	if (!_ttsHomeFile.exists()) {
        	JOptionPane.showMessageDialog(this,
        			_ttsHome + " does not exist!");
        	System.exit(0);
        }
    	// Get a list of the subdirectories in the ttsHome directory.  
        _stationPath = _ttsHomeFile.listFiles(new StationDirFilter());
        Util.insertionSort(_stationPath);

	    String[] stnName = new String[_stationPath.length + 1];
	    stnName[0] = "Select one:";
	    for (int i = 1; i < stnName.length; i++) {
	    	stnName[i] = _stationPath[i-1].getName();
	    }
	    stationBox.setModel(new DefaultComboBoxModel(stnName));	
    }
    
    /**
     * Same list as _fillStationBox, built from a given array instead of the home directory. It
     * also selects the given station by name.
     */
    private void _fillStationBox(File[] stationPath, File station) {
    	stationBox.removeAllItems();
    	_stationPath = stationPath;
    	Util.insertionSort(_stationPath);
    	_station = station;
    	String[] stnName = new String[_stationPath.length + 1];
	    stnName[0] = "Select one:";
	    for (int i = 1; i < stnName.length; i++) {
	    	stnName[i] = _stationPath[i-1].getName();
	    }
	    stationBox.setModel(new DefaultComboBoxModel(stnName));	
	    stationBox.setSelectedItem(_station.getName());
    }

	/**
	 * Read ttsHome.txt file from the user's home directory to get the path 
	 * to the TTS directory and the starting hydrologic year month.
	 */
	private void _readTTSHome() {
		// A missing ttsHome.txt leaves _ttsHome at the user's home directory. It also leaves
		// _hyStartMo at 0, which _chooseTTSHome takes as "month still unknown".
		TextReader reader = null;
		// Open the file that contains the TTS home and read it
		try { reader = new TextReader(new FileReader(_homeFile));}
		catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this,
					"Please click on the Browse button to set the TTS home directory");
			_hyStartMo = 0;
			return;
		}
		String givenHomeName = reader.getln(); 
		File ttsHomeDir = new File(givenHomeName);
		// An invalid path is reported but not stored, so _ttsHome keeps its current value.
		if (!ttsHomeDir.isDirectory()) {
			JOptionPane.showMessageDialog(this,
					"Invalid directory specified in " + _homeFile);
		} else {
			_ttsHome = givenHomeName;
		}
		// A file holding only the path gets the month asked for now and appended as its second
		// line.
		if (reader.peek() == '\0') { // Don't have start month
			reader.close();
			_hyStartMo = _getStartMo();
			// Add the hydrologic year start month to the ttsHome file
			PrintWriter writer = Util.openAppendFile(_homeFile);
			writer.println(_hyStartMo);
			writer.close();
		} else {
			_hyStartMo = reader.getlnInt();
			reader.close();
		}		
	}
	
	/**
	 * Returns the month number from 1 to 12 for the chosen name. The loop checks Jan through Nov,
	 * so "Oct" returns 10, and "Dec" falls through to 12. "Aug" is preselected. Cancelling ends
	 * the program.
	 */
	private int _getStartMo() {
		// Get the hydrologic year starting month from the user
		String startMo = (String) JOptionPane.showInputDialog(this,
				"Please choose starting month of water year",
				"Starting month dialog",
				JOptionPane.QUESTION_MESSAGE,
				null,
				_months,
				_months[7]);
		// The month is needed to read and append by water year, so a cancel ends the program.
		if (startMo == null) System.exit(0);
		for (int i = 1; i < 12; i++) {
			if (startMo.equals(_months[i - 1])) {
				return i;
			}
		}
		return 12;
	}

	/**
	 * Get the station and hydro-year from the _flofile object
	 * and set both in Flo.
	 */
	private void _setStationYear() {
		// The name is three station characters and two year digits. For example, "abc05.flo" gives
		// station "abc", _hy "05" and the value 5, which Util.addCentury expands before it is
		// stored in _hydroYear and Flo.
		String floname = _flofile.getName();
		Flo.setStn(floname.substring(0, 3));
		_hy = floname.substring(3, 5);
		int hy = Integer.parseInt(_hy);
		_hydroYear = Util.addCentury(hy);
		Flo.setHY(_hydroYear);
	}
	
	/**
	 * Accepts directories whose name is exactly three characters long, the form used for station
	 * names.
	 */
	static class StationDirFilter implements FileFilter {
		public boolean accept(File pathname) {
			if (pathname.isDirectory() && pathname.getName().length() == 3) {
				return true;
			}
			return false;
		}

	}
    /**
     * The station name is taken from the raw directory's parent. A 13-character name is accepted
     * if it starts with the station name, has '.' at index 9 and ends in "dat" in any case, such
     * as "abc050101.dat". Also accepted is any 12-character name with '.' at index 8 and a "dat"
     * ending.
     */
    class RawFileFilter implements FilenameFilter {	
    	public boolean accept(File rawdir, String filename) {
    		String stn = rawdir.getParentFile().getName();
    		if (filename.length() == 13 && 
    			stn.equals(filename.substring(0, 3)) && 
    			filename.toLowerCase().endsWith("dat") &&
    			filename.substring(9,10).equals(".")) {
    			// Accept ctn_yymmdd.dat where ctn is the 3 character station name
    			return true;
    		} else if (filename.length() == 12 && 
    				   filename.toLowerCase().endsWith("dat") &&
    				   filename.substring(8, 9).equals(".")) {
    			// Accept yymmdd.dat
    			return true;
    		}
    		return false;
    	}
    }
    
    /**
     * Accepts exactly nine characters: the station name, two digits, then ".flo", such as
     * "abc05.flo". Empty files are rejected, so a file with no records never reaches
     * _fillStartEnd.
     */
    class FloFileFilter implements FilenameFilter {	
    	public boolean accept(File station, String filename) {
    		String stn = station.getName();
    		File file = new File(station, filename);
    		if (filename.length() == 9 && 
    			stn.equals(filename.substring(0, 3)) && 
    			".flo".equals(filename.substring(5)) &&
    			Character.isDigit(filename.charAt(3)) &&
    			Character.isDigit(filename.charAt(4)) &&
    			file.length() > 0) { 	// Skip empty files
    			return true;
    		}
    		return false;
    	}
    }
    
    /**
     * Accepts "raw" followed by exactly two digits, such as "raw05".
     */
    static class RawDirFilter implements FilenameFilter {
    	public boolean accept(File station, String filename) {
    		if (filename.length() == 5 && 
    			"raw".equals(filename.substring(0, 3)) &&
    			Character.isDigit(filename.charAt(3)) &&
    			Character.isDigit(filename.charAt(4))) {
    			return true;
    		}
    		return false;
		}
    }

	/**
	 * Per instance, unlike the static fields below. It is set only by a successful read and
	 * cleared by reset.
	 */
	private boolean completed = false;
	private static FloData _flodata;
	/**
	 * Static state shared by every TTSFileDialog. _ttsHome falls back to the user's home until
	 * ttsHome.txt or the Browse button sets it.
	 */
	private static String _userHome = System.getProperty("user.home");
	private static File _homeFile = new File(_userHome, "ttsHome.txt");
	private static String _ttsHome = _userHome;
	private static File _ttsHomeFile;
	private static int _sdump;
	private static int _edump;
	/**
	 * First and last dump and date of the selected file, set by _fillStartEnd. The end values are
	 * where an append to that file resumes.
	 */
	private static int _startDump;
	private static int _endDump;
	private static Date _sdate;
	private static Date _edate;
	private static Date _startDate;
	private static Date _endDate;
	private static File _station;
	private static File _flofile;
	private static String _hy;
	private static File[] _stationPath;
	private static File[] _floFilePath;
	private static File[] _rawFilePath;
	private static int _hydroYear;
	/**
	 * 0 means the water-year start month is not yet known. Otherwise it holds 1 to 12, as returned
	 * by _getStartMo.
	 */
	private static int _hyStartMo = 0;
	private static final String[] _months = {"Jan", "Feb", "Mar", "Apr",
    		   								"May", "Jun", "Jul", "Aug",
    		   								"Sep", "Oct", "Nov", "Dec"};

	
	//	GEN-BEGIN:variables
	// Variables declaration - do not modify
	private javax.swing.JPanel northPanel;
	private javax.swing.JLabel homeLabel;
	private javax.swing.JTextField homeText;
	private javax.swing.JButton browseButton;
	private javax.swing.JPanel centerPanel;
	private javax.swing.JPanel stationDateLabelPanel;
	private javax.swing.JLabel stationLabel;
	private javax.swing.JLabel sdateLabel;
	private javax.swing.JLabel edateLabel;
	private javax.swing.JPanel stationDateFieldPanel;
	private javax.swing.JComboBox stationBox;
	private javax.swing.JTextField sdateField;
	private javax.swing.JTextField edateField;
	private javax.swing.JPanel fileDumpLabelPanel;
	private javax.swing.JLabel fileLabel;
	private javax.swing.JLabel sdumpLabel;
	private javax.swing.JLabel edumpLabel;
	private javax.swing.JPanel fileDumpFieldPanel;
	private javax.swing.JComboBox fileBox;
	private javax.swing.JTextField sdumpField;
	private javax.swing.JTextField edumpField;
	private javax.swing.JPanel southPanel;
	private javax.swing.JButton appendButton;
	private javax.swing.JButton readDatesButton;
	private javax.swing.JButton readDumpsButton;
	// End of variables declaration//GEN-END:variables
	
}
