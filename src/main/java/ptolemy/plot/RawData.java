package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * List of RawRecord objects read from one raw data file. The static fields carry the station,
 * water year, output writer, time interval and naming convention from one file to the next during
 * an append.
 */
public class RawData extends ArrayList {
    
    String fileName;
    TextReader rawReader;
    int dump;
    int fileType;
    boolean complete;  // true if all records are equally spaced in time
    DecimalFormat turbForm = null;
    /**
     * Set once, by the first equally spaced file or by the user, and then required of every later
     * file.
     */
    static long knownInterval;
    static boolean intervalKnown = false;
    static String stn;
    static int hy;
    static PrintWriter floWriter;
    static final int START = 0;
    static final int END = 1;
    static int namingConvention = START;   // START or END date in the file name
    
    protected final static int ARRAY = 0;
    protected final static int TOACI1 = 1;
    protected final static int TOA5 = 2; 
	

	/**
	 * With firstOnly, reading stops after one record and the interval check is skipped.
	 */
	public RawData(File file, boolean firstOnly) throws IOException {
		fileName = file.getName();
		// Restarts the record count so that RawRecord does not compare this file's first date with
		// the previous file's last date.
		RawRecord.recnum = 0;
		rawReader = Util.openInFile(file);
		
		// decide what type of file this is:
		rawReader.mark(500);
		if (rawReader.peek() != '\000') {  // file is not empty
			String rec = rawReader.getln();
			String[] vars = Util.split(rec, ',', 2);
			if (vars[0].equals("\"TOACI1\"")) {   // TOACI1 format
				fileType = TOACI1;
				rawReader.getln();   // skip field names in next line
			} else if (vars[0].equals("\"TOA5\"")) {  // TOA5 format
				fileType = TOA5;
				rawReader.getln();   // skip 3 lines with headers
				rawReader.getln();
				rawReader.getln();
			} else {   // old comma-separated format
				fileType = ARRAY;
				rawReader.reset();   // no header - begin at start
			}
			try {
				// A peek of '\000' is treated as the end of input.
				while (rawReader.peek() != '\000') {   // easier than "while ((rec = rawReader.getln()) != null)"
					String line = rawReader.getln();
					RawRecord rawrec = new RawRecord(line, fileType);
					add(rawrec);
					if (firstOnly) break;   // only the first record is wanted
					// Set from the first record only: turbidity text without a decimal point
					// selects turbForm1. This runs after the firstOnly break, so a first-only read
					// leaves turbForm null.
					if (turbForm == null) {
						if (rawrec.turbStr.indexOf('.') == -1) {
							turbForm = Flo.turbForm1;
						} else {
							turbForm = Flo.turbForm2;
						}
					}
				}
			} catch(IOException e) {
				rawReader.close();
				// Closes the shared output so that a failed read ends the whole append. A file read
				// before any append has no output yet.
				if (floWriter != null) floWriter.close();
				throw new IOException(e.getMessage() +
						"\nError occurred while appending " + fileName);
			}
			// checkInterval reads the second record, so a full read expects at least two records.
			if (!firstOnly) checkInterval();
			rawReader.close();
		} else {
			rawReader.close();
			if (floWriter != null) floWriter.close();
			throw new IOException(fileName + " is empty; please delete or replace it.");
		}
	}

