import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

public class AppendingTextArea extends JTextArea {
    public AppendingTextArea() {
        super();
    }

    public AppendingTextArea(StyledDocument doc) {
        super(doc);
    }

    /** Method that appends text to the end of a Jtextarea
     * @param str The string to be appended to the text area
     */
    public void appendText(String str) {
        try {
            Document doc = getDocument();
            // Moving the caret to the end first makes replaceSelection insert there instead of
            // overwriting any text the user has selected.
            setCaretPosition(doc.getLength());
            replaceSelection(str);
            // Scrolls to the new end so appended text stays in view; modelToView returns null
            // before layout.
            Rectangle caretPos = modelToView(doc.getLength());
            if (caretPos != null) {
                scrollRectToVisible(caretPos);
            }
        } catch (BadLocationException e) {
            System.out.println("Failed to append text: " + e);
        }
    }
}
