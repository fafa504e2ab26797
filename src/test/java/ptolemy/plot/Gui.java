package ptolemy.plot;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows as a user does, from the test thread: finds components of the
 * showing windows, runs code on the event dispatch thread, presses buttons and answers the
 * modal dialogs that the program opens.
 */
final class Gui {

    /** Runs on the event dispatch thread and waits for it to finish. */
    static void edt(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Computes a value on the event dispatch thread. */
    static <T> T call(Callable<T> task) {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = task.call();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) throw new RuntimeException(failure[0]);
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Runs later on the event dispatch thread, for actions that may open a modal dialog. */
    static void later(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /** Waits up to ten seconds for a showing component of the type that passes the test. */
    static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        for (int i = 0; i < 200; i++) {
            T found = call(() -> {
                for (Window window : Window.getWindows()) {
                    T c = window.isShowing() ? search(window, type, test) : null;
                    if (c != null) return c;
                }
                return null;
            });
            if (found != null) return found;
            sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " found");
    }

    /** The showing button whose text contains the label. */
    static AbstractButton button(String label) {
        return find(AbstractButton.class, b -> b.getText() != null && b.getText().contains(label));
    }

    /** Presses a button later, as a click does. */
    static void press(String label) {
        AbstractButton button = button(label);
        later(button::doClick);
    }

    /** Waits for the next modal message, question or input of JOptionPane, gives it the input
     *  (when not null), presses the button with the label and returns the message text.
     */
    static String answer(String buttonLabel, String input) {
        JOptionPane pane = find(JOptionPane.class, p -> true);
        String message = String.valueOf(pane.getMessage());
        Container dialog = call(() -> SwingUtilities.getAncestorOfClass(JDialog.class, pane));
        if (input != null) {
            JTextField field = search(pane, JTextField.class, f -> true);
            edt(() -> field.setText(input));
        }
        AbstractButton button = search(dialog, AbstractButton.class, b -> buttonLabel.equals(b.getText()));
        later(button::doClick);
        for (int i = 0; i < 200 && call(dialog::isShowing); i++) sleep(50);
        return message;
    }

    /** Presses OK on the next message and returns its text. */
    static String answer() {
        return answer("OK", null);
    }

    /** Waits until the event dispatch thread has handled what came before. */
    static void idle() {
        edt(() -> {});
    }

    /** Sends a mouse event of the given id to a component. */
    static void mouse(Component c, int id, int x, int y, int modifiers, int button) {
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers,
            x, y, 1, false, button)));
    }

    /** Clicks at x, y with the button, later, so that a message it opens can be answered: the
     *  press carries the modifiers down, the release and the click those up, as Java 17
     *  delivers them for a real mouse.
     */
    static void click(Component c, int x, int y, int down, int up, int button) {
        later(() -> {
            long now = System.currentTimeMillis();
            int[][] events = {{MouseEvent.MOUSE_PRESSED, down}, {MouseEvent.MOUSE_RELEASED, up}, {MouseEvent.MOUSE_CLICKED, up}};
            for (int[] e : events) c.dispatchEvent(new MouseEvent(c, e[0], now, e[1], x, y, 1, false, button));
        });
    }

    /** Clicks at x, y with the left button and the modifiers, and waits until it is handled. */
    static void click(Component c, int x, int y, int modifiers) {
        click(c, x, y, modifiers | InputEvent.BUTTON1_DOWN_MASK, modifiers, MouseEvent.BUTTON1);
        idle();
    }

    /** Presses and releases a key with Control held, as the keys of the editor are typed. */
    static void ctrl(Component c, int keyCode) {
        later(() -> {
            long now = System.currentTimeMillis();
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, InputEvent.CTRL_DOWN_MASK, keyCode, KeyEvent.CHAR_UNDEFINED));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, InputEvent.CTRL_DOWN_MASK, keyCode, KeyEvent.CHAR_UNDEFINED));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /**
     * Starts the editor as PlotFlo.main does, on a thread of its own, and in its file dialog
     * chooses the station and its first .flo file and reads the dates shown. Returns once the
     * editor has been built.
     */
    static void startEditor(File home, String stn) throws Exception {
        Thread main = launchEditor(home, stn);
        main.join(20000);
        idle();
    }

    /** Starts the editor as startEditor does, but returns the thread of PlotFlo.main as soon as
     *  the dates are read, for starts that show messages to be answered before the editor is built.
     */
    static Thread launchEditor(File home, String stn) throws Exception {
        TestData.ttsHome(home);
        Thread main = new Thread(() -> PlotFlo.main(new String[0]));
        main.start();
        JComboBox<?> stations = find(JComboBox.class, b -> b.getItemCount() > 0 && "Select one:".equals(b.getItemAt(0)));
        edt(() -> stations.setSelectedItem(stn));
        find(JTextField.class, f -> f.getText().matches("\\d\\d\\w\\w\\w\\d{4} \\d\\d:\\d\\d"));
        press("Read Dates");
        return main;
    }

    /** Disposes every window, so that the next test starts afresh. */
    static void closeAll() {
        edt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = search(child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