	/**
	 * Continues an existing flo file after lastDate and lastDump. Files whose first record is less
	 * than one known interval after lastDate are skipped; the last record of each skipped file
	 * becomes lastRawRec.
	 */
	public static void append(File floFile, File[] rawFiles, Date lastDate, int lastDump, 
			int year, int startMo) throws IOException {
		// The station code is the first three characters of the flo file name.
		stn = floFile.getName().substring(0, 3);
		hy = year;
		floWriter = Util.openAppendFile(floFile);
		RawData rawData = null;
		RawRecord lastRawRec = null;
		RawRecord nextRawRec = null;
		long lastTime = lastDate.getTime();
		int i = 0;
		for (i=0; i<rawFiles.length; i++) {
			rawData = new RawData(rawFiles[i], false);
			nextRawRec = (RawRecord)rawData.get(0);
			// For example, with a 15-minute interval (900000 ms), a file starting 15 minutes after
			// lastDate is the first one appended.
			if (nextRawRec.date.getTime() - lastTime >= knownInterval) break;
			lastRawRec = (RawRecord)rawData.get(rawData.size()-1);
		}
		// At this point, i = index of the first raw data file to read,
		// or i == rawFiles.length if no file starts at least one time
		// interval after lastDate. In the latter case, we reset i 
		// so that the last file is read.
		if (i == rawFiles.length) i--;
		while (true) {
			// Make sure dump number matches last number plus one:
			rawData.setDump(lastDump, nextRawRec);
			PlotFlo.ow.append("Appending " + rawData.fileName + '\n');
			rawData.checkFileDate();
			// Fill the gap between the preceding file and this one:
			if (i > 0) rawData.fillGap(lastRawRec, nextRawRec);
			if (i < rawFiles.length - 1) {  // not yet at last file
				rawData.writeFlo();
				lastRawRec = (RawRecord)rawData.get(rawData.size()-1);
				lastDump = rawData.dump;
				i++;
				rawData = new RawData(rawFiles[i], false);
				nextRawRec = (RawRecord)rawData.get(0);
			} else {  // at last file
				// writeFloEnd has already closed floWriter, and closing a PrintWriter again has no
				// effect.
				rawData.writeFloEnd(startMo);
				floWriter.close();
				break;
			}
		}
	}

	/**
	 * Starts a water year's flo file. It takes the in-year tail of the preceding year's last file,
	 * then every file in rawFiles.
	 */
	public static void append(File floFile, File lastRawFile, File[] rawFiles, int year, int startMo) 
			throws IOException
    {
		stn = floFile.getName().substring(0, 3);
		hy = year;
		floWriter = Util.openOutFile(floFile, true);
		
		// Read the last data file in preceding water year:
		RawData lastRawData = new RawData(lastRawFile, false);
		RawRecord lastRawRec = (RawRecord)lastRawData.get(lastRawData.size() - 1);
		
		// Read the first data file in selected water year:
		RawData rawData = new RawData(rawFiles[0], false);
		RawRecord nextRawRec = (RawRecord)rawData.get(0);
		long gap = nextRawRec.date.getTime() - lastRawRec.date.getTime(); // time difference in msec
		boolean skipLastFile = false;
		// Starting from 0, the first file is expected to carry dump 1.
		int lastDump = 0;
		// The last record of lastRawFile lies outside water year 'year', so that file contributes
		// nothing.
		if (Util.hydroYear(lastRawRec.date, startMo) != year) skipLastFile = true;
		else if (gap > 7 * 86400000) {  // more than 7 days passed between dumps
			// Whole days, truncated: a gap of 10.5 days shows as "10".
			String strGap = Integer.toString((int)(gap/86400000));   // gap in days
			int answer = JOptionPane.showConfirmDialog(null, strGap + 
				" days passed between last year's final" +
				" dump and this year's first dump.\n" +
				"Do you want to append the data in " +
				lastRawFile.getName() + " from water year " + year +
				"?\nIf you answer yes, the gap will be" +
				" filled with missing data.",
				"Yes or No", JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION) skipLastFile = true;  // user did not answer "Yes"
		}
		
		if (!skipLastFile) {
			PlotFlo.ow.append("Appending " + lastRawData.fileName + '\n');
			// First append all the data from lastRawData:
			lastRawData.writeFloStart(startMo);
		}
			
		// Make sure dump number and file date match:
		rawData.checkFileDate();
		rawData.setDump(lastDump, nextRawRec);		
		
		if (!skipLastFile) {
			// Fill the gap between last date of last file and first
			// date of this file:
			rawData.fillGap(lastRawRec, nextRawRec);
		}
		
		int i = 0;
		while (true) {
			PlotFlo.ow.append("Appending " + rawData.fileName + '\n');
			// The last file is written after the loop by writeFloEnd, so that output stops at the
			// end of the water year.
			if (i >= rawFiles.length-1) break;  // break out with current value of rawData
			rawData.writeFlo();
			lastRawRec = (RawRecord)rawData.get(rawData.size() - 1);
			lastDump = rawData.dump;
			++i;
			rawData = new RawData(rawFiles[i], false);
			nextRawRec = (RawRecord)rawData.get(0);
			rawData.checkFileDate();
			rawData.setDump(lastDump, nextRawRec);
			rawData.fillGap(lastRawRec, nextRawRec);
		}
		rawData.writeFloEnd(startMo);
		floWriter.close();
    }
	
