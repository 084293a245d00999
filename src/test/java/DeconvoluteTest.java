/*
 * JUnit tests that drive the Deconvolute window through its menu bar and check the text in its
 * output area and a few of its fields. Each test gets a new Deconvolute built on the event thread
 * and then disposes every window afterwards. Input files are written as tab-separated temporary
 * files and loaded through File menu items, while a helper thread answers the chooser or message
 * dialog that the click opens. answerNext must therefore start before the click, and the decon,
 * frame and message fields are shared between the test thread, that helper and the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeconvoluteTest {
    // 6 genes by 3 basis sets
    static final double[][] BASIS = {
	{1, 0, 2}, {5, 1, 0}, {0, 4, 1}, {2, 2, 6}, {3, 0, 0}, {0, 7, 3}
    };

    Deconvolute decon;
    JFrame frame;
    String message;

    @Before
    public void setUp() throws Exception {
	// The window is built on the event thread, and invokeAndWait ensures decon is set before the
	// next line reads it.
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    decon = new Deconvolute();
		}
	    });
	frame = (JFrame) SwingUtilities.getWindowAncestor(decon.outputArea);
    }

    @After
    public void tearDown() throws Exception {
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    // This also closes the help window and any dialogs, so the next test finds only its
		    // own windows.
		    for (Window w : Window.getWindows()) {
			w.dispose();
		    }
		}
	    });
    }

    @Test
    public void startShowsWindowWithWelcomeAndDeconvoluteDisabled() {
	assertTrue(frame.isShowing());
	assertEquals("Expression Deconvolution", frame.getTitle());
	assertTrue(output().contains("Welcome to Expression Deconvolution!"));
	assertFalse(decon.DeconMenu.isEnabled());
    }

    @Test
    public void openBasisSetsReadsAndNormalizes() throws Exception {
	// The G1 row ends with an extra tab, yet the file still reads as 4 genes by 3 sets.
	open(0, write("g\tA\tB\tC\nG1\t1\t0\t2\t\nG2\t5\t1\t0\nG3\t0\t4\t1\nG4\t2\t2\t6\n"));
	String out = output();
	assertTrue(out.contains("Read 3 basis vectors (4x3 data matrix"));
	assertTrue(out.contains("Basis vectors: A B C"));
	assertTrue(out.contains("Basis vectors have been normalized"));
	for (int z = 0; z < 3; z++) {
	    double sumsq = 0;
	    for (int y = 0; y < 4; y++) {
		sumsq += decon.basisvector[y][z] * decon.basisvector[y][z];
	    }
	    // Normalizing makes the squared entries of each basis column sum to 1.
	    assertEquals(1.0, sumsq, 1e-9);
	}
    }

    @Test
    public void badBasisFileLoadsNothing() throws Exception {
	open(0, write("g\tA\tB\nG1\t1\t0\nG2\t5\t1\n"));
	open(1, write("g\tE\nG1\t1\nG2\t5\n"));
	assertTrue(decon.DeconMenu.isEnabled());
	// a failed load drops the basis sets loaded before
	open(0, write("g\tA\tB\nG1\t1\tx\nG2\t5\t1\n"));
	// A bad number in a basis file leaves Deconvolute disabled, even though both kinds of data had
	// loaded before.
	assertFalse(decon.DeconMenu.isEnabled());
	open(1, write("g\tE\nG1\t1\nG2\t5\n"));
	assertTrue(output().contains("Cannot open file"));
	assertFalse(decon.DeconMenu.isEnabled());
    }

    @Test
    public void openExpressionSetsEnablesDeconvolute() throws Exception {
	open(0, write("g\tA\tB\nG1\t1\t0\nG2\t5\t1\nG3\t0\t4\n"));
	assertFalse(decon.DeconMenu.isEnabled());
	// The -999 entry in the expression file does not stop the file from loading.
	open(1, write("g\tE1\tE2\nG1\t1\t3\nG2\t5\t-999\nG3\t2\t4\n"));
	assertTrue(output().contains("Read 2 expression data sets (3x2 data matrix"));
	assertTrue(decon.DeconMenu.isEnabled());
	open(1, write("g\tE1\nG1\tx\n"));
	assertFalse(decon.DeconMenu.isEnabled());
    }

    @Test
    public void deconvoluteRecoversExactMixes() throws Exception {
	double[][] mixes = {{60, 10, 30}, {20, 30, 50}};
	// This holds the Euclidean length of each basis column. For A it is sqrt(1+25+0+4+9+0) =
	// sqrt(39) ≈ 6.245.
	double[] length = new double[3];
	for (int z = 0; z < 3; z++) {
	    for (int y = 0; y < BASIS.length; y++) {
		length[z] += BASIS[y][z] * BASIS[y][z];
	    }
	    length[z] = Math.sqrt(length[z]);
	}
	StringBuffer basis = new StringBuffer("gene\tA\tB\tC\n");
	StringBuffer exp = new StringBuffer("gene\tM1\tM2\tEmpty\n");
	for (int y = 0; y < BASIS.length; y++) {
	    basis.append("G" + y);
	    for (int z = 0; z < 3; z++) {
		basis.append("\t" + BASIS[y][z]);
	    }
	    basis.append("\n");
	}
	// genes in the other order: the target is built by name
	for (int y = BASIS.length - 1; y >= 0; y--) {
	    exp.append("G" + y);
	    for (int m = 0; m < 2; m++) {
		double v = 0;
		for (int z = 0; z < 3; z++) {
		    // Each expression value mixes the unit-length basis columns. For G0 in M1 this is
		    // 60·1/6.245 + 0 + 30·2/7.071 ≈ 9.61 + 8.49 = 18.09.
		    v += mixes[m][z] * BASIS[y][z] / length[z];
		}
		exp.append("\t" + v);
	    }
	    // The third column, Empty, is missing (-999) for every gene.
	    exp.append("\t-999\n");
	}
	open(0, write(basis.toString()));
	open(1, write(exp.toString()));
	click(1, 0);

	String out = output();
	Matcher score = Pattern.compile("Final score \\(Pearson correlation coefficient\\) =\\s+(\\S+)").matcher(out);
	// This captures each reported basis name and its percentage.
	Matcher perc = Pattern.compile("% (\\S+)\t\\(basis vector \\d+\\) =\t\\s*(\\S+)").matcher(out);
	// Results appear in column order: one score, then three percentages, for each mix. Each
	// percentage must be within one point of the mix used.
	for (int m = 0; m < 2; m++) {
	    assertTrue(score.find());
	    assertEquals(1.0, Double.parseDouble(score.group(1)), 1e-5);
	    for (int z = 0; z < 3; z++) {
		assertTrue(perc.find());
		assertEquals("ABC".substring(z, z + 1), perc.group(1));
		assertEquals(mixes[m][z], Double.parseDouble(perc.group(2)), 1.0);
	    }
	}
	// Empty produces no score, because it is skipped.
	assertFalse(score.find());
	assertTrue(out.contains("Fitting Empty data (column 2)\nSkipping this one."));
    }

    @Test
    public void deconvoluteNeverStartsFromEmptyMix() throws Exception {
	// With one basis set, a column's random start weight is 0 one time in ten.
	StringBuffer basis = new StringBuffer("gene\tA\n");
	StringBuffer exp = new StringBuffer("gene");
	// With a zero start in one case out of ten, 50 columns give 1 − 0.9^50 ≈ 99.5% odds that at
	// least one column starts from 0.
	for (int m = 0; m < 50; m++) {
	    exp.append("\tE" + m);
	}
	for (int y = 0; y < BASIS.length; y++) {
	    basis.append("G" + y + "\t" + BASIS[y][0] + "\n");
	    exp.append("\nG" + y);
	    for (int m = 0; m < 50; m++) {
		exp.append("\t" + BASIS[y][0]);
	    }
	}
	open(0, write(basis.toString()));
	open(1, write(exp.toString() + "\n"));
	click(1, 0);
	// Splitting with limit -1 keeps the trailing piece, so pieces minus one counts the lines that
	// report 100% for basis 0.
	assertEquals(50, output().split("\\(basis vector 0\\) =\t 100\n", -1).length - 1);
    }

    @Test
    public void helpShowsPage() throws Exception {
	click(2, 0);
	ExpDeconHelp help = null;
	for (Window w : Window.getWindows()) {
	    // Only a showing window is taken, because windows disposed by earlier tests can still be
	    // listed.
	    if (w instanceof ExpDeconHelp && w.isShowing()) {
		help = (ExpDeconHelp) w;
	    }
	}
	assertNotNull(help);
	HtmlPane pane = (HtmlPane) help.getContentPane();
	// the page loads asynchronously
	for (int i = 0; i < 100 && !pane.html.getText().contains("-999"); i++) {
	    Thread.sleep(50);
	}
	assertTrue(pane.html.getText().contains("-999"));
    }

    @Test
    public void aboutShowsMessage() throws Exception {
	// Passing null means no file is chosen, so the About message dialog is answered by keeping its
	// message.
	answerNext(null);
	click(2, 2);
	assertTrue(message.contains("Expression Deconvolution"));
    }

    @Test
    public void corrcoeffAndNormalizeSkipMissing() {
	// This is 4, the length of the vectors below.
	decon.basiscnt = 4;
	decon.testvector = new double[] {1, 2, -999.0, 3};
	decon.targetvector = new double[] {2, 1, 5, -999.0};
	// only the pairs (1,2) and (2,1) are used: r = -1
	assertEquals(-1.0, decon.corrcoeff(), 1e-12);
	decon.testvector = new double[] {1, 2, 3, 5};
	decon.targetvector = new double[] {1, 3, 2, -999.0};
	// pairs (1,1) (2,3) (3,2): sxy = 1, sxx = 2, syy = 2, r = 0.5
	assertEquals(0.5, decon.corrcoeff(), 1e-12);

	// The entries 3 and 4 have length 5, so they become 0.6 and 0.8. The -999 and the 0 come back
	// unchanged.
	double[] v = decon.normalizeVector(new double[] {3, -999.0, 4, 0});
	assertEquals(0.6, v[0], 1e-12);
	assertEquals(-999.0, v[1], 0);
	assertEquals(0.8, v[2], 1e-12);
	assertEquals(0.0, v[3], 0);
    }

    String output() {
	return decon.outputArea.getText();
    }

    File write(String text) throws Exception {
	File f = File.createTempFile("decon", ".txt");
	f.deleteOnExit();
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
	return f;
    }

    // File > Open Basis Sets (item 0) or Open Expression Sets (item 1), answering the chooser with f
    void open(int item, File f) throws Exception {
	// The click blocks until its modal chooser closes, so the answering thread has to be running
	// first.
	answerNext(f);
	click(0, item);
    }

    // clicks an item of the frame's menu bar on the event thread and waits for its listener
    void click(final int menu, final int item) throws Exception {
	SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
		    JMenuBar bar = frame.getJMenuBar();
		    bar.getMenu(menu).getItem(item).doClick();
		}
	    });
    }

    // From a helper thread, answers the next dialog: a file chooser gets f and is approved, a
    // message dialog has its message kept and is closed.
    void answerNext(final File f) {
	new Thread() {
	    public void run() {
		// The thread polls up to 200 times, 50 ms apart, for about 10 seconds, and then gives up
		// silently.
		for (int i = 0; i < 200; i++) {
		    for (Window w : Window.getWindows()) {
			final Component c = w.isShowing() ? find(w) : null;
			if (c != null) {
			    final Window dialog = w;
			    // The dialog is answered on the event thread, where a modal dialog still processes
			    // queued events.
			    SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					if (c instanceof JFileChooser) {
					    ((JFileChooser) c).setSelectedFile(f);
					    ((JFileChooser) c).approveSelection();
					} else {
					    message = "" + ((JOptionPane) c).getMessage();
					    dialog.dispose();
					}
				    }
				});
			    // Only the first dialog found is answered, so each answerNext call covers one
			    // click.
			    return;
			}
		    }
		    try {
			Thread.sleep(50);
		    } catch (InterruptedException e) {
			return;
		    }
		}
	    }
	}.start();
    }

    /**
     * This is a depth-first search that returns the first file chooser or option pane inside c, or
     * null if there is none.
     */
    static Component find(Container c) {
	for (Component k : c.getComponents()) {
	    if (k instanceof JFileChooser || k instanceof JOptionPane) {
		return k;
	    }
	    Component found = find((Container) k);
	    if (found != null) {
		return found;
	    }
	}
	return null;
    }
}
