package ptolemy.plot;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

//////////////////////////////////////////////////////////////////////////
//// OutputWindow 
// acts as a replacement for System.out() for text makes it easy to print
// text within the application

public class OutputWindow extends JInternalFrame {

   private JTextArea ta;
   private JScrollPane scroller;
   private int lines;
   private int offset = 0;
   private String startText;

   public OutputWindow(int rows, int columns) {
       super ("Output Window", true, false, true, true);
       ta = new JTextArea(rows,columns);
       ta.setEditable(false);
       scroller = new JScrollPane(ta);
       setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
       getContentPane().add(scroller);
       pack();
   } 

   /**
    * Once the text passes 1001 lines, one leading line is removed per call. It is cut at the first
    * newline found within the first 100 characters. A single append of many lines can therefore
    * leave the text above the limit.
    */
   public void append(String text) {
       ta.append(text);
       lines = ta.getLineCount();
       if (lines > 1001) {
          try {
             startText = ta.getText(0, 100);
             offset = startText.indexOf("\n");
          } catch (BadLocationException e) {}
          ta.replaceRange(null, 0, offset + 1); 
       }    
   }
   
   /**
    * Demo: 20 lines are enough to watch the view scroll, but far too few to reach the trimming
    * limit.
    */
   public static void main(String[] args) {
      OutputWindow ow = new OutputWindow(5, 15);
      
      ow.show();
      for (int i = 1; i <= 20; i++) {
         ow.append("Line " + i + '\n');
      }
   }
}
