/*
 * Reads field-form text files made of "key: value" records, one block per "field form" record, and
 * either appends each block as comma-separated lines to a per-station, per-year ".or" file or
 * renders one file as an HTML page with anchors. The reading state is static and shared:
 * _ffReader, _nextPair, _fileName and _endOfFile. Each constructor call consumes the next block
 * from the open reader through getDatum, so _fileName and _ffReader must be set before
 * constructing. appendORFile drives that loop and routes each block to _write, which prints to the
 * shared _writer.
 */
package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FieldForm {

    Date date;
    int dump;
    /**
     * Field-form number as read from the block's "field form" record.
     */
    String ff;
    String inside;
    String right;
    String left;
    String average;
    String flume;
    String stillWell;
    String postInside;
    String postRight;
    String postLeft;
    String postAverage;
    
    private static File _station;
    private static File _rawDir;
    private static File[] _FFfilePath;
    private static String _hy;
    private static String _fileName;
    /**
     * Last record split at the first ':' into key and value; getDatum compares its key with the
     * field it wants and returns its value.
     */
    private static String [] _nextPair = {"",""};    		    
    private static TextReader _ffReader;
    private static PrintWriter _writer;
    /**
     * Set by getDatum when the reader runs out while a new "field form" record is expected;
     * appendORFile stops constructing once it is true.
     */
    private static boolean _endOfFile;
    /**
     * Interval in hours between a reading and its post-clean reading, used by nextInterval.
     */
    private static double _interval;

    public static SimpleDateFormat dateForm =
	new SimpleDateFormat("MM/dd/yyyy HHmm");

    /**
     * Fields are read strictly in this order, because getDatum only scans forward: a field that
     * appears in the file before one read earlier is never found.
     */
    public FieldForm() throws Exception {
	_endOfFile = false;
        // Clearing the key forces getDatum to read a fresh record instead of matching the pair
        // left over from the previous block.
        _nextPair[0] = "";
	ff = getDatum("field form");
	// End of file reached, so this object is left empty and the caller must not write it.
	if (_endOfFile) return;
	String dateStr = getDatum("date");
	String timeStr = getDatum("time");
	try {
	      date = dateForm.parse(dateStr+" "+timeStr);
	} catch (Exception e) {
	      throw new NumberFormatException(
		"Sorry. Dates must be formatted strictly as MM/dd/yyyy HHmm.\n"
		+ e.getMessage() + " in ff " + ff +
                " of " + _fileName
	      );
	}

	// The dump number sits at a different offset in 13-character names: characters 10-11 there,
	// otherwise 9-10.
	if (_fileName.length() == 13) {
	    dump =
		(Integer.parseInt(_fileName.substring(10,12)));
	} else {
	    dump = (Integer.parseInt(_fileName.substring(9,11)));
	}

	left = getDatum("left staff plate");
	right = getDatum("right staff plate");
	inside = getDatum("inside staff plate");
	average = getAverage(left,right);
	flume = getDatum("flume cleared");
	stillWell = getDatum("stilling well cleared");
	postLeft = getDatum("post clean left staff plate");
	postRight = getDatum("post clean right staff plate");
	postInside = getDatum("post clean inside staff plate");
	postAverage = getAverage(postLeft,postRight);
    }

    public static String getAverage(String left, String right) {
	// An "NA" on either side makes the average "NA"; any other non-numeric text makes parseDouble
	// throw.
	if (left.equals("NA") || right.equals("NA")) return "NA";
	double avg = 0.5*
	    (Double.parseDouble(left) + Double.parseDouble(right));
	// For "1.20" and "1.31" the mean 1.255 is passed to Util.round with 3 digits.
	return Util.round(avg,3);
    }

    public static int getDump(File file) {
          // the dump number is encoded in the file name
         _fileName = file.getName();
          if (_fileName.length() == 13) {
            return (Integer.parseInt(_fileName.substring(10,12)));
          } else {
            return (Integer.parseInt(_fileName.substring(9,11)));
          }
    }

    /**
     * Makes two passes over the file. The first collects up to ten block dates and picks the block
     * to jump to. The second copies every record as an HTML line, with anchors per block and per
     * comments record.
     */
    public static File makeHTML(File ffFile, double hrs) {
        _fileName = ffFile.getName();
        _ffReader = Util.openInFile(ffFile);
        int ffCount = 0;
        int ffSelected = 0;
        // Indexed 1..10 by block number. ffCount is incremented on "field form" before that
        // block's date is stored, so a block whose date is bad or missing leaves its slot null.
        Date [] ffDate = new Date[11];
        // Reader hits '\0' at end of input.
        while(_ffReader.peek() != '\0') {
           String rec = _ffReader.getln();
           _nextPair = Util.split(rec,':',2);
           if(_nextPair[0].equals("field form")) {
              if(++ffCount > 10) {
                 JOptionPane.showMessageDialog(null,
                  "More than 10 FFs not allowed in "+_fileName);
                 ffCount = 10;   // the navigation lists the first ten
                 break;
              }
           } else if (_nextPair[0].equals("date")){
               String dateStr = _nextPair[1].trim();
               rec = _ffReader.getln();
               _nextPair = Util.split(rec,':',2);
               if(!_nextPair[0].equals("time")) {
                 JOptionPane.showMessageDialog(null,
                  "Time record not found in " +_fileName+
                  " following "+dateStr);
                 break;
               } else {
                 String timeStr = _nextPair[1].trim();
                  try {
                    ffDate[ffCount] = dateForm.parse(dateStr+" "+timeStr);
                    // hrs and the parsed time are both hours since the epoch, so the window is 1.5
                    // intervals; with an interval of 0.25 h a block within 0.375 h matches. A
                    // later matching block overwrites an earlier one.
                    if (Math.abs(hrs - (double)(ffDate[ffCount].
		      getTime())/3600000) < 1.5*PlotFlo.interval)
                         ffSelected = ffCount;
                  } catch (Exception e) {
                    JOptionPane.showMessageDialog(null,
                     "Date or time not formatted as MM/dd/yyyy HHmm in "+
                      _fileName);
                    break;
                  }
               }
           }
      }
        // ffSelected stays 0 when no block falls in the window, so no "Start" anchor is written.
        if(ffSelected == 0) {
           JOptionPane.showMessageDialog(null,
                   "Could not find selected date/time in "+_fileName);
        }

           // create the HTML file
        File htmlFile = null;
        try {
          htmlFile = File.createTempFile(_fileName, ".html");
        } catch (Exception e) {
              JOptionPane.showMessageDialog(null,
                      "Could not open " + _fileName + ".html");
              _ffReader.close();
              return ffFile; // fall back to the plain field form file
        }
        htmlFile.deleteOnExit();
        PrintWriter html = Util.openOutFile(htmlFile, false);
        _ffReader.close();
      // now create a navigation section at the top of page
      _ffReader = Util.openInFile(ffFile);
      for (int f=1; f <= ffCount; f++) {
            html.print("<a href=\"#FF" + f +"\">"+
            "Field Form " + f + "</a>");
            // A block whose date was not read shows no date.
            html.print(" ("+(ffDate[f] == null ? "" : dateForm.format(ffDate[f]))+") ");
            html.println("<a href=\"#CM" + f +"\"> comments</a><BR>");
      }
      if(ffCount > 0) html.println(
            "*****************************************************<BR>");

      // now create the page
      int f = 0;
      while(_ffReader.peek() != '\0') {
           String rec = _ffReader.getln();
           _nextPair = Util.split(rec,':',2);
           if(_nextPair[0].equals("field form")) {
              f++;
              // The "Start" anchor marks the block chosen in the first pass.
              if(f == ffSelected) html.print("<a name=\"Start\"></a>");
              html.println("<a name=\"FF"+f+"\"></a>");
           } else if(_nextPair[0].equals("comments")) {
              html.println("<a name=\"CM"+f+"\"></a>");
           }
           html.println( rec+"<BR>");
      }
      _ffReader.close();
      html.close();
      return htmlFile;

    }

    /**
     * Returns the first file in the raw directory whose name encodes the given dump, or null after
     * showing a dialog.
     */
    public static File getFile(int dump) {
           // find the field form file for a particular dump
      File file = null;
      _station = PlotFlo.stationDir;
      _rawDir = PlotFlo.rawDir;
      if(!_rawDir.exists()) {
         JOptionPane.showMessageDialog(null, _rawDir.getName() +
                " does not exist. Cannot display FF file.");
         return null;
      }
      // Characters 3-4 of the raw directory name give the year code used in the ".or" file name.
      _hy = _rawDir.getName().substring(3, 5);
      _FFfilePath = _rawDir.listFiles(new ORFileFilter());
      int numFiles = _FFfilePath.length;
      if(numFiles == 0) {
         JOptionPane.showMessageDialog(null,
                "No FF files found in " + _rawDir.getName());
         return null;
      } else {
         for(int i = 0; i < numFiles; i++) {
           int dumpnum = getDump(_FFfilePath[i]);
           if(dumpnum == dump) return _FFfilePath[i];
         }
         if(file == null) {
           JOptionPane.showMessageDialog(null,
                        "No FF file found for dump" + dump);
         }
      }
      return file;
    }

    /**
     * Appends every field-form file whose dump is newer than the last dump already in the
     * station's ".or" file.
     */
    public static void appendORFile(File station, File rawDir)
                                  throws Exception {
      _station = station;
      _rawDir = rawDir;
      _hy = _rawDir.getName().substring(3, 5);
      _FFfilePath = _rawDir.listFiles(new ORFileFilter());
      int numFiles = _FFfilePath.length;
      int [] dumpnum = new int[numFiles];
      if(numFiles == 0) {
         PlotFlo.ow.append(
                "No FF files found in " + _rawDir.getName() + "\n");
         return;
      } else {
         for(int i = 0; i < numFiles; i++) {
           dumpnum[i] = getDump(_FFfilePath[i]);
         }
         // The later loop pairs dumpnum[i] with _FFfilePath[i], so both arrays must stay aligned
         // in dump order.
         Util.insertionSort(_FFfilePath,dumpnum);
      }
      String outName = _station.getName() + _hy + ".or";
      File outFile = new File(_station, outName);
      int lastDump = 0;
      if (outFile.exists()) {
              // Example: if the file already ends at dump 7 and the directory holds dumps 5 to 9,
              // only 8 and 9 are appended.
              lastDump = ObsRec.getLastDump(outFile);
              _writer = Util.openAppendFile(outFile);
      } else {
              // No existing file, so lastDump stays 0 and every dump is written.
              _writer = Util.openOutFile(outFile,true);
              PlotFlo.ow.append("Created new OR file\n");
      }
      int newDumps = 0;
      for(int i = 0; i < numFiles; i++) {
        if(dumpnum[i] > lastDump) {
          newDumps++;
          PlotFlo.ow.append("Appending " + _FFfilePath[i].getName() +
            '\n');
          _fileName = _FFfilePath[i].getName();
          _ffReader = Util.openInFile(_FFfilePath[i]);
          FieldForm or = new FieldForm();
          // The constructor that hits end of file sets _endOfFile and returns early, so that last
          // empty object is never written.
          while (!_endOfFile) {
             or._write();   // makes up to 2 lines
             or = new FieldForm();
          }
          _ffReader.close();
        }
      }
      if(newDumps == 0)
        JOptionPane.showMessageDialog(null,
                "OR file is up-to-date.  No dumps appended.");
      _writer.close();

    }

    /**
     * Reads forward until a record with the wanted key and returns its trimmed value. Meeting the
     * next "field form" record first means the field is missing from this block; the reader is
     * closed and an IOException is thrown.
     */
    public String getDatum(String field) throws IOException {
          while (!_nextPair[0].equals(field)) {
               if (_ffReader.peek() != '\0') {
                   String rec = _ffReader.getln();
                   _nextPair = Util.split(rec,':',2);
                   if (_nextPair[0].equals("field form") &&
                       !field.equals("field form") ) {
                                // this record was skipped!
                       PlotFlo.ow.append(_nextPair[0]+'\n');
                       _ffReader.close();
                       throw new IOException("Could not find "+field+
                                " in ff "+ ff + " of " + _fileName);
                   }
               } else {
                   if (field.equals("field form")) {
                                // this is expected at the end of the file
                        _endOfFile = true;
                        // The constructor checks _endOfFile and returns at once, so this value is
                        // not used.
                        return ff;
                   } else {
                        _ffReader.close();
                        throw new IOException("Premature end of file before "+
                                field+ " in ff "+ ff + " of " + _fileName);
                    }
               }
         }
         return _nextPair[1].trim();
    }


    public static void main(String [] args) {
       // Fixed raw offset with no daylight-saving rule, applied to both date formats so parsing
       // and output agree.
       SimpleTimeZone tz = new SimpleTimeZone(-28800000,"NO DST");
       ObsRec.dateForm.setTimeZone(tz);
       dateForm.setTimeZone(tz);
       // Non-lenient parsing rejects values such as month 13 instead of rolling them over.
       dateForm.setLenient(false);
        PlotFlo.ow = new OutputWindow(25,15);
        _interval = PlotFlo.interval;
        if(_interval == 0) {
          String reply =
            JOptionPane.showInputDialog("What is flo interval (minutes)?");
          if (reply == null) System.exit(0);
          // The reply is in minutes and _interval is in hours: 15 becomes 0.25.
          _interval = Integer.parseInt(reply.trim())/60.0;
        }
        ORFileDialog od = new ORFileDialog(new JFrame(),true);
        od.show();
        File station = od.getStation();
        File rawDir = od.getRawDir();
        if(rawDir == null) {
              JOptionPane.showMessageDialog(null,
                 "No raw directories found for station " +
                    station.getName());
              System.exit(0);
        }
        try {
          appendORFile(station,rawDir);
          PlotFlo.ow.append( "Done!\n");
        } catch (Exception e) {
           PlotFlo.ow.append(e.getMessage() + '\n');
        }
        System.exit(0);
    }


    /**
     * Advances the passed Date in place and returns the same object; 0.25 h adds 900000 ms.
     */
    public Date nextInterval(Date date) {
        long millisecs = date.getTime();
        date.setTime(millisecs + (long)(_interval*3.6e6));
        return date;
    }


    /**
     * Writes the pre-clean line and, when the flume or stilling well was cleared ("Y" in any
     * case), a post-clean line one interval later. nextInterval changes this.date in place, so
     * date holds the later time afterwards.
     */
    private void _write() {
        final char c = ',';
        String dateStr = ObsRec.dateForm.format(date);
        _writer.println(
            dateStr+c+dump+c+inside+c+right+c+left+c+average
        );
        if (stillWell.toUpperCase().equals("Y") ||
            flume.toUpperCase().equals("Y")) {
              // Inside the editor the interval is that of the data read; FieldForm.main asks for it.
              if (PlotFlo.interval > 0) _interval = PlotFlo.interval;
              Date postDate =  nextInterval(date);
              dateStr = ObsRec.dateForm.format(postDate);
              _writer.println(
                dateStr+c+dump+c+postInside+c+postRight+c
                    +postLeft+c+postAverage
              );
        }
    }

}
