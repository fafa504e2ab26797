package ptolemy.plot;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
<code>ReconDialog</code> is an extension of a <code>JDialog</code>
  that asks for the reference station's .flo file, a lag in minutes and
  a method for reconstructing the data between the edit boundaries.
*/
public class ReconDialog extends JDialog {

    /**
     * Create the dialog with no reference file, a lag of 0 and the first method.
     * @param parent The frame that owns the dialog
     * @param modal True if show() waits until a button is pressed
     */
    public ReconDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        _initComponents();
    }

    /**
     * Show the dialog. The button starts at 0, so closing the window counts as Cancel.
     */
    public void show() {
        _button = 0;
        super.show();
    }

    /**
     * @return Return the button pressed: 0 Cancel, 1 Preview, 2 OK
     */
    public int getButton() {
        return _button;
    }

    /**
     * @return Return the chosen .flo file of the reference station
     */
    public File getRefFile() {
        return _refFile;
    }

    /**
     * @return Return the lag in minutes of the reference data
     */
    public int getLag() {
        return _lag;
    }

    /**
     * @return Return the chosen method: 0 linear between the end values,
     * 1 ratio prorated by value, 2 ratio prorated by time,
     * 3 difference per unit area prorated by time
     */
    public int getMethod() {
        return _method;
    }

    private void _initComponents() {
        setTitle("Reconstruct");
        getContentPane().setLayout(new BorderLayout(0, 2));

        JPanel centerPanel = new JPanel(new GridLayout(3, 2, 4, 2));
        centerPanel.add(new JLabel("Reference file:", SwingConstants.RIGHT));
        JPanel filePanel = new JPanel(new BorderLayout(2, 0));
        _fileText = new JTextField(12);
        _fileText.setEditable(false);
        filePanel.add(_fileText, BorderLayout.CENTER);
        JButton browseButton = new JButton("Browse");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _browse();
            }
        });
        filePanel.add(browseButton, BorderLayout.EAST);
        centerPanel.add(filePanel);

        centerPanel.add(new JLabel("Lag (minutes):", SwingConstants.RIGHT));
        _lagText = new JTextField("0");
        centerPanel.add(_lagText);

        centerPanel.add(new JLabel("Method:", SwingConstants.RIGHT));
        _methodBox = new JComboBox(new String[] {
            "Linear between end values",
            "Ratio prorated by value",
            "Ratio prorated by time",
            "Difference per unit area prorated by time"});
        centerPanel.add(_methodBox);
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        JPanel southPanel = new JPanel();
        String[] labels = {"Cancel", "Preview", "OK"};
        for (int i = 0; i < labels.length; i++) {
            final int button = i;
            JButton b = new JButton(labels[i]);
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    _press(button);
                }
            });
            southPanel.add(b);
        }
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        pack();
    }

    /**
     * Let the user choose the reference .flo file, starting in the data folder.
     */
    private void _browse() {
        JFileChooser chooser = new JFileChooser(PlotFlo.getHome());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            _refFile = chooser.getSelectedFile();
            _fileText.setText(_refFile.getName());
        }
    }

    /**
     * Cancel closes the dialog. Preview and OK keep the lag and method and close
     * it, or show a message and leave it open when no file is chosen or the lag
     * is not a whole number.
     */
    private void _press(int button) {
        if (button != 0) {
            if (_refFile == null) {
                JOptionPane.showMessageDialog(this, "Please choose a reference file.");
                return;
            }
            try {
                _lag = Integer.parseInt(_lagText.getText().trim());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "The lag must be a whole number of minutes.");
                return;
            }
            _method = _methodBox.getSelectedIndex();
        }
        _button = button;
        setVisible(false);
    }

    private int _button = 0;
    private File _refFile;
    private int _lag = 0;
    private int _method = 0;
    private JTextField _fileText;
    private JTextField _lagText;
    private JComboBox _methodBox;
}