	/**
	 * Writes the Flo-file records corresponding to the dump and earlier 
	 * dumps in the current raw data file.
	 * @throws IOException
	 */
	public void writeFlo() throws IOException {
		if (complete) {
			for (int i=0; i<size(); i++) {
				RawRecord rawRec = (RawRecord)get(i);
				String floRec = rawRec.toFlo(stn, hy, dump, turbForm);
				floWriter.println(floRec);
			}
		} else {
			RawRecord rawRec = (RawRecord)get(0);
			String floRec = rawRec.toFlo(stn, hy, dump, turbForm);
			floWriter.println(floRec);
			RawRecord lastRawRec = rawRec;
			for (int i=1; i<size(); i++) {
				rawRec = (RawRecord)get(i);
				fillGap(lastRawRec, rawRec);
				floRec = rawRec.toFlo(stn, hy, dump, turbForm);
				floWriter.println(floRec);
				lastRawRec = rawRec;
			}
		}
	}
	
	/**
	 * Writes the Flo-file records in the current raw data corresponding to the
	 * beginning of the water year. Records whose hydro-year is less than the
	 * water year are skipped.
	 * @throws IOException
	 */
	public void writeFloStart(int startMo) throws IOException {
		int i = 0;
		final int n = size();
		RawRecord rawRec;
		while (true) {
			rawRec = (RawRecord)get(i);
			int rawYear = Util.hydroYear(rawRec.date, startMo);
			++i;
			if (i == n) {   // the last record may be the only one in the year
				if (rawYear >= hy) floWriter.println(rawRec.toFlo(stn, hy, 0, turbForm));
				return;
			}
			if (rawYear < hy) continue;   // effect of this is to skip dates of prior hydro-year
			else break;
		}
// now rawRec.hydroYear >= hy and i = index for next rawRec
		if (complete) {   // special case to speed up repetitively collected data
			// Writes the current record, then fetches the next one. For example, with n = 4 and
			// the first in-year record at index 1, records 1 and 2 are written here and record 3
			// after the loop.
			do {
				floWriter.println(rawRec.toFlo(stn, hy, 0, turbForm));
				rawRec = (RawRecord)get(i);
			} while (++i < n);
			// Don't forget last date:
			floWriter.println(rawRec.toFlo(stn, hy, 0, turbForm));
		} else {
			floWriter.println(rawRec.toFlo(stn, hy, 0, turbForm));
			RawRecord lastRawRec = rawRec;
			for(; i<n; i++) {
				rawRec = (RawRecord)get(i);
				fillGap(lastRawRec, rawRec);
				floWriter.println(rawRec.toFlo(stn, hy, 0, turbForm));
				lastRawRec = rawRec;
			}
		}
	}

