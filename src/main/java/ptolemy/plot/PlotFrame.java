package ptolemy.plot;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

//// PlotFrame
/**
 The frame of the editor: it fills the screen and has a menu bar with
 File (Open, Save, Save As, Close), Edit (Format, then the items that a
 subclass adds to _editMenu) and Help (About, Help). The menu items call
 the methods that the subclass implements.
 */
public abstract class PlotFrame extends JFrame {

    /** Create the frame and its menus. */
    public PlotFrame() {
        super("Adjuster");
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        menubar.add(fileMenu);
        fileMenu.add(_item("Open", KeyEvent.VK_O, new ActionListener() {
            public void actionPerformed(ActionEvent e) { _open(); }
        }));
        fileMenu.add(_item("Save", KeyEvent.VK_S, new ActionListener() {
            public void actionPerformed(ActionEvent e) { _save(); }
        }));
        fileMenu.add(_item("Save As", KeyEvent.VK_A, new ActionListener() {
            public void actionPerformed(ActionEvent e) { _saveAs(); }
        }));
        fileMenu.add(_item("Close", KeyEvent.VK_C, new ActionListener() {
            public void actionPerformed(ActionEvent e) { _close(); }
        }));

        _editMenu = new JMenu("Edit");
        _editMenu.setMnemonic(KeyEvent.VK_E);
        menubar.add(_editMenu);
        _editMenu.add(_item("Format", KeyEvent.VK_F, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new PlotFormatter(plot).openModal();
            }
        }));

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        menubar.add(helpMenu);
        helpMenu.add(_item("About", KeyEvent.VK_A, new ActionListener() {
            public void actionPerformed(ActionEvent e) { _about(); }
        }));
        helpMenu.add(_item("Help", KeyEvent.VK_H, new ActionListener() {
            public void actionPerformed(ActionEvent e) { _help(); }
        }));

        setSize(Toolkit.getDefaultToolkit().getScreenSize());
    }

    ///////////////////////////////////////////////////////////////////
    ////                         protected methods                 ////

    protected abstract void _about();

    protected abstract void _close();

    protected abstract void _help();

    protected abstract void _open();

    protected abstract void _save();

    protected abstract void _saveAs();

    ///////////////////////////////////////////////////////////////////
    ////                         private methods                   ////

    private static JMenuItem _item(String name, int mnemonic, ActionListener listener) {
        JMenuItem item = new JMenuItem(name, mnemonic);
        item.addActionListener(listener);
        return item;
    }

    ///////////////////////////////////////////////////////////////////
    ////                         variables                         ////

    /** The plot that the Format dialog formats. */
    public PlotBox plot;

    /** The data folder. */
    protected static File _directory;

    /** The Edit menu, to which a subclass adds its items. */
    protected JMenu _editMenu;
}
