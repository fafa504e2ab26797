package RSL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 *
 * Title:     Util - utility routines
 *        split - split string into array of strings
 *        replaceFirst - replace first token in string
 *        round - round number to fixed number of decimal places
 *        decimalRound - round decimal number at n'th decimal place
 *        openInFile - open text file for reading
 *        openOutFile - open text file for writing
 *        openAppendFile - open text file for append
 *        addCentury - add century designations to 2 digit year
 *        insertionSort - sort argument string array alphabetically (ignoring case)
 *        floFileSort - sort file name according to hydro-year
 *
 **/
public class Util {

  /**
   * test pretty()
   *
   * @param args String[]
   */
  public static void main(String[] args) {
    TextIO.put("Enter n: ");
    int n = TextIO.getlnInt();
    TextIO.put("\n");
    TextIO.put("Enter minimum: ");
    double xmin = TextIO.getlnDouble();
    TextIO.put("\n");
    TextIO.put("Enter maximum: ");
    double xmax = TextIO.getlnDouble();
    TextIO.put("\n");
    final double[] loc = pretty(n,xmin,xmax);
    for (int i=0;i<loc.length;i++) {
      TextIO.putln(loc[i]);
    }
  } /*static main*/

  /********************************************************************
   * String split (String)                                   split()
   *
   * Description:
   *  split string on delim into list of elements where result has maximum of
   * maxnum elements
   *********************************************************************/
  public static String[] split(String string,char delim,int maxnum) {
    ArrayList arlist = new ArrayList();
    String[] result;
    int i,loc,lastloc,size,count;
    String substr;
    count = 0;
    loc = string.indexOf(delim);
    lastloc = -1;
    if (maxnum <= 0 ) maxnum = Integer.MAX_VALUE;
    // The loop stops after maxnum-1 pieces, so the last piece keeps the rest of the string,
    // delimiters included: split("a,b,c",',',2) gives "a" and "b,c". A maxnum of zero or less
    // means no limit. A leading delimiter gives an empty first element.
    while (loc >= 0 && count<maxnum-1) {
      substr = string.substring(lastloc+1,loc);
      arlist.add(substr);
      count++;
      lastloc = loc;
      loc = string.indexOf(delim,lastloc+1);
    }
    // The text after the last delimiter taken is always added, so an empty string yields one empty
    // element and a trailing delimiter yields a final empty element.
    substr = string.substring(lastloc+1);
    arlist.add(substr);
    size = arlist.size();
    result = new String[size];
    for (i=0;i < arlist.size();i++) {
      result[i] = (String)arlist.get(i);
    }
    return(result);
  }

  /********************************************************************
   * String replaceFirst (String,String,String)                                   replaceFirst()
   *
   * Description:
   *  Find first occurence of substr in string and replace with newstr
   *********************************************************************/
  public static String replaceFirst(String string,String substr,String newstr) {
    int loc,lastloc;
    String result;
    // Matches the literal text, not a regular expression. If substr is absent, the input is
    // returned unchanged.
    loc = string.indexOf(substr);
    if (loc < 0) return(string);
    lastloc = loc+substr.length();
    result = string.substring(0,loc);
    result =  result.concat(newstr);
    result =  result.concat(string.substring(lastloc));
    return(result);
  }

  /********************************************************************
   * String round (double,int)                                   round()
   *
   * Description:
   *  round decimal to specified number of decimal places
   * use decimalRound to round the number and then truncate the
   * large decimal representation to string with desired number of
   * decimal places
   *********************************************************************/
  public static String round(double x,int n) {
    // Example: round(3.14159,2) rounds to 3.14 and returns "3.14". Shorter results are not padded,
    // so round(2.5,2) gives "2.5".
    double xRounded = decimalRound(x,n);
    // Plain digits, never exponent form, so 1.0E7 is cut as "10000000" and 2.0E-4 as "0.0002".
    String stringX = BigDecimal.valueOf(xRounded).toPlainString();
    int pointloc,endIndex;
    pointloc = stringX.indexOf('.');
    if (pointloc < 0) return(stringX);
    endIndex = Math.min(pointloc+n+1,stringX.length());
    // Drops the decimal point itself when no decimals are wanted, so 3.0 becomes "3".
    if (n == 0) endIndex--;
    return(stringX.substring(0,endIndex));
  }

  /********************************************************************
   * double decimalRound (double,int)                                   decimalRound()
   *
   * Description:
   *  round decimal to specified number of decimal places
   * @param x double
   * @param n int
   * @return double
   *********************************************************************/
  public static double decimalRound(double x,int n) {
    // Rounds half up at the n'th decimal. For 1.2345 with n=2, 123.45 rounds to 123, giving 1.23.
    // A negative n rounds left of the point: 1234 with n=-2 gives 1200.
    double factor = Math.pow(10,n);
    long intX = Math.round(x*factor);
    return(intX/factor);
  }

