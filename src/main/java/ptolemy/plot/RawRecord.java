package ptolemy.plot;

import RSL.Util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One parsed line of a raw data file. recnum and lastDate are static and shared by all records of
 * the current file.
 */
public class RawRecord {
    
	double stg;
	double turb;
	String id;
	String year;
	String day;
	String time;
	String extras;  // any sensors data beyond stage and turb
	String turbStr;
	int dump;
	int bottle;
	int code1, code2;
	Date date;
	static int recnum = 0;   // starts each new data file with 0
	static String dateString = "start of file";
	protected static Date lastDate;

	protected static SimpleDateFormat rawDateForm =  
		new SimpleDateFormat("yyyy,DDD,HHmm");
	protected static SimpleDateFormat friendlyDateForm = 
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected static char[] thrCode = {'B', 'R', 'F', '?'};
	protected static char[] smpCode = {'X', 'T', 'D', 'A', 'S', 'E'};
	/**
	 * Index of the dump field for each file type: after id, year, day and time in ARRAY; after two
	 * leading fields in TOACI1 and TOA5.
	 */
	protected static int[] base = {4, 2, 2};
	/**
	 * Number of required fields for each type. One further part, when present, is kept as extras.
	 */
	protected static int[] maxVars = {10, 8, 8};


	public RawRecord(String rec, int fileType) throws IOException {
		recnum++;
		String[] vars = Util.split(rec, ',', maxVars[fileType] + 1);
		int nvars = vars.length;
		if (vars.length < maxVars[fileType]) {
			// dateString still holds the preceding record's date here.
			throw new IOException("An incomplete data record was found after " +
					dateString +
					"\nIncomplete Record: " + rec);
		}
		switch(fileType) {
		case RawData.ARRAY:   // old comma-separated format
			id = vars[0];
			year = vars[1];
			day = vars[2];
			time = vars[3];
			// pad time with leading zeros to 4 digits, e.g., 800 -> 0800:
			while (time.length() < 4) time = '0' + time;
			try {
				dateString = year + ',' + day + ',' + time;
				// DDD is the day of the year, for example "2006,046,0800".
				date = rawDateForm.parse(dateString);
			} catch (ParseException e) {
				throw new IOException("Invalid date in " + rec);
			}
			break;
		default:   // TOACI1 and TOA5 formats with dates in "friendly" format
			// Needs at least 20 characters. For example, "\"2006-02-15 08:00:00.5\"" gives
			// "2006-02-15 08:00:00".
			dateString = vars[0].substring(1, 20);   // eliminates quotes and msec
			try {
				date = friendlyDateForm.parse(dateString);
			} catch (ParseException e) {
				throw new IOException("Invalid date in " + rec);
			}
		}

		try {
			int b = base[fileType];
			dump = Integer.parseInt(vars[b].trim());
			bottle = Integer.parseInt(vars[b+1].trim());
			code1 = Integer.parseInt(vars[b+2].trim());
			code2 = Integer.parseInt(vars[b+3].trim());
			stg = Double.parseDouble(vars[b+4].trim());
			// RawData chooses the turbidity format by whether this text contains a decimal point.
			turbStr = vars[b+5].trim();  // save to attach decimal place correctly
			turb = Util.getDoubleVal(turbStr);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number format in " + rec);
		}
		if (nvars == maxVars[fileType] + 1) extras = vars[maxVars[fileType]];
		else extras = "";   // in case extras exist from before, but not in this record
		// code1 and code2 index thrCode and smpCode in toFlo, so they must be within range.
		if (code1 < 0 || code1 >= thrCode.length) {
			throw new IOException("Invalid threshold code in " + rec);
		}
		if (code2 < 0 || code2 >= smpCode.length) {
			throw new IOException("Invalid sample code in " + rec);
		}

		// Check time sequence:
		if (recnum > 1 && !date.after(lastDate)) {
			throw new IOException("Time sequence error at " + rec);
		}
		lastDate = date;
	}

	public String toFlo(String stn, int hy, DecimalFormat turbForm) {
		String c = ","; // field delimiter for Flo-file records
		String m = "-1"; // flag written in both flag columns
		String floDate = Flo.floDateForm.format(date);
		String stage = Flo.stgForm.format(stg);
		String flow = Flo.naFill(Flo.qFormLength);   // flow is written as NAs
		String trb = turbForm.format(turb);
		String rec =
			floDate + c + dump + c + bottle + c + 
			thrCode[code1] + smpCode[code2] + c  +
			stage + c + stage + c + m + c + 
			flow + c + trb + c + trb + c + m;
		if(!extras.equals("")) rec += (c + extras);
		return rec;
	}
	
	/**
	 * Returns corresponding Flo-file record; overrides the dump number in the raw file.
	 * @param stn station name
	 * @param hy water year
	 * @param dmpNumber dump number
	 * @param turbForm number format for turbidity
	 * @return Flo-file record
	 */
	public String toFlo(String stn, int hy, int dmpNumber, DecimalFormat turbForm) {
		// Replaces this record's dump number permanently, not only in the returned text.
		this.dump = dmpNumber;
		return toFlo(stn, hy, turbForm);
	}

}
