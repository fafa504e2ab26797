// A small stand-in for the outside GUI library's Query of the same name, written for this program
// from its callers (PlotFlo and PlotFormatter).
package ptolemy.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 A panel of named entries, each shown with a label and laid out in rows of
 a set number of entries. Listeners are told when the user changes an entry;
 set() and setBoolean() change a value without telling them.
 */
public class Query extends JPanel {
    /**
     Create an empty panel with one entry a row.
     */
    public Query() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     Add a check box.
     @param name The name of the entry.
     @param label The label shown beside it.
     @param defaultValue Whether the box starts ticked.
     */
    public void addCheckBox(String name, String label, boolean defaultValue) {
        JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(defaultValue);
        checkBox.addItemListener(e -> _userChanged(name));
        _addEntry(name, label, checkBox);
    }

    /**
     Add a drop-down choice.
     @param name The name of the entry.
     @param label The label shown beside it.
     @param values The values to choose from.
     @param defaultChoice The value selected at first.
     */
    public void addChoice(String name, String label, String[] values, String defaultChoice) {
        JComboBox<String> comboBox = new JComboBox<String>(values);
        comboBox.setSelectedItem(defaultChoice);
        comboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                _userChanged(name);
            }
        });
        _addEntry(name, label, comboBox);
    }

    /**
     Add a one-line text field as wide as the current text width. Listeners
     are told when the user presses Enter in it or it loses the focus while
     still shown, if its text differs from the text last reported.
     @param name The name of the entry.
     @param label The label shown beside it.
     @param defaultValue The text it starts with.
     */
    public void addLine(String name, String label, String defaultValue) {
        JTextField field = new JTextField(defaultValue, _textWidth);
        _reportedText.put(name, defaultValue);
        field.addActionListener(e -> _textChanged(name, field));
        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // The focus a field loses when its window closes arrives after the dialog has
                // returned, so it is not reported.
                if (field.isShowing()) {
                    _textChanged(name, field);
                }
            }
        });
        _addEntry(name, label, field);
    }

    /**
     Add a listener told of each change the user makes to an entry.
     @param listener The listener to add.
     */
    public void addQueryListener(QueryListener listener) {
        _listeners.add(listener);
    }

    /**
     Add a row of radio buttons of which one is selected.
     @param name The name of the entry.
     @param label The label shown beside it.
     @param values The labels of the buttons.
     @param defaultValue The label of the button selected at first.
     */
    public void addRadioButtons(String name, String label, String[] values, String defaultValue) {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < values.length; i++) {
            JRadioButton button = new JRadioButton(values[i], values[i].equals(defaultValue));
            button.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    _userChanged(name);
                }
            });
            group.add(button);
            buttonPanel.add(button);
        }
        _addEntry(name, label, buttonPanel);
    }

    /**
     Return whether a check box is ticked.
     @param name The name of the entry.
     @return True if the box is ticked.
     */
    public boolean getBooleanValue(String name) {
        return ((JCheckBox) _entry(name)).isSelected();
    }

    /**
     Return the index of the selected value of a choice or of the selected
     button of a row of radio buttons (-1 when no button is selected).
     @param name The name of the entry.
     @return The index of the selection.
     */
    public int getIntValue(String name) {
        JComponent entry = _entry(name);
        if (entry instanceof JComboBox) {
            return ((JComboBox<?>) entry).getSelectedIndex();
        }
        Component[] buttons = ((JPanel) entry).getComponents();
        for (int i = 0; i < buttons.length; i++) {
            if (((JRadioButton) buttons[i]).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     Return the value of an entry as text: the text of a line, the selected
     value of a choice, the label of the selected radio button ("" when none
     is selected), or "true" or "false" for a check box.
     @param name The name of the entry.
     @return The value of the entry.
     */
    public String getStringValue(String name) {
        JComponent entry = _entry(name);
        if (entry instanceof JTextField) {
            return ((JTextField) entry).getText();
        }
        if (entry instanceof JComboBox) {
            return (String) ((JComboBox<?>) entry).getSelectedItem();
        }
        if (entry instanceof JCheckBox) {
            return String.valueOf(((JCheckBox) entry).isSelected());
        }
        int index = getIntValue(name);
        if (index < 0) {
            return "";
        }
        return ((JRadioButton) entry.getComponent(index)).getText();
    }

    /**
     Set the value of an entry without telling the listeners: the text of a
     line, the selected value of a choice, the radio button with this label,
     or a check box from "true" or "false".
     @param name The name of the entry.
     @param value The new value.
     */
    public void set(String name, String value) {
        JComponent entry = _entry(name);
        boolean wasSetting = _setting;
        _setting = true;
        if (entry instanceof JTextField) {
            ((JTextField) entry).setText(value);
            _reportedText.put(name, value);
        } else if (entry instanceof JComboBox) {
            ((JComboBox<?>) entry).setSelectedItem(value);
        } else if (entry instanceof JCheckBox) {
            ((JCheckBox) entry).setSelected(Boolean.parseBoolean(value));
        } else {
            Component[] buttons = entry.getComponents();
            for (int i = 0; i < buttons.length; i++) {
                JRadioButton button = (JRadioButton) buttons[i];
                if (button.getText().equals(value)) {
                    button.setSelected(true);
                }
            }
        }
        _setting = wasSetting;
    }

    /**
     Set the value of an entry as set() does, then tell the listeners.
     @param name The name of the entry.
     @param value The new value.
     */
    public void setAndNotify(String name, String value) {
        set(name, value);
        _notifyListeners(name);
    }

    /**
     Tick or untick a check box without telling the listeners.
     @param name The name of the entry.
     @param value Whether the box is ticked.
     */
    public void setBoolean(String name, boolean value) {
        JCheckBox checkBox = (JCheckBox) _entry(name);
        boolean wasSetting = _setting;
        _setting = true;
        checkBox.setSelected(value);
        _setting = wasSetting;
    }

    /**
     Set the number of entries in each row, for entries added afterwards.
     @param columns The number of entries a row.
     */
    public void setColumns(int columns) {
        _columns = columns;
    }

    /**
     Set the width, in columns, of the text lines added afterwards.
     @param characters The width of a text line.
     */
    public void setTextWidth(int characters) {
        _textWidth = characters;
    }

    /** Put the label and component of a new entry in the next place of the grid. */
    private void _addEntry(String name, String label, JComponent component) {
        int column = (_entryCount % _columns) * 2;
        int row = _entryCount / _columns;
        _entryCount++;
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = column;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(2, 8, 2, 4);
        add(new JLabel(label), constraints);
        constraints = new GridBagConstraints();
        constraints.gridx = column + 1;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(2, 0, 2, 4);
        add(component, constraints);
        _entries.put(name, component);
    }

    /** Return the component of the entry with the given name. */
    private JComponent _entry(String name) {
        JComponent entry = _entries.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("No entry named \"" + name + "\"");
        }
        return entry;
    }

    /** Tell each listener that the entry with the given name has changed. */
    private void _notifyListeners(String name) {
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).changed(name);
        }
    }

    /** Tell the listeners of a text line whose text differs from the text last reported. */
    private void _textChanged(String name, JTextField field) {
        String text = field.getText();
        if (!text.equals(_reportedText.get(name))) {
            _reportedText.put(name, text);
            _notifyListeners(name);
        }
    }

    /** Tell the listeners of a change made by the user, but not of one made by set(). */
    private void _userChanged(String name) {
        if (!_setting) {
            _notifyListeners(name);
        }
    }

    private int _columns = 1;
    private Map<String, JComponent> _entries = new HashMap<String, JComponent>();
    private int _entryCount = 0;
    private List<QueryListener> _listeners = new ArrayList<QueryListener>();
    private Map<String, String> _reportedText = new HashMap<String, String>();
    private boolean _setting = false;
    private int _textWidth = 30;
}
