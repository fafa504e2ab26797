/*
 * Reads ObsRec lines. Each line holds comma-separated fields: four date and time fields, a dump
 * number, then one manual stage per type. The constructor consumes one line from a TextReader that
 * the caller shares, so callers loop while peek() is not '\0'. getLastDump returns the dump field
 * of the last non-blank line. getDump scans for the record within a minute of a given hour. Dates
 * use the shared dateForm, whose time zone PlotFlo sets at startup.
 */
package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class ObsRec {
    
    Date date;
    int dump;
    double [] manualStage;
    
    /**
     * Shared by every record; PlotFlo gives it a fixed time zone before any file is read.
     */
    public static SimpleDateFormat dateForm = new SimpleDateFormat("yyyy,MM,dd,HHmm");
    
    public ObsRec(TextReader OR, int nstages) throws Exception {
        String rec = OR.getln();
        // DateFormat.parse reads from the start of the line and ignores the dump and stage fields
        // that follow the date.
        date = dateForm.parse(rec);
        String [] vars = Util.split(rec, ',', 10); // 4 date fields and dump, then the manual stages
        dump = Integer.parseInt(vars[4]);
        // The field count is checked only after the dump has parsed, so a bad dump field fails
        // first.
        if (vars.length != nstages + 5) 
            throw new ParseException("OR record format conflicts with stationinfo.txt", 0);
        manualStage = new double[nstages];
        for (int i = 0; i < nstages; i++) manualStage[i] = Util.getDoubleVal(vars[i + 5]);
    }
    
    public static int getLastDump(File ORFile) throws IOException {
        TextReader OR = Util.openInFile(ORFile);
        String rec = null;
        while (OR.peek() != '\0') {
            String tmp = OR.getln();
            if(tmp.equals("")) continue;
            rec = tmp;
        }
        OR.close();
        // An empty or all-blank file gives 0.
        if (rec == null) return 0;
        String [] lastRec = Util.split(rec,',',6);
        // Fewer than five fields leaves no dump; a lone "}" gets a separate message.
        if(lastRec.length < 5) {
            if(lastRec[0].equals("}"))
                throw new IOException(
                "Invalid data in "+ORFile.getName()+"\n"+
                "Make sure it is saved as Text Document\n"+
                "Must be corrected to plot ORs");
            else
                throw new IOException(
                "Invalid data in "+ORFile.getName()+":\n"+
                rec + "\nMust be corrected to plot ORs");
        }
        return Integer.parseInt(lastRec[4]);
    }
    
    public static int getDump(File ORFile, double x){

        TextReader reader = Util.openInFile(ORFile);
        ObsRec OR;
        int line = 0;
        // One minute, expressed in hours.
        double tolerance = 1/60d;
        
        while ( reader.peek() != '\0' ){
            line++;
            try { OR = new ObsRec(reader, PlotFlo.nORTypes); }       
                catch (Exception e) {
                    reader.close();
                    JOptionPane.showMessageDialog(
                        null, 
                        "Error encountered reading OR file at line " + line + '\n' + e.getMessage() );
                    return 0;
                }
            double hrs = OR.hours();
            if(Math.abs(x - hrs) < tolerance){
                reader.close();
                return OR.dump;
            }
            // Records are taken as ascending in time, so the scan stops once one passes x.
            if(hrs > x) break;
        }
        reader.close();
                    
        JOptionPane.showMessageDialog(
            null, 
            "Could not find this observer record in OR file");
        
        return 0;
    }
    
    /**
     * Milliseconds since the epoch divided by 3,600,000; for example, 7,200,000 ms gives 2.0
     * hours.
     */
    public double hours() { return date.getTime() / 3.6e6; }
    
}
