package ptolemy.plot;

import RSL.MathExpression;
import RSL.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One parsed record of a comma-separated flow file. The static min/max fields are shared by every
 * instance and hold the extremes of the accepted corrected stage and turbidity over all records
 * built since the last resetMinMax().
 */
public class Flo {
    Date date;
    int dump, bottle;
    String first8Vars, stgCode, turbCode, turbRaw$, extraVars;
    char thrCode, smpCode;
    double stgRaw, stgCorr, q, turbRaw, turbCorr;
    MathExpression sdr = null;
    public static String stn;
    public static int hy;

    public static double maxTurb=-Double.MAX_VALUE, minTurb=Double.MAX_VALUE;
    public static double maxStg=-Double.MAX_VALUE, minStg=Double.MAX_VALUE;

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
     * NA fill width for stage is the pattern length minus one: "#0.000" gives 5, the width of a
     * value such as "1.234".
     */
    protected static final int stgFormLength=stgForm.toPattern().length()-1;
    /**
     * NA fill width for discharge is the pattern length plus one, for the '+' added after 'E':
     * "0.000E0" gives 8, as in "1.234E+2".
     */
    protected static final int qFormLength=qForm.toPattern().length()+1;

    public Flo(String rec) throws Exception {
        // At least 14 fields are required, and a 15th is carried through to output unchanged.
        String s[] = Util.split(rec, ',', 15);
        if (s.length<14) {
            throw new IOException("Record contains less than 14 fields");
        }
        char c=',';
        first8Vars = new StringBuffer().append(s[0]).append(c)
                                       .append(s[1]).append(c)
                                       .append(s[2]).append(c)
                                       .append(s[3]).append(c)
                                       .append(s[4]).append(c)
                                       .append(s[5]).append(c)
                                       .append(s[6]).append(c)
                                       .append(s[7]).toString();
        // The date is parsed from the start of the whole record, so the first four fields must
        // read as "yyyy,MM,dd,HHmm". Text after them is ignored.
        date = floDateForm.parse(rec);
        dump = Integer.parseInt(s[4].trim());
        bottle = Integer.parseInt(s[5].trim());
        // Field 6 must hold at least two characters, or the constructor throws.
        thrCode = s[6].charAt(0);
        smpCode = s[6].charAt(1);
        stgRaw = Util.getDoubleVal(s[7]);
        stgCorr = Util.getDoubleVal(s[8]);

        stgCode = s[9];
        q = Util.getDoubleVal(s[10]);
        turbRaw$ = s[11];
        turbRaw = Util.getDoubleVal(turbRaw$.trim());
        turbCorr = Util.getDoubleVal(s[12].trim());
        turbCode = s[13];
        if (s.length==15) {
            extraVars = new StringBuffer().append(",").append(s[14])
                                          .toString();
        } else {
            extraVars="";
        }
        // Out-of-range corrected values become NaN and are logged with the record's date and time.
        // A NaN read from the file fails both tests and stays NaN. These checks run before the
        // min/max update so rejected values never widen the extremes.
        if (stgCorr<-10 || stgCorr>10000) {
            stgCorr=Double.NaN;
            PlotFlo.ow.append("stage "+s[8]+" replaced with NA at "+
                                  s[0]+c+s[1]+c+s[2]+c+s[3]+'\n');
        }
        if (turbCorr<-10 || turbCorr>99999) {
            turbCorr=Double.NaN;
            PlotFlo.ow.append("turbidity "+s[12]+" replaced with NA at "+
                                  s[0]+c+s[1]+c+s[2]+c+s[3]+'\n');
        }
        if (!Double.isNaN(stgCorr)) {
            if (stgCorr<minStg) {minStg=stgCorr;}
            if (stgCorr>maxStg) {maxStg=stgCorr;}
        }
        if (!Double.isNaN(turbCorr)) {
            if (turbCorr<minTurb) {minTurb=turbCorr;}
            if (turbCorr>maxTurb) {maxTurb=turbCorr;}
        }
    }

