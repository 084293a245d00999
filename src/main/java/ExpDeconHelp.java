/*
 * Builds a 700 by 600 frame at screen position 200,25, showing an HtmlPane as its content.
 */
import javax.swing.JFrame;

public class ExpDeconHelp extends JFrame{
    public ExpDeconHelp() {
        super();
        setBounds(200, 25, 700, 600);
        setContentPane(new HtmlPane());
    }
}