	/**
	 * Writes the Flo-file records corresponding to the last dump in the raw data file.
	 * Stops at the first record whose water year is greater than hy.
	 * @throws IOException
	 */
	public void writeFloEnd(int startMo) throws IOException {
		RawRecord rawRec = (RawRecord)get(0);
		String floRec = rawRec.toFlo(stn, hy, dump, turbForm);
		floWriter.println(floRec);
		RawRecord lastRawRec = rawRec;
		for (int i=1; i<size(); i++) {
			rawRec = (RawRecord)get(i);
			int rawYear = Util.hydroYear(rawRec.date, startMo);
			if (rawYear > hy) break;  // skip loop if rawYear exceeds hy
			fillGap(lastRawRec, rawRec);
			floRec = rawRec.toFlo(stn, hy, dump, turbForm);
			floWriter.println(floRec);
			lastRawRec = rawRec;
		}
		floWriter.close();
	}

	public void checkFileDate() throws IOException
	{
		int startloc;
		// The file name holds yymmdd after a two- or three-letter prefix.
		if (fileName.length() == 12) startloc = 2;   // for example, ab060215.dat
		else startloc = 3;   // for example, abc060215.dat
		String fileDate =
			fileName.substring(startloc, startloc+6);
		Date firstTime = ((RawRecord)get(0)).date;
		Date lastTime = ((RawRecord)get(size()-1)).date;
		// Takes characters 2-3, 5-6 and 8-9 of the formatted date, for example "2006-02-15"
		// becomes "060215".
		String firstDate = Flo.floDateForm.format(firstTime);
		String yr = firstDate.substring(2, 4);
		String mo = firstDate.substring(5, 7);
		String dy = firstDate.substring(8, 10);
		firstDate = yr + mo + dy;
		String lastDate = Flo.floDateForm.format(lastTime);
		yr = lastDate.substring(2, 4);
		mo = lastDate.substring(5, 7);
		dy = lastDate.substring(8, 10);
		lastDate = yr + mo + dy;
		int choice = 0;
		String errmsg = null;
		if (namingConvention == START && !fileDate.equals(firstDate)) {
			if (fileDate.equals(lastDate)) {
				Object[] options = {"Yes, from now on", "Yes, just this time", "No"};
				choice = JOptionPane.showOptionDialog(null, 
						"File name " + fileName + " matches file ending date.\n" +
						" Is that what you want?",
						"File name warning",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);
				// A closed dialog returns -1 and is handled like "No".
				if (choice == 0) {  // user wants "end-date convention" from now on
					namingConvention = END;
				} else if (choice == 1) {  // user wants end-date convention just this time
					return;
				} else {  // user knows best
					// The prefix is taken from stn, which must have at least startloc characters.
					String newName = stn.substring(0, startloc) + firstDate + ".dat";
					errmsg = "Change the file name to " + newName + " before proceeding";
				}
			} else {  // file date matches neither start date nor end date
				errmsg = "File name does not match first date in " + fileName;
			}
		} else if (namingConvention == END && !fileDate.equals(lastDate)) {
			if (fileDate.equals(firstDate)) {
				Object[] options = {"Yes, from now on", "Yes, just this time", "No"};
				choice = JOptionPane.showOptionDialog(null, 
						"File name " + fileName + " matches file starting date.\n" +
						" Is that what you want?",
						"File name warning",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);
				if (choice == 0) {  // user wants "start-date convention" from now on
					namingConvention = START;
				} else if (choice == 1) {  // user wants start-date convention just this time
					return;
				} else {  // user knows best
					String newName = stn.substring(0, startloc) + lastDate + ".dat";
					errmsg = "Change the file name to " + newName + " before proceeding";
				}
			} else {  // file date matches neither end date nor start date
				errmsg = "File name does not match ending date in " + fileName;
			}
		}
		if (errmsg != null) {
			rawReader.close();
			floWriter.close();
			throw new IOException(errmsg);
		}
	}