    /**
     * Values below -900 are treated as missing. Extremes only ever widen here, so call
     * resetMinMax() first when recomputing them from scratch.
     */
    public void updateMinMax() {
        if (stgRaw<-900) {
            stgRaw=Double.NaN;
        }
        if (stgCorr<-900) {
            stgCorr=Double.NaN;
        }
        if (turbRaw<-900) {
            turbCorr=Double.NaN;
        }
        if (turbCorr<-900) {
            turbCorr=Double.NaN;
        }

        if (!Double.isNaN(stgCorr)) {
            if (stgCorr<minStg) {
                minStg=stgCorr;
            }
            if (stgCorr>maxStg) {
                maxStg=stgCorr;
            }
        }
        if (!Double.isNaN(turbCorr)) {
            if (turbCorr<minTurb) {
                minTurb=turbCorr;
            }
            if (turbCorr>maxTurb) {
                maxTurb=turbCorr;
            }
        }
    }

    /**
     * Stage at or below zero gives 0, and a NaN stage gives NaN. With stage 1.0 the result is the
     * coefficient itself, e.g. 3.95 for 12. Any w not listed gives NaN.
     */
    public static double flumecalc(double stg, int w) {
        if (stg<=0) {
            return 0.;
        }
        double q;
        switch (w) {
            case 12:
                q= 3.95 * Math.pow(stg,1.55);
                break;
            case 18:
                q= 6.00 * Math.pow(stg,1.538);
                break;
            case 24:
                q= 8.00 * Math.pow(stg,1.550);
                break;
            case 30:
                q= 10.0 * Math.pow(stg,1.559);
                break;
            case 36:
                q= 12.0 * Math.pow(stg,1.566);
                break;
            case 48:
                q= 16.0 * Math.pow(stg,1.578);
                break;
            case 60:
                q= 20.0 * Math.pow(stg,1.587);
                break;
            default:
                q=Double.NaN;
        }
        return q;
    }

    public static void resetMinMax() {
        minStg=Double.MAX_VALUE;      // set the minimum stage to a very large number
        maxStg=-Double.MAX_VALUE;     // set the maximum stage to a very small number
        minTurb=Double.MAX_VALUE;     // set the minimum turbidity to a very large number
        maxTurb=-Double.MAX_VALUE;    // set the maximum turbidity to a very small number
    }

    public static void setHY(int year) {
        hy=year;
    }

    public static void setStn(String station) {
        stn=station.toLowerCase();
    }

    /**
     * Below a stage of 2.0 a single power law applies. The two branches meet at 2.0: 4.33*2^2.5 is
     * about 24.49, and the upper branch at 2.0 reduces to the same term.
     */
    public static double weircalc(double stg) {
        if (stg<=0) {
            return 0.;
        }
        double a=4.33,b=2.5;
        double q=stg<=2.0 ? a*Math.pow(stg,b) :
            ((1+.2489*Math.pow((stg-2)/(stg+1),2)) * (61.656-0.668*stg) *
             Math.pow(stg-2,1.47) + a*(Math.pow(stg,b)-Math.pow(stg-2,b)));
        return q;
    }

    public void qcalc() {
        // Uses the static stn and hy, so setStn() and setHY() must be called before this.
        q = Flo.qcalc(stgCorr,stn,hy,sdr);
    }

