package ptolemy.plot;

import java.util.HashMap;

//// AreaList
/**
 * The drainage area of each station, looked up by station name ignoring case.
 */
public class AreaList {

    /** Lists a station's area.
     *  @param stn The station name.
     *  @param area The station's drainage area.
     */
    public void addEntry(String stn, double area) {
        _areas.put(stn.toLowerCase(), Double.valueOf(area));
    }

    /** Returns a station's area.
     *  @param stn The station name.
     *  @return The area, or NaN for a station not listed.
     */
    public double getArea(String stn) {
        Double area = (Double) _areas.get(stn.toLowerCase());
        if (area == null) return Double.NaN;
        return area.doubleValue();
    }

    private HashMap _areas = new HashMap();
}
