// A small stand-in for the outside GUI library's QueryListener of the same name, written for this
// program from its callers (PlotFormatter).
package ptolemy.gui;

/**
 A listener told when the user changes an entry of a Query.
 */
public interface QueryListener {
    /**
     Called after the entry with the given name has changed.
     @param name The name of the entry.
     */
    void changed(String name);
}