	/**
	 * Marks the file complete when its span equals (size - 1) first intervals exactly. For
	 * example, 97 records 15 minutes apart span 96 × 900000 ms, which is n intervals.
	 */
	public void checkInterval() throws IOException 
	{
		int n = size() - 1;
		long t1, t2, t3, interval;
		t1 = ((RawRecord)get(0)).date.getTime();
		t2 = ((RawRecord)get(1)).date.getTime();
		t3 = ((RawRecord)get(n)).date.getTime();  // use for another test
		// Always positive, because RawRecord requires strictly increasing dates within a file.
		interval = t2 - t1;
		if (t3 - t1 == n * interval) {   // all times are equally spaced
			complete = true;
			if (!intervalKnown) {
				knownInterval = interval;
				intervalKnown = true;				
			}
		} else {  // no set time interval in this file
			complete = false;
			// Determine time interval of repeat collection:
			while(!intervalKnown) {
				String minuteText = 
					JOptionPane.showInputDialog("Please enter wakeup interval in minutes");
				if (minuteText == null) {  // cancel aborts the append
					rawReader.close();
					floWriter.close();
					throw new IOException("Appending interrupted");
				}
				try {
					int minutes = Integer.parseInt(minuteText.trim());
					if (minutes == 10 || minutes == 15 || minutes == 20 || minutes == 30) {
						intervalKnown = true;
						// For example, 15 minutes gives 900000 ms.
						knownInterval = 60000 * minutes;
						break;
					} else {
						JOptionPane.showMessageDialog(null, "You must enter 10, 15, 20, or 30");
						continue;
					}
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(null, "That was not a valid number");
					continue;
				}
			}
		}
		// Check for matching interval in case user changed it without telling us:
		if (complete && interval != knownInterval) {
			rawReader.close();
			floWriter.close();
			throw new IOException("Error: while appending " + fileName +
					"\n time interval changed from " +
					Integer.toString((int)(knownInterval/60000)) + " to " +
					Integer.toString((int)(interval/60000)));
		}
		// Check time sequence for incomplete data:
		if (!complete) {
			t2 = ((RawRecord)get(0)).date.getTime();
			for (int i=1; i<size(); i++) {
				t1 = t2;
				t2 = ((RawRecord)get(i)).date.getTime();
				interval = t2 - t1;
				// A step may skip readings but must be a positive multiple of knownInterval. With
				// a 15-minute interval, a 45-minute step passes and a 20-minute step fails.
				if (interval != knownInterval && 
					(interval <= 0 || interval % knownInterval != 0)) {
					String date = RawRecord.rawDateForm.format(new Date(t2));
					rawReader.close();
					floWriter.close();
					throw new IOException("Error: while appending " + fileName + 
							"\ntime sequence error at " + date);
				}
			}
		}
	}
	