    /**
     * A non-null expression overrides the station table entirely. stn must be non-null and lower
     * case, as setStn() stores it, and unknown stations give NaN. For "car", hy 2004 uses 30 and
     * hy 2005 uses 18.
     */
    public static double qcalc(double stg, String stn, int hy, MathExpression me) {
        if (me!=null) {
            return me.value(stg);
        }

        double q;
        if (stn.equals("arf")) {
            q=Double.NaN;
        } else if (stn.equals("car")) {
            if (hy<2005) {
                q=flumecalc(stg,30);
            } else {
                q=flumecalc(stg,18);
            }
        } else if (stn.equals("dol")) {
            q=flumecalc(stg,48);
        } else if (stn.equals("eag")) {
            if (hy<2005) {
                q=flumecalc(stg,30);
            } else {
                q=flumecalc(stg,18);
            }
        } else if (stn.equals("hen")) {
            if (hy<2005) {
                q=flumecalc(stg,36);
            } else {
                q=flumecalc(stg,24);
            }
        } else if (stn.equals("ive")) {
            if (hy<2000) {
                q=flumecalc(stg,24);
            } else {
                q=flumecalc(stg,12);
            }
        } else if (stn.equals("mun")) {
            q=flumecalc(stg,18);
        } else if (stn.equals("nfc")) {
            q=weircalc(stg);
        } else if (stn.equals("ogi")) {
            q=flumecalc(stg,18);
        } else if (stn.equals("por")) {
            q=flumecalc(stg,24);
        } else if (stn.equals("que")) {
            q=Double.NaN;
        } else if (stn.equals("ric")) {
            q=flumecalc(stg,36);
        } else if (stn.equals("seq")) {
            q=flumecalc(stg,24);
        } else if (stn.equals("sfc")) {
            q=weircalc(stg);
        } else if (stn.equals("tre")) {
            q=Flo.flumecalc(stg,12);
        } else if (stn.equals("uql")) {
            q=Flo.flumecalc(stg,12);
        } else if (stn.equals("wil")) {
            q=Flo.flumecalc(stg,24);
        } else if (stn.equals("xra")) {
            q=Flo.flumecalc(stg,18);
        } else if (stn.equals("xyz")) {
            q=Flo.flumecalc(stg,60);
        } else if (stn.equals("yoc")) {
            q=Flo.flumecalc(stg,48);
        } else if (stn.equals("zie")) {
            q=Flo.flumecalc(stg,24);
        } else {
            q=Double.NaN;
        }
        return q;
    }

    public double hours() {
        // Milliseconds since the epoch divided by 3.6e6: 7,200,000 ms gives 2.0.
        return date.getTime()/3.6e6;
    }

    public void print() {
        char c=',';
        System.out.println(""+date+c+dump+c+bottle+
                           c+thrCode+smpCode+c+stgRaw+
                           c+stgCorr+c+stgCode+c+q+c+turbRaw+
                           c+turbCorr+c+turbCode);
    }

    public void print(int N) {
        char c=',';
        System.out.println("Line "+N+": "+date+c+dump+c+bottle+
                           c+thrCode+smpCode+c+stgRaw+
                           c+stgCorr+c+stgCode+c+q+c+turbRaw+
                           c+turbCorr+c+turbCode);
    }

    /**
     * Left-pads "NA" with spaces to width n, so naFill(5) is "   NA". For n of 2 or less it
     * returns "NA" unchanged.
     */
    public static String naFill(int n) {
        String result="NA";
        while (result.length()<n) {
            result=" "+result;
        }
        return result;
    }

    /**
     * The first eight fields and the raw turbidity are echoed exactly as read. Only the corrected
     * stage, discharge and corrected turbidity are reformatted. The turbidity NA width is the
     * pattern length minus one, e.g. 5 for "0000.0".
     */
    public void print(PrintWriter out, DecimalFormat turbForm) {
        char c=',';
        String stgCorr$;
        if (Double.isNaN(stgCorr)) {
            stgCorr$=Flo.naFill(Flo.stgFormLength);
        } else {
            stgCorr$=stgForm.format(stgCorr);
        }

        String q$;
        if (Double.isNaN(q)) {
            q$=Flo.naFill(Flo.qFormLength);
        } else {
            q$=qForm.format(q);
            // DecimalFormat writes no '+' on a positive exponent. Any minus sign, whether in the
            // mantissa or the exponent, leaves the string as formatted.
            if (q$.indexOf('-')==-1) {
                q$=Util.replaceFirst(q$,"E","E+");
            }
        }

        String turbCorr$;
        if (Double.isNaN(turbCorr)) {
            turbCorr$=Flo.naFill(turbForm.toPattern().length()-1);
        } else {
            turbCorr$=turbForm.format(turbCorr);
        }
        out.println(""+
                    first8Vars+c+stgCorr$+c+stgCode+c+
                    q$+c+turbRaw$+c+turbCorr$+c+
                    turbCode+extraVars);
    }

    public static double getMinTurb() {
        return minTurb;
    }

    public static double getMaxTurb() {
        return maxTurb;
    }

    public static double getMinStg() {
        return minStg;
    }

    public static double getMaxStg() {
        return maxStg;
    }
}
