package RSL;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Title:     WaitCursorEventQueue - an event queue that shows the wait cursor
 *            while an event takes long to dispatch
 *
 * When the dispatch of one event lasts longer than the delay, the window the
 * event came from shows Cursor.WAIT_CURSOR until the event ends; then its
 * previous cursor returns. A daemon thread watches the time, because the
 * event dispatch thread is busy during the event. An event dispatched inside
 * another one (as a modal dialog does) ends the watch over the outer event.
 **/
public class WaitCursorEventQueue extends EventQueue {

    /**
     * Create the queue; push it on the system event queue to use it.
     * @param delay int - milliseconds an event may take before the wait cursor shows
     */
    public WaitCursorEventQueue(int delay) {
        _delay = delay;
        Thread timer = new Thread(this::_watch, "WaitCursorTimer");
        timer.setDaemon(true);
        timer.start();
    }

    /**
     * Dispatch the event, timing it for the wait cursor.
     * @param event AWTEvent
     */
    protected void dispatchEvent(AWTEvent event) {
        Object source = event.getSource();
        Window window = null;
        if (source instanceof Window) {
            window = (Window) source;
        } else if (source instanceof Component) {
            window = SwingUtilities.getWindowAncestor((Component) source);
        }
        Watch watch = new Watch(window, System.currentTimeMillis() + _delay);
        synchronized (_lock) {
            _restore();
            _current = watch;
            _lock.notifyAll();
        }
        try {
            super.dispatchEvent(event);
        } finally {
            synchronized (_lock) {
                if (_current == watch) {
                    _restore();
                    _current = null;
                }
            }
        }
    }

    /** Run by the timer thread: show the wait cursor once the current event is late. */
    private void _watch() {
        synchronized (_lock) {
            while (true) {
                try {
                    if (_current == null || _current.shown) {
                        _lock.wait();
                    } else {
                        long wait = _current.due - System.currentTimeMillis();
                        if (wait > 0) {
                            _lock.wait(wait);
                        } else {
                            _current.shown = true;
                            if (_current.window != null) {
                                _current.oldCursor = _current.window.getCursor();
                                _current.window.setCursor(
                                        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Put back the cursor of the current event's window if the wait cursor shows. Holds _lock. */
    private void _restore() {
        if (_current != null && _current.shown && _current.window != null) {
            _current.window.setCursor(_current.oldCursor);
        }
    }

    /** The window of an event being dispatched and when its wait cursor is due. */
    private static class Watch {
        Watch(Window window, long due) {
            this.window = window;
            this.due = due;
        }
        final Window window;
        final long due;
        boolean shown = false;
        Cursor oldCursor;
    }

    private final int _delay;
    private final Object _lock = new Object();
    private Watch _current = null;
}
