package ptolemy.plot;

import RSL.MathExpression;
import RSL.TextIO;
import RSL.TextReader;
import RSL.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

//// RatingCurves
/**
   Read in and store rating equations as text and evaluate them.
   @see Flo

 */

public class RatingCurves {

    /** Populate two aligned arrays with rating equations and the dates they take effect.
    *  Maximum number of rating equations permitted for this object is 10.
    *  @param stationDir The station directory holding the rating file.
    *  @throws IOException if an invalid date or expression is encountered.
    *
    */
    public RatingCurves(File stationDir) throws IOException {
        File sdrFile = getFile(stationDir);
        TextReader reader = Util.openInFile(sdrFile);
        numEquations = 0;
        try {
            // Stops when peek() returns '\0' or after ten equations, which is the size of the date
            // and sdr arrays. The reader is closed however the reading ends.
            while (reader.peek() != '\0' & numEquations < 10) {
                String rec = reader.getln();
                String[] vars = Util.split(rec, ',', 5);
                // Each line must split into exactly five fields. The equation is the fifth.
                if (vars.length != 5)
                    throw new IOException("Need 5 fields per line of rating curve file "+sdrFile);
                try {
                    // The date is parsed from the start of the whole record, not from an isolated
                    // field.
                    date[numEquations] = Flo.floDateForm.parse(rec);
                } catch (ParseException e) {
                    throw new IOException("Invalid date format in rating equation file\n"+sdrFile+" at: "+rec);
                }
                try {
                    String expr = vars[4];
                    // The marker text becomes the constant expression -1.
                    if (expr.trim().equalsIgnoreCase("DO NOT CALCULATE")) expr = "-1";
                    // Any 'y' or 'z' character anywhere in the expression rejects the line.
                    if (expr.indexOf('y') >= 0 || expr.indexOf('z') >= 0) // invalid variables
                        throw new IOException("In a rating equation, the only permitted variable is stage and it must be denoted as 's' or 'x'.\nError in "+sdrFile);
                    // Every lowercase 's' that stands alone, not inside a name such as sqrt or abs,
                    // is rewritten. For example, "2*s^1.5" becomes "2*x^1.5".
                    expr = expr.replaceAll("(?<![a-zA-Z])s(?![a-zA-Z])", "x");
                    sdr[numEquations] = new MathExpression(expr);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid rating equation in "+sdrFile+"\n"+e.getMessage());
                }
                numEquations++;
            }
            // Ten equations fill the arrays, so a file with an eleventh line fails here.
            if (reader.peek() != '\0')
                throw new IOException("No more than 10 rating equations are permitted at this time\nError in "+sdrFile);
        } finally {
            reader.close();
        }
    }

    /** Read <stationName>.sdr and return the corresponding RatingCurves object.
     *  @param stationDir The station directory to look for the file in.
     *  @throws IOException if an invalid date or expression is encountered.
     */
    public static RatingCurves get(File stationDir) throws IOException {
        // Returns null when the rating file is absent, so callers must check for null.
        RatingCurves ratings = null;
        if (sdrFileExists(stationDir)) {
            ratings = new RatingCurves(stationDir);
        }
        return ratings;
    }

    /** Return the rating file of the given station.
     *  @param stationDir The station directory where the station file is held.
     *  @return The File object associated with this station.
     */
    public static File getFile(File stationDir) {
        // For a directory named "ric", this gives ric/ric.sdr.
        return new File(stationDir, stationDir.getName()+".sdr");
    }

    /** Does the rating file for the given station exist.
     *  @param stationDir The directory where the station file is held.
     *  @return boolean true if the rating file exists.
     */
    public static boolean sdrFileExists(File stationDir) {
        File sdrFile = getFile(stationDir);
        return sdrFile.exists();
    }

    ///////////////////////////////////////////////////////////////////
    ////                      Package variables                    ////

    Date [] date = new Date[10]; // date at which each eqn takes effect
    /**
     * Entry i holds the equation that takes effect at date[i]. Only the first numEquations entries
     * are filled.
     */
    MathExpression [] sdr = new MathExpression[10];  // stage discharge relationship expression
    int numEquations;


    ///////////////////////////////////////////////////////////////////
    ////                      main and testing methods             ////

    public static void main(String[] args) {
        File stationDir = new File("K:\\water\\tts\\data", "ric");
        RatingCurves ratings = null;
        try {
            ratings = get(stationDir);
        } catch (IOException e) {
            TextIO.putln(e.getMessage());
            return;
        }
        // A null result means the rating file does not exist.
        if (ratings == null)
            TextIO.putln(getFile(stationDir)+" does not exist");
        else {
            for (int i=0; i<ratings.numEquations; i++) {
                MathExpression me = ratings.sdr[i];
                TextIO.putln(Flo.floDateForm.format(ratings.date[i])+','+me.getDefinition());
                // Evaluating at stage 3 is a quick check that each expression parsed and can be
                // computed.
                TextIO.putln("The expression evaluates to "+me.value(3.)+" for x = 3");
            }
        }
    }

}