  /**
   * open text file
   * @param file File
   * @return TextReader
   */
  public static TextReader openInFile(File file) {
    // Returns null after showing a message when the file cannot be opened, so callers must check
    // for null.
    TextReader reader = null;
    try {
      reader = new TextReader(new FileReader(file));
    } catch (FileNotFoundException e) {
      JOptionPane.showMessageDialog(null,e.getMessage());
    }
    return(reader);
  }

  /**
   * open output file - return writer with success or warn user whether file
   * exists or error message
   * @param file File
   * @param confirm boolean - ask before replacing an existing file
   * @return PrintWriter
   */
  public static PrintWriter openOutFile(File file,boolean confirm) {
    int action;
    PrintWriter out;
    // Only a Yes answer proceeds; No, Cancel or closing the dialog returns null. With confirm
    // false, an existing file is replaced without asking.
    if (file.exists() && confirm) {
      action = JOptionPane.showConfirmDialog(null,
          file.getName() + " exists. Replace it?");
      if (action != JOptionPane.OK_OPTION) {
        return (null);
      }
    }
    try {
      // FileWriter without the append flag truncates any existing contents.
      out = new PrintWriter(new FileWriter(file));
      return (out);
    }
    catch (IOException e) {
      JOptionPane.showMessageDialog(null,
          "Sorry, an error has occurred trying to open the output stream:\n" +
          e.getMessage());
    }
    return (null);
  }

  /**
   * open output file to append - return writer if file exists and user
   * assents, return writer if file doesn't exist and user assents,
   * return null otherwise.
   */
  public static PrintWriter openAppendFile(File file) {
    int action;
        PrintWriter out;
        // An existing file is appended to without asking. Only a missing file needs confirmation.
        if (!file.exists()) {
          action = JOptionPane.showConfirmDialog(null,file.getName() +
              " does not exist. Create from scratch?");
          if (action != JOptionPane.OK_OPTION) {
            return(null);
          }
        }
        try {
          out = new PrintWriter(new FileWriter(file,true));
          return (out);
        } catch (IOException e) {
          JOptionPane.showMessageDialog(null,"Sorry, an error has occurred trying to open the output stream:\n"+e.getMessage());
        }
    return(null);
  }

  /***************************************************************************
   * add century to year
   * @param hy int - 2 or 4 digit year
   * @return int - 4 digit year
   **************************************************************************/
  public static int addCentury(int hy) {
    // Values below 90 map to the 2000s and 90 to 99 map to the 1900s: 5 gives 2005 and 95 gives
    // 1995.
    if (hy < 90) {
      hy += 2000;
    } else {
      hy += 1900;
    }
    return(hy);
  }

  /**
   * Sort array of File objects alphabetically by name, ignoring case.
   * @param A File[]
   */
  public static void insertionSort(File[] A) {
    File temp;
    String tempName;
    // Lower-cased names are computed once and moved alongside the files, so both arrays must shift
    // together to stay paired.
    String[] fileName = new String[A.length];
    for (int i = 0; i < A.length; i++) {
      fileName[i] = (A[i].getName()).toLowerCase();
    }
    int itemsSorted; // number of items that have been sorted so far.
    for (itemsSorted = 1; itemsSorted < A.length; itemsSorted++) {
      temp = A[itemsSorted]; // the item to be inserted
      tempName = fileName[itemsSorted];
      int loc = itemsSorted - 1; // Used to find the position in which
      // the item temp belongs;
      while (loc >= 0 && fileName[loc].compareTo(tempName) > 0) {
        A[loc + 1] = A[loc]; // Bump item from position loc up to loc+1.
        fileName[loc+1] = fileName[loc];
        loc--; // Go on to next position.
      }
      A[loc + 1] = temp; // Put temp in empty slot.
      fileName[loc+1] = tempName; // Put tempName in empty slot.
    }
  } // end insertionSort()

