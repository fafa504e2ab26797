/*
 * Parses one comma-separated data record of 14 or 15 fields into a date, dump, bottle, codes,
 * stage, discharge and turbidity, and prints it back with stage, discharge and turbidity
 * reformatted. Every record widens the static stage and turbidity ranges that all instances share,
 * so resetMinMax must run before a new pass. Discharge comes from qcalc: a supplied MathExpression
 * if present, otherwise a station- and year-specific flume or weir formula.
 */
package ptolemy.plot;

import RSL.MathExpression;
import RSL.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Flo {

   Date date;
   int dump;
   int bottle;
   String first8Vars;
   String stgCode;
   String turbCode;
   String turbRaw$;
   String extraVars;
   char thrCode;
   char smpCode;
   double stgRaw;
   double stgCorr;
   double q;
   double turbRaw;
   double turbCorr;
   /**
    * Optional stage-discharge expression; when set it replaces the station table in qcalc.
    */
   MathExpression sdr = null;

   public static String stn;
   public static int hy;

   /**
    * Start at the opposite extreme so the first valid value sets both ends of the range.
    */
   public static double maxTurb = -Double.MAX_VALUE;
   public static double minTurb = Double.MAX_VALUE;
   public static double maxStg = -Double.MAX_VALUE;
   public static double minStg = Double.MAX_VALUE;

   protected static SimpleDateFormat floDateForm =
            new SimpleDateFormat("yyyy,MM,dd,HHmm");
    protected static final DecimalFormat stgForm =
            new DecimalFormat("#0.000");
    protected static final DecimalFormat qForm =
            new DecimalFormat("0.000E0");
    protected static final DecimalFormat turbForm1 =
            new DecimalFormat("0000");
    protected static final DecimalFormat turbForm2 =
            new DecimalFormat("0000.0");
    /**
     * "#0.000" has 6 characters, giving 5, the width of a value such as "1.234".
     */
    protected static final int stgFormLength =
            stgForm.toPattern().length() - 1; // without 0 or #
    /**
     * "0.000E0" has 7 characters, giving 8, the width after "E" becomes "E+", as in "1.234E+3".
     */
    protected static final int qFormLength =
            qForm.toPattern().length() + 1; // with E+ not E0.
                                            // see Util.replaceFirst

    public Flo(String rec) throws Exception {

      // Limit 15 keeps any further commas inside the last field, which is then carried through
      // unchanged as extraVars.
      String [] vars = Util.split(rec,',',15);
                /* can't use java.util.StringTokenizer, because sometimes
                   there is nothing between two consecutive commas */

      if (vars.length < 14) {
            throw new IOException("Record contains less than 14 fields");
      }

      // Parses the date from the start of the record, so the first four fields must follow
      // floDateForm.
      date = floDateForm.parse(rec);
      char c = ',';  // comma
      first8Vars = vars[0]+c+vars[1]+c+vars[2]+c+vars[3]+c+
                vars[4]+c+vars[5]+c+vars[6]+c+vars[7];
      dump = Integer.parseInt(vars[4].trim());
      bottle = Integer.parseInt(vars[5].trim());
      // Field 6 packs two one-character codes, so it needs at least two characters.
      thrCode = vars[6].charAt(0);
      smpCode = vars[6].charAt(1);
      stgRaw = Util.getDoubleVal(vars[7]);
      stgCorr = Util.getDoubleVal(vars[8]);
      stgCode = vars[9];
      q = Util.getDoubleVal(vars[10]);
      turbRaw$ = vars[11];
      turbRaw = Util.getDoubleVal(turbRaw$.trim());
      turbCorr = Util.getDoubleVal(vars[12].trim());
      turbCode = vars[13];
      if (vars.length == 15)
         extraVars = ","+vars[14];
      else
         extraVars = "";

      // Out-of-range values become NaN, are logged, and stay out of the min/max ranges below.
      if (stgCorr < -10 || stgCorr > 10000) {
         stgCorr = Double.NaN;
         PlotFlo.ow.append("stage " + vars[8] +
            " replaced with NA at "+
            vars[0]+c+vars[1]+c+vars[2]+c+vars[3]+'\n');
      }

      if (turbCorr < -10 || turbCorr > 99999) {
         turbCorr = Double.NaN;
         PlotFlo.ow.append("turbidity " + vars[12] +
            " replaced with NA at "+
                vars[0]+c+vars[1]+c+vars[2]+c+vars[3]+'\n');
      }

      if (!Double.isNaN(stgCorr)) {
         if(stgCorr < minStg) minStg = stgCorr;
         if(stgCorr > maxStg) maxStg = stgCorr;
       }

       if (!Double.isNaN(turbCorr)) {
          if(turbCorr < minTurb) minTurb = turbCorr;
          if(turbCorr > maxTurb) maxTurb = turbCorr;
       }

    }

     /**
      * Treats values below -900 as missing, then folds the rest into the shared ranges.
      */
     public void updateMinMax() {
       if(stgRaw < -900) stgRaw = Double.NaN;
        if(stgCorr < -900) stgCorr = Double.NaN;
        if(turbRaw < -900) turbCorr = Double.NaN;
        if(turbCorr < -900) turbCorr = Double.NaN;
        if(!Double.isNaN(stgCorr)) {
           if(stgCorr < minStg) minStg = stgCorr;
           if(stgCorr > maxStg) maxStg = stgCorr;
        }
        if(!Double.isNaN(turbCorr)) {
           if(turbCorr < minTurb) minTurb = turbCorr;
           if(turbCorr > maxTurb) maxTurb = turbCorr;
       }
      }

     /**
      * w selects the coefficient and exponent; an unlisted w gives NaN, and a stage of zero or
      * below gives 0. Example: w 12 and stage 1 give 3.95.
      */
     public static double flumecalc(double stg,int w) {
         if(stg <= 0) return 0;
         double q;
         switch(w) {
           case 12:
              q = 3.95*Math.pow(stg,1.550);
              break;
            case 18:
              q = 6.00*Math.pow(stg,1.538);
              break;
            case 24:
              q = 8.00*Math.pow(stg,1.550);
              break;
            case 30:
              q = 10.0*Math.pow(stg,1.559);
              break;
            case 36:
              q = 12.0*Math.pow(stg,1.566);
              break;
            case 48:
              q = 16.0*Math.pow(stg,1.578);
              break;
            case 60:
              q = 20.0*Math.pow(stg,1.587);
              break;
            default:
              q = Double.NaN;
         }
         return q;
     }

    public static void resetMinMax() {
       minStg = Double.MAX_VALUE;
       maxStg = -Double.MAX_VALUE;
       minTurb = Double.MAX_VALUE;
       maxTurb = -Double.MAX_VALUE;
    }

    public static void setHY(int year) {
    hy = year;
    }

    public static void setStn(String station) {
    stn = station.toLowerCase();
    }

//  Discharge for a sharp crested weir.

    public static double weircalc(double stg) {
        if(stg <= 0) return 0;
        final double a = 4.33;
        final double b = 2.5;
        double q;
        // At stage 2, rd is 0 and the upper formula reduces to a*2^b, so the two branches meet.
        if(stg <= 2.0) {
           q = a*Math.pow(stg,b);
        } else {
           double rd = stg - 2.0;
           q = (1 + 0.2489*Math.pow(rd/(stg + 1.0),2))*
                (61.656 - 0.668*stg)*Math.pow(rd,1.47) +
                a*(Math.pow(stg,b) - Math.pow(rd,b));
        }
        return q;
    }


    public void qcalc() {
       // Uses the static station and year set by setStn and setHY.
       q = qcalc(stgCorr,stn,hy,sdr);
    }

    public static double qcalc(double stg, String stn, int hy,
                      MathExpression me) {
       if (me != null) return me.value(stg);
       double q;
       if(stn.equals("arf")) {
          q = Double.NaN;
       } else if (stn.equals("car")) {
          // Stations with two cases switch formula by year: here hy 2004 gives the 30 case, hy
          // 2005 gives 18.
          if (hy < 2005)
             q = flumecalc(stg,30);
          else
             q = flumecalc(stg,18);
       } else if (stn.equals("dol")) {
          q = flumecalc(stg,48);
       } else if (stn.equals("eag")) {
          if (hy < 2005)
             q = flumecalc(stg,30);
          else
             q = flumecalc(stg,18);
       } else if (stn.equals("hen")) {
          if (hy < 2005)
             q = flumecalc(stg,36);
          else
             q = flumecalc(stg,24);
       } else if (stn.equals("ive")) {
          if (hy < 2000)
             q = flumecalc(stg,24);
          else
             q = flumecalc(stg,12);
       } else if (stn.equals("mun")) {
          q = flumecalc(stg,18);
       } else if (stn.equals("nfc")) {
             q = weircalc(stg);
       } else if (stn.equals("ogi")) {
           q = flumecalc(stg,18);
       } else if (stn.equals("por")) {
           q = flumecalc(stg,24);
       } else if (stn.equals("que")) {
           q = Double.NaN;
       } else if (stn.equals("ric")) {
           q = flumecalc(stg,36);
       } else if (stn.equals("seq")) {
         q = flumecalc(stg,24);
       } else if (stn.equals("sfc")) {
           q = weircalc(stg);
       } else if (stn.equals("tre")) {
           q = flumecalc(stg,12);
       } else if (stn.equals("uql")) {
           q = flumecalc(stg,12);
       } else if (stn.equals("wil")) {
           q = flumecalc(stg,24);
       } else if (stn.equals("xra")) {
           q = flumecalc(stg,18);
       } else if (stn.equals("xyz")) {
           q = flumecalc(stg,60);
       } else if (stn.equals("yoc")) {
           q = flumecalc(stg,48);
       } else if (stn.equals("zie")) {
           q = flumecalc(stg,24);
       } else {
           q = Double.NaN;
       }
       return q;
    }

     /**
      * Hours since the epoch, the scale FieldForm.makeHTML compares against.
      */
     public double hours() {
         return date.getTime()/3600000.0;
     }

    public void print() {
        char c = ',';  // comma
        System.out.println(""+
              date+c+dump+c+bottle+c+thrCode+smpCode+
              c+stgRaw+c+stgCorr+c+stgCode+c+q+c+
              turbRaw+c+turbCorr+c+turbCode
        );
    }

    public void print(int N) {
        char c = ',';  // comma
        System.out.println("Line "+N+": "+
              date+c+dump+c+bottle+c+thrCode+smpCode+
              c+stgRaw+c+stgCorr+c+stgCode+c+q+c+
              turbRaw+c+turbCorr+c+turbCode
        );
    }

    /**
     * Left-pads "NA" with spaces to width n, so naFill(5) is "   NA"; n of 2 or less returns "NA".
     */
    public static String naFill(int n) {
	String result = "NA";
	while (result.length() < n) {
	    result = " " + result;
	}
	return (result);
    }

    /**
     * Keeps the first eight fields, raw turbidity and extras as read and reformats only corrected
     * stage, discharge and corrected turbidity, writing NaN as padded "NA".
     */
    public void print(PrintWriter out, DecimalFormat turbForm) {
        char c = ',';  // comma
        String stgCorr$;
        if (Double.isNaN(stgCorr))
                stgCorr$ = naFill(stgFormLength);
        else
                stgCorr$ = stgForm.format(stgCorr);
        String q$;
        if (Double.isNaN(q))
                q$ = naFill(qFormLength);
        else {
                q$ = qForm.format(q);  // q is 0.000E0
                // Any '-', from a negative exponent or value, skips the '+' insertion.
                if (q$.indexOf('-') == -1)
                    q$ = Util.replaceFirst(q$, "E", "E+");
        }
        String turbCorr$;
        if (Double.isNaN(turbCorr))
                turbCorr$ = naFill(turbForm.toPattern().length()-1);
        else
                turbCorr$ = turbForm.format(turbCorr);
        out.println(""
            +first8Vars+c+stgCorr$+c+stgCode+c+q$
            +c+turbRaw$+c+turbCorr$+c+turbCode+extraVars
        );
    }

    public static double getMinTurb() { return minTurb; }
    public static double getMaxTurb() { return maxTurb; }
    public static double getMinStg() { return minStg; }
    public static double getMaxStg() { return maxStg; }

}
