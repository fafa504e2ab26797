package ptolemy.plot;

//// PlotPoint
/**
 A point of a plotted dataset: its x (hours) and y (stage units), and
 whether it is joined by a line to the point before it.
 */
public class PlotPoint {
    public double x;
    public double y;
    public boolean connected = false;
}
