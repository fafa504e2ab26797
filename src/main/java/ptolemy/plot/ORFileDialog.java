package ptolemy.plot;

import RSL.TextReader;
import RSL.Util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
<code>ORFileDialog</code> is an extension of a <code>JDialog</code>
  that lets the user choose a station folder of the TTS home folder
  and one of its raw folders, from which the observer records are made.
*/
public class ORFileDialog extends JDialog {

    /**
     * Create the dialog with the stations of the TTS home folder named on line 1
     * of ~/ttsHome.txt. The program exits after a message when that file or folder
     * does not exist.
     * @param parent The frame that owns the dialog
     * @param modal True if show() waits until the dialog is closed
     */
    public ORFileDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        _readTTSHome();
        _initComponents();
        _fillStationBox();
    }

    /**
     * @return Return the File that points to the chosen station folder
     */
    public File getStation() {
        return _station;
    }

    /**
     * @return Return the chosen raw folder of the station, or null if the
     * station has none
     */
    public File getRawDir() {
        return _rawDir;
    }

    private void _initComponents() {
        setTitle("Observer Records");
        getContentPane().setLayout(new BorderLayout(0, 2));

        // Closing the window before OK ends the program, as nothing has been chosen.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        JPanel centerPanel = new JPanel(new GridLayout(2, 2, 4, 2));
        JLabel stationLabel = new JLabel("Station:", SwingConstants.RIGHT);
        stationLabel.setFont(new Font("Arial", Font.BOLD, 12));
        centerPanel.add(stationLabel);
        _stationBox = new JComboBox();
        _stationBox.setFont(new Font("Arial", Font.BOLD, 12));
        _stationBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _fillRawBox();
            }
        });
        centerPanel.add(_stationBox);

        JLabel rawLabel = new JLabel("Raw folder:", SwingConstants.RIGHT);
        rawLabel.setFont(new Font("Arial", Font.BOLD, 12));
        centerPanel.add(rawLabel);
        _rawBox = new JComboBox();
        _rawBox.setFont(new Font("Arial", Font.BOLD, 12));
        centerPanel.add(_rawBox);
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        JPanel southPanel = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.setFont(new Font("Arial", Font.BOLD, 12));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _ok();
            }
        });
        southPanel.add(okButton);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        pack();
    }

    /**
     * Read the TTS home folder from line 1 of ttsHome.txt in the user's home folder.
     */
    private void _readTTSHome() {
        File homeFile = new File(System.getProperty("user.home"), "ttsHome.txt");
        TextReader reader = null;
        try {
            reader = new TextReader(new FileReader(homeFile));
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, homeFile + " does not exist!");
            System.exit(0);
        }
        _ttsHome = new File(reader.getln());
        reader.close();
        if (!_ttsHome.isDirectory()) {
            JOptionPane.showMessageDialog(this, _ttsHome + " does not exist!");
            System.exit(0);
        }
    }

    /**
     * List the three-character sub-folders of the TTS home folder in name order.
     * Setting the model selects the first station, and _fillRawBox lists its raw folders.
     */
    private void _fillStationBox() {
        _stationPath = _ttsHome.listFiles(new TTSFileDialog.StationDirFilter());
        Util.insertionSort(_stationPath);
        String[] stnName = new String[_stationPath.length];
        for (int i = 0; i < stnName.length; i++) {
            stnName[i] = _stationPath[i].getName();
        }
        _stationBox.setModel(new DefaultComboBoxModel(stnName));
        _fillRawBox();
    }

    /**
     * List the raw folders ("raw" and two digits) of the chosen station in name
     * order and select the last, newest one.
     */
    private void _fillRawBox() {
        int index = _stationBox.getSelectedIndex();
        if (index < 0) {
            _rawPath = new File[0];
        } else {
            _rawPath = _stationPath[index].listFiles(new TTSFileDialog.RawDirFilter());
            Util.insertionSort(_rawPath);
        }
        String[] rawName = new String[_rawPath.length];
        for (int i = 0; i < rawName.length; i++) {
            rawName[i] = _rawPath[i].getName();
        }
        _rawBox.setModel(new DefaultComboBoxModel(rawName));
        if (rawName.length > 0) {
            _rawBox.setSelectedIndex(rawName.length - 1);
        }
    }

    /**
     * Keep the chosen station and raw folder and close the dialog.
     */
    private void _ok() {
        int index = _stationBox.getSelectedIndex();
        _station = index < 0 ? null : _stationPath[index];
        index = _rawBox.getSelectedIndex();
        _rawDir = index < 0 ? null : _rawPath[index];
        dispose();
    }

    private File _ttsHome;
    private File _station;
    private File _rawDir;
    private File[] _stationPath;
    private File[] _rawPath;
    private JComboBox _stationBox;
    private JComboBox _rawBox;
}
