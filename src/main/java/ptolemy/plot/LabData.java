/*
 * Loads lab sediment records from the comma-separated file stn+hy+".isc" in PlotFlo.rawDir, one
 * SedRec per line, and looks up sediment concentration by dump and bottle. Lines that fail to
 * parse are reported in a dialog and skipped. Lookups share a pointer kept between calls, so
 * lookups made in file order each succeed after one step.
 */
package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

public class LabData extends ArrayList {
    /**
     * Index where the next findSample scan starts; wraps to 0 at the list size.
     */
    int pointer;

    public LabData() {}

    public LabData(String stn, String hy) {
        pointer=0;
        String labFileName=stn+hy+".isc";
        File labFile=new File(PlotFlo.rawDir,labFileName);
        // A missing file leaves the list empty, so every getSSC returns NaN.
        if (labFile.exists()) {
            TextReader reader=Util.openInFile(labFile);
            int line=0;
            // Reading stops once peek returns 0.
            while (reader.peek()!=0) {
                String string=reader.getln();
                line++;
                try {
                    SedRec rec=new SedRec(string);
                    this.add(rec);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog
                    (null,"Error encountered reading "+labFileName+" at line "+
                     line+'\n'+e.getMessage());
                }
            }
            reader.close();
        }
    }

    public void add(double hr, int dump, int bottle,
                    double q, double turb, double ssc, int index) {
        // Hours become milliseconds since the epoch: hr 1.5 gives 5,400,000 ms.
        SedRec rec=new SedRec(new Date((long) (hr*3.6e6)), dump, bottle, q, turb, ssc);
        rec.hr=hr;
        rec.index=index;
        super.add(rec);
    }

    // Circular search that resumes from where the previous lookup stopped
    SedRec findSample(int dump, int bottle) {
        // Each record is checked at most once per call; an empty list skips the loop and returns
        // null.
        int n=0,limit=this.size();
        while (n<limit) {
            SedRec rec=(SedRec) this.get(pointer);
            pointer++;
            if (pointer==limit) {
                pointer=0;
            }
            if (rec.dump==dump && rec.bottle==bottle) {
                return rec;
            }
            // With 4 records and pointer 2, indices 2, 3, 0, 1 are checked before giving up.
            if (++n==limit) {
                break;
            }
        }
        return null;
    }

    public double getSSC(int dump, int bottle) {
        SedRec rec = this.findSample(dump, bottle);
        if (rec==null) {
            return Double.NaN;
        } else {
            return rec.ssc;
        }
    }

    public class SedRec {
        Date date;
        int dump, bottle, index;
        double q, turb, ssc, hr;
        String labcodes;

        SedRec(String str) throws Exception {
            // Fields 0 to 2 (dump, bottle, ssc) are required; field 3 is optional.
            String s[] = Util.split(str, ',', 5);
            if (s.length < 3) {
                throw new IOException("Incomplete sediment record");
            }
            dump = Integer.parseInt(s[0]);
            bottle = Integer.parseInt(s[1]);
            ssc = Util.getDoubleVal(s[2]);
            if (s.length>3) {
                labcodes = s[3];
            }
        }

        SedRec(Date date, int dump, int bottle, double q, double turb, double ssc) {
            this.date=date;
            this.dump=dump;
            this.bottle=bottle;
            this.q=q;
            this.turb=turb;
            this.ssc=ssc;
        }
    }
}