	/**
	 * Writes fill-data to fill a gap between lastRawRec and
	 * thisRawRec. Gaps of up to three regular time intervals are
	 * filled by linear interpolation of stage and turbidity; longer
	 * gaps are filled with NA's. The filled records are flagged.
	 * The gap must be a positive multiple of the regular time interval.
	 * @param lastRawRec
	 * @param thisRawRec
	 * @throws IOException
	 */
	public void fillGap(RawRecord lastRawRec, RawRecord thisRawRec)
	    throws IOException
	{
		long thisTime = thisRawRec.date.getTime();
		long lastTime = lastRawRec.date.getTime();
		long gap = thisTime - lastTime;
		// Adjacent readings need no fill.
		if (gap == knownInterval) return;
		if (gap < knownInterval || gap % knownInterval != 0) {
			rawReader.close();
			floWriter.close();
			throw new IOException("Time sequence error at " + 
				RawRecord.rawDateForm.format(thisRawRec.date) + " in " + fileName);
		}
		String c = ","; // field delimiter for Flo-file records
		String m = "-1"; // fill flag
		String bottle = "0";
		String codes = "?X";
		double t1 = lastRawRec.turb;
		double dt = thisRawRec.turb - t1;
		double s1 = lastRawRec.stg;
		double ds = thisRawRec.stg - s1;
		// gapSize - 1 records are written. With a 15-minute interval, a 45-minute gap gives
		// gapSize 3 and two records interpolated at 1/3 and 2/3. A 60-minute gap gives gapSize 4
		// and three NA records.
		long gapSize = gap/knownInterval;
		for (int i=1; i<gapSize; i++) {
			Date nextDate = new Date(lastTime + i * knownInterval);
			String floDate = Flo.floDateForm.format(nextDate);
			String dumpstr = Integer.toString(dump);
			String flow, stage, trb;
			if (gapSize > 3) {
				stage = "   NA";
				flow = Flo.naFill(Flo.qFormLength);
				trb = "  NA";
				m = "-1";
			} else {
				double newStage = s1 + ds * i / gapSize;
				double newTurb = t1 + dt * i / gapSize;
				flow = Flo.naFill(Flo.qFormLength);
				stage = Flo.stgForm.format(newStage);
				// turbForm is set only by a full read in the constructor.
				trb = turbForm.format(newTurb);
				m = "5";
			}
			String rec =
				floDate + c + dumpstr + c + bottle + c + codes + c  +
				stage + c + stage + c + m + c + flow + c + trb + c + trb + c + m;
			// Extra sensor columns are filled using lastRawRec's field widths.
			rec += fillNA(lastRawRec.extras);
			floWriter.println(rec);
		}
		String startGap = Flo.floDateForm.format(new Date(lastTime + knownInterval));
		if (gapSize > 3) PlotFlo.ow.append(Integer.toString((int)(gap/60000)) +
			"-min gap filled w/NA at " + startGap + "\n");
		else PlotFlo.ow.append(Integer.toString((int)(gap/60000)) +
			"-min gap interpolated at " + startGap + "\n");
	}
    
    /**
     * Returns filler record containing NA's in each sensor column.
     * @param extras tells field widths
     * @return fill record
     */
    private static String fillNA(String extras)
	{
    	// Each field becomes a comma, nchar - 2 spaces and "NA", which keeps its width for fields
    	// of two or more characters. For example, "  12.3" becomes ",    NA". At most 10 fields
    	// are produced.
    	if (extras.equals("")) return "";
    	String result = "";
		String[] parts = Util.split(extras, ',', 10);
		for (int j=0; j<parts.length; j++) {
			int nchar = parts[j].length();
			result += ',';
			for (int k=0; k<nchar-2; k++) result += ' ';
			result += "NA"; 
		}
		return result;
	}

    /**
     * Returns 0 when the user cancels. It asks again on negative or unparsable input, and an
     * entered 0 is returned as it is.
     */
    public int getCorrectDump(String message, int defaultValue) {
		int dump = -1;  // invalid until the user enters a number
		String defaultDump = String.valueOf(defaultValue);
		while (dump < 0) {
			String input = JOptionPane.showInputDialog(message, defaultDump);
			if (input == null) return 0;
			try {
				dump = Integer.parseInt(input.trim());
			} catch(NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Invalid integer input");
			}
		}
		return dump;
	}
    
    /**
     * Sets the dump number "dump" for writing the data records of this
     * file. If the number in the first record is not the expected one,
     * the user is asked for the correct dump number.
     * @param lastDump the last known dump number
     * @param nextRawRec RawRecord object for first dump record in next file
     * @throws IOException
     */
    public void setDump(int lastDump, RawRecord nextRawRec) throws IOException {
		int expected = lastDump + 1;
		int dumpFound = nextRawRec.dump;
		if (dumpFound == expected) {
			dump = dumpFound;
		} else {
			String message = "Expecting dump number " + expected +
				" at start of " + fileName +
				".\nEnter the correct dump number." +
				" (Press CANCEL to abort the append.)";
			dump = getCorrectDump(message, expected);
			// An entered 0 is handled the same as cancel.
			if (dump == 0) {  // use zero for cancel
				rawReader.close();
				floWriter.close();
				throw new IOException("Appending interrupted");
			}
		}
	} 

}