  /**
   * Sort array of File objects in ascending order of the matching keys in
   * dumpnum; dumpnum is sorted along with them.
   * @param A File[]
   * @param dumpnum int[]
   */
  public static void insertionSort(File[] A, int[] dumpnum) {
    File temp;
    int tempdump;
    int itemsSorted; // number of items that have been sorted so far.
    for (itemsSorted = 1; itemsSorted < A.length; itemsSorted++) {
      temp = A[itemsSorted]; // the item to be inserted
      // dumpnum needs at least A.length entries. Both arrays are reordered in place and kept
      // paired.
      tempdump = dumpnum[itemsSorted];
      int loc = itemsSorted - 1; // Used to find the position in which
      // the item temp belongs;
      while (loc >= 0 && dumpnum[loc] > tempdump) {
        A[loc + 1] = A[loc]; // Bump item from position loc up to loc+1.
        dumpnum[loc+1] = dumpnum[loc];
        loc--; // Go on to next position.
      }
      A[loc + 1] = temp; // Put temp in empty slot.
      dumpnum[loc+1] = tempdump;
    }
  } // end insertionSort()
 /**
   * sort floweb files in array A according to hydro-year
   * @param A File[]
   * @param reverse boolean - start with most recent year
   */
  public static void floFileSort(File[] A,boolean reverse) {
    int mult;
    mult = 1;
    int hy;
    int [] waterYear = new int[A.length];
    if (reverse) mult = -1;
    for (int i = 0; i < A.length; i++) {
      // extract date string and hydro-year from file name
      hy = Integer.parseInt(A[i].getName().substring(3,5));
      hy = addCentury(hy);
      // Negating the keys reverses the ascending sort so the latest year comes first. Files with
      // the same year keep their original order.
      waterYear[i] = mult*hy;
    }
    insertionSort(A,waterYear);
  }

  public static SimpleDateFormat month = new SimpleDateFormat("MM");
  public static SimpleDateFormat year = new SimpleDateFormat("yyyy");
  /**
   * convert date to hydro-year with specified starting month
   * @param date Date
   * @param startMo int
   * @return int
   */
  public static int hydroYear(Date date,int startMo) {
    int hy,mo;
    hy = Integer.parseInt(year.format(date));
    mo = Integer.parseInt(month.format(date));
    // Months from startMo onward count toward the next hydro-year. With startMo 10, October 2020
    // gives 2021 and September 2020 gives 2020.
    if (mo < startMo) {
      return(hy);
    }
    return(hy+1);
  }
  /***************************************************************************
   * convert text string to double value. Returns Double.NaN value if 'NA'
   * is in string otherwise no character checking.
   * @param str String
   * @return double
   **************************************************************************/
  public static double getDoubleVal(String str) {
    // Any occurrence of "NA", anywhere and case-sensitive, yields NaN. Other text goes straight to
    // parseDouble, which throws on non-numbers.
    int index = str.indexOf("NA");
    if (index == -1) {
      return(Double.parseDouble(str));
    }
    return(Double.NaN);
  }

  /***************************************************************************
   * compute about n+1 equally spaced "round" values covering the range
   * min..max, with a step of 1, 2, 5 or 10 times a power of ten
   **************************************************************************/
  public static double [] pretty(int n,double min,double max) {
    final double EPS = 1.0e-6;
    // This is log10(e), so Math.log(cell)*log10e is the base-ten logarithm of cell.
    final double log10e = 0.434294481;
            double diff = max-min;
            double cell;
            int nu,ns;
            double unit,base,U;
            double[] ar;
            boolean i_small;
            // An all-zero range gets a nominal cell of 1 so the logarithm below stays finite.
            if (diff == 0 && max == 0) {
              cell = 1;
              i_small = true;
            } else {
            cell = Math.max(Math.abs(max),Math.abs(min));
            // A range that is tiny next to the size of its ends counts as small, and a quarter of
            // that size is used instead of the range.
            i_small = (diff < cell*10.0/Integer.MAX_VALUE);
            }
        if (i_small)
            cell *= 0.25;
        else
            cell = diff;
        // n must be positive. cell becomes the target step size.
        cell /= n;
        // base is the largest power of ten not above cell. The tests below pick whichever of 1, 2,
        // 5 or 10 times base lies nearest cell.
        unit = base=Math.pow(10.,Math.floor(Math.log(cell)*log10e));
        if(Math.abs((U=2.0*base)-cell)<Math.abs(unit-cell))
            unit=U;
        if(Math.abs((U=5.0*base)-cell)<Math.abs(unit-cell))
            unit=U;
        if(Math.abs((U=10.0*base)-cell)<Math.abs(unit-cell))
            unit=U;
        // ns ends as the smallest multiple of unit at or above min, and nu as the largest at or
        // below max, each with relative tolerance EPS, so every value lies within min..max.
        ns=(int) Math.floor(min/unit);
        while(ns*unit >= min - EPS*Math.abs(min))
            ns--;
        ns++;
        nu=(int) Math.ceil(max/unit);
        while(nu*unit <= max + EPS*Math.abs(max))
            nu++;
        nu--;
        // Example: n=5, min 0, max 97 gives cell 19.4, unit 20 and values 0, 20, 40, 60, 80.
        ar=new double[nu-ns+1];
        for(int i=ns;i<=nu;i++ )
            ar[i-ns]=i*unit;
        return ar;
    }

} /* class Util*/
