/*
 * Accepts file names that are exactly thirteen characters long, begin with the name of the
 * directory's parent, end in 'f', have a dot at index 9, and have digits at indices 10 and 11.
 */
package ptolemy.plot;

import java.io.File;
import java.io.FilenameFilter;

class ORFileFilter implements FilenameFilter {
                
                public boolean accept(File dir, String filename) {
                    String stn = dir.getParentFile().getName();
                    if ( (filename.length() == 13)
                        && stn.equals(filename.substring(0, 3 ) ) 
                        && filename.endsWith("f")
                        && (filename.substring(9, 10).equals("."))
                        && Character.isDigit(filename.charAt(10))
                        && Character.isDigit(filename.charAt(11)) )
                        return true;
                    else return false;
                }
            }
