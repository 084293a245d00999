import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class HtmlPane extends JScrollPane {
    JEditorPane html;

    /** Scroll pane showing the help page, ExpDeconHelp.html, read from the class path.
     */
    public HtmlPane() {
        try {
            html = new JEditorPane(getClass().getResource("/ExpDeconHelp.html"));
            html.setEditable(false);
            getViewport().add(html);
        } catch (IOException e) {
            // If the page can't be read, the pane stays empty and html stays null.
            System.out.println("Cannot open help page: " + e);
        }
    }
}
