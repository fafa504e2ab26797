/*
 * Runs the plot's undo-zoom through the button window's package-visible plot field, as a Runnable.
 */
package ptolemy.plot;

class UndoZoomRunnable implements Runnable {
    private final ButtonWindow buttonWindow;

    UndoZoomRunnable(ButtonWindow buttonWindow) {
        this.buttonWindow = buttonWindow;
    }

    public void run() {
        buttonWindow.plot.undoZoom();
    }
}
