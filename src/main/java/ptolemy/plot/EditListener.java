package ptolemy.plot;

/** A listener that is told when the data of an EditablePlot are edited. */
public interface EditListener {

    /** Called after dataset of source has been modified by an edit. */
    void editDataModified(EditablePlot source, int dataset);
}
