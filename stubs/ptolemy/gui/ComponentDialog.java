// A small stand-in for the outside GUI library's ComponentDialog of the same name, written for
// this program from its callers (PlotFlo and PlotFormatter).
package ptolemy.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 A modal dialog that shows a component above a row of buttons. The constructor
 shows the dialog and returns once it has closed; buttonPressed() then tells
 which button closed it.
 */
public class ComponentDialog extends JDialog {
    /**
     Show a modal dialog holding the body, with OK and Cancel buttons.
     @param owner The frame the dialog belongs to, or null.
     @param title The title of the dialog.
     @param body The component shown in the dialog.
     */
    public ComponentDialog(Frame owner, String title, Component body) {
        this(owner, title, body, new String[] {"OK", "Cancel"});
    }

    /**
     Show a modal dialog holding the body, with one button for each name.
     Pressing a button records its name and closes the dialog.
     @param owner The frame the dialog belongs to, or null.
     @param title The title of the dialog.
     @param body The component shown in the dialog.
     @param buttons The names of the buttons, left to right.
     */
    public ComponentDialog(Frame owner, String title, Component body, String[] buttons) {
        super(owner, title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(body, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        for (int i = 0; i < buttons.length; i++) {
            final String buttonName = buttons[i];
            JButton button = new JButton(buttonName);
            button.addActionListener(e -> {
                _buttonPressed = buttonName;
                dispose();
            });
            buttonPanel.add(button);
        }
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        // The dialog is modal, so this call returns only after it has closed.
        setVisible(true);
    }

    /**
     Return the name of the button that closed the dialog, or "" when the
     window was closed without pressing a button.
     @return The name of the button pressed.
     */
    public String buttonPressed() {
        return _buttonPressed;
    }

    private String _buttonPressed = "";
}
