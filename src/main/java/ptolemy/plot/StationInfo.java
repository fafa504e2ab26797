package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

//// StationInfo
/**
 * One station's line of stationinfo.txt: <code>stn,area,units,defaultIndex,type1,...,typeN</code>,
 * where the types name the manual stage columns of the station's .or file.
 */
public class StationInfo {

    /** The station name. */
    public String stn;
    /** The station's drainage area. */
    public double area;
    /** The units of stage. */
    public String units;
    /** The names of the manual stage columns of the .or file, in order. */
    public String[] manualTypes;
    /** The number of manual stage types. */
    public int nTypes;
    /** The index of the manual stage type drawn with symbols and differences. */
    public int defaultIndex;

    /* Parses one line; every field is trimmed. */
    private StationInfo(String line) throws Exception {
        String[] vars = Util.split(line, ',', 0);
        if (vars.length < 4) {
            throw new IOException("Station info needs at least 4 fields");
        }
        stn = vars[0].trim();
        area = Double.parseDouble(vars[1].trim());
        units = vars[2].trim();
        defaultIndex = Integer.parseInt(vars[3].trim());
        nTypes = vars.length - 4;
        manualTypes = new String[nTypes];
        for (int i = 0; i < nTypes; i++) {
            manualTypes[i] = vars[4 + i].trim();
        }
    }

    /** Reads home/stationinfo.txt. Blank lines are skipped; a line that does not parse is
     *  reported in a dialog and skipped.
     *  @param home The data folder.
     *  @return The list of StationInfo, empty when there is no such file.
     */
    public static ArrayList readInfo(String home) {
        ArrayList list = new ArrayList();
        File infoFile = new File(home, "stationinfo.txt");
        if (!infoFile.exists()) return list;
        TextReader reader = Util.openInFile(infoFile);
        int line = 0;
        while (reader.peek() != '\0') {
            String string = reader.getln();
            line++;
            if (string.trim().length() == 0) continue;
            try {
                list.add(new StationInfo(string));
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null,
                    "Error encountered reading " + infoFile.getName() + " at line " +
                    line + '\n' + e.getMessage());
            }
        }
        reader.close();
        return list;
    }

    /** Finds a station's entry, matching its name ignoring case.
     *  @param list The list from readInfo.
     *  @param stationName The station name.
     *  @return The station's entry, or null when it is not listed.
     */
    public static StationInfo getDefaults(ArrayList list, String stationName) {
        for (int i = 0; i < list.size(); i++) {
            StationInfo info = (StationInfo) list.get(i);
            if (info.stn.equalsIgnoreCase(stationName)) return info;
        }
        return null;
    }
}
