package RSL;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

/**
 * Title:     HelpFrame - an internal frame showing an HTML page
 *        goToReference - scroll to a named anchor of the page
 *
 * The page is shown in a non-editable JEditorPane. A link to "#name" scrolls
 * to that anchor and any other link loads its page in the same frame.
 **/
public class HelpFrame extends JInternalFrame {

    /**
     * Create a closable, resizable, maximizable and iconifiable frame that
     * shows the page, and make it visible. When the page cannot be loaded the
     * frame shows a message saying so.
     * @param title String - the frame's title
     * @param page URL - the HTML page to show
     */
    public HelpFrame(String title, URL page) {
        super(title, true, true, true, true);
        _pane = new JEditorPane();
        _pane.setEditable(false);
        _pane.addHyperlinkListener(e -> {
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            String link = e.getDescription();
            if (link != null && link.startsWith("#")) {
                _pane.scrollToReference(link.substring(1));
            } else {
                _load(e.getURL());
            }
        });
        // JEditorPane loads HTML in the background and fires "page" once the page is there;
        // a reference asked for before then is scrolled to at that time.
        _pane.addPropertyChangeListener("page", e -> {
            String reference;
            synchronized (_lock) {
                _loaded = true;
                reference = _reference;
                _reference = null;
            }
            if (reference != null) _scrollLater(reference);
        });
        _load(page);
        setContentPane(new JScrollPane(_pane));
        setSize(640, 480);
        setVisible(true);
    }

    /**
     * Scroll the page to a named anchor. If the page is still loading, the
     * frame scrolls there once it has loaded.
     * @param name String - the anchor's name
     */
    public void goToReference(String name) {
        synchronized (_lock) {
            if (!_loaded) {
                _reference = name;
                return;
            }
        }
        _scrollLater(name);
    }

    /** Show a page in the pane, or a message when it cannot be loaded. */
    private void _load(URL page) {
        synchronized (_lock) {
            _loaded = false;
        }
        try {
            if (page == null) throw new IOException("no page given");
            _pane.setPage(page);
        } catch (IOException e) {
            _pane.setContentType("text/html");
            _pane.setText("<html><body><h2>Page not available</h2><p>Sorry, the page "
                    + (page == null ? "" : page + " ") + "could not be loaded: "
                    + e.getMessage() + "</p></body></html>");
        }
    }

    /** Scroll to the anchor on the event dispatch thread, after the frame is laid out. */
    private void _scrollLater(String name) {
        SwingUtilities.invokeLater(() -> {
            validate();
            _pane.scrollToReference(name);
        });
    }

    private final JEditorPane _pane;
    private final Object _lock = new Object();
    // Set when the pane has loaded its page.
    private boolean _loaded = false;
    // An anchor asked for before the page had loaded.
    private String _reference = null;
}
