/*
 * A frame holding a read-only text area that keeps only the last few lines appended to it, placed
 * near the lower right of the screen. Closing it only hides it, and the next append shows it again
 * before adding the text and trimming the oldest lines.
 */
package ptolemy.plot;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class OutputWindow extends JFrame {
    private JTextArea ta;
    private JScrollPane scroller;
    private int lines;
    private int offset=0;
    private String startText;

    public OutputWindow(int rows, int columns) {
        super("Output Window");
        ta=new JTextArea(rows, columns);
        ta.setEditable(false);
        scroller=new JScrollPane(ta);
        this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);       //close x -> hide
        this.getContentPane().add(scroller);
        this.pack();
        Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
        // Puts the frame's right edge at the screen's right edge and its bottom 38 pixels above
        // the screen's bottom.
        this.setLocation(screenSize.width-this.getWidth(),
                         screenSize.height-this.getHeight()-38);
    }

    public void append(String text) {
        // Appending re-shows a hidden window.
        if (!this.isShowing()) {
            this.show();
        }
        ta.append(text);
        this.lines=ta.getLineCount();
        // keep only the most recent lines by dropping the first ones
        while (lines>6) {
            try {
                this.startText=ta.getText(0,ta.getDocument().getLength());
                // More than one line means a newline ends the first, however long it is.
                this.offset=startText.indexOf("\n");
            } catch (BadLocationException ble) {};
            // The +1 removes the first line's newline as well.
            ta.replaceRange(null, 0, this.offset+1);
            this.lines=ta.getLineCount();
        }
    }

    public static void main(String args[]) {
        OutputWindow ow=new OutputWindow(5,15);
        ow.show();
        for (int i=0; i<20; i++) {
            ow.append("Line "+i+'\n');
        }
    }
}
