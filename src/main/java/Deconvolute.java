/*
 * Loads two tab-separated gene-by-column tables and fits each column of the second as a mix of the
 * columns of the first. The first table gives basis columns, each scaled to unit length over its
 * genes. Each column of the second table becomes a target vector, matched to the basis genes by
 * row name. Simulated annealing then searches integer weights from 0 to maxweight to get the
 * highest Pearson correlation between the weighted basis sum and the target, and prints the best
 * weights as percentages. The Swing menus call openBasis and openExp, and the Deconvolute item is
 * enabled only once both tables have loaded. The fitting methods pass their working vectors,
 * weights and sums through shared fields rather than parameters.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

public class Deconvolute extends JTextArea {

    // data matrices
    double[][] basisvector;
    /**
     * Rows follow the expression file's data lines, columns its data sets; a value of -999.0 is
     * treated as missing by deconvolute.
     */
    double[][] expvector;
    /**
     * Maps each expression row name to its row index in expvector, so deconvolute can find the
     * expression row that matches each basis gene by name.
     */
    Hashtable expnamehash;
    String [] basislabel;
    String [] explabel;
    String [] basisname;
    String [] expname;
    
    int linecnt=0;
    int wordcnt=0;
    int linenum=0;
    int [] size;
    /**
     * Upper bound on any raw weight, set by deconvolute and read by the annealing moves.
     */
    int maxweight;
    int trial;
    /**
     * Number of basis gene rows; every vector indexed by gene (targetvector, testvector, x0, xmin)
     * has this length.
     */
    int basiscnt;
    int numbasis;
    /**
     * Number of expression gene rows; len is the number of expression data columns, each fitted
     * separately.
     */
    int expcnt;
    int len=0;

    /**
     * The current trial mix: for each basis gene, the perc-weighted sum of basis columns, then
     * normalized.
     */
    double [] testvector;
    double [] targetvector;
    double [] raw;
    double [] x0raw;
    double [] x0perc;
    double [] perc;
    double [] xminperc;
    double [] xminraw;
    /**
     * x0 with x0raw and x0perc hold the currently accepted state of the annealing walk; xmin with
     * xminraw and xminperc hold the best state seen so far.
     */
    double [] x0;
    double [] xmin;
    /**
     * Sum of the raw weights, used to turn raw into fractions in perc; shared by deconvolute and
     * simulatedAnnealing.
     */
    double sum;
    double score;

    /**
     * Set true only at the end of a load that succeeded; cleared at the start of each load
     * attempt.
     */
    boolean basisFlag;
    boolean expFlag;
    File basisFile;
    File expFile;

    /**
     * All messages and fit results go to this read-only area inside the frame's scroll pane.
     */
    public final AppendingTextArea outputArea;

    public final JMenu DeconMenu;

    public static void main(String[] args) {
        new Deconvolute();
    }

    public Deconvolute() {
  
	JFrame mainframe = new JFrame("Expression Deconvolution");
	mainframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);                 
        mainframe.setSize(900, 700);  //  default size is 0,0
        mainframe.getContentPane().setBackground(Color.white);
	mainframe.setVisible(true); // default is false	

	JMenu FileMenu   = new JMenu("File");
        DeconMenu   = new JMenu("Deconvolute");
	JMenu HelpMenu = new JMenu("Help");
        JMenu QuitMenu = new JMenu("Quit");
        
        JMenuItem openSetItem = new JMenuItem("Open Basis Sets");
        openSetItem.setMnemonic(KeyEvent.VK_B);
        openSetItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, 
							   ActionEvent.CTRL_MASK));
        openSetItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
		    outputArea.append("\n\n*** Opening DNA microarray data for use as basis sets***\n");
		    openBasisOuter();
                }
            });
	FileMenu.add(openSetItem);

        JMenuItem openExpItem = new JMenuItem("Open Expression Sets");
        openExpItem.setMnemonic(KeyEvent.VK_E);
        openExpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 
							   ActionEvent.CTRL_MASK));
        openExpItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
		    outputArea.append("\n\n*** Opening DNA microarray data to be fit as a linear combination of the basis sets ***\n");
		    openExpOuter();
                }
            });
	FileMenu.add(openExpItem);
	
	JMenuItem DeconItem = new JMenuItem("Deconvolute");
        DeconItem.setMnemonic(KeyEvent.VK_D);
        DeconItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 
							   ActionEvent.CTRL_MASK));
        DeconItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
		    outputArea.append("\n\n\n*** Deconvoluting the expression data ***\n");  
		    deconvolute();
                }
            });
        DeconMenu.add(DeconItem);
        // Both flags are still false while the constructor runs, so the Deconvolute menu starts
        // disabled until openBasisOuter or openExpOuter enables it.
        if(basisFlag && expFlag){
            DeconMenu.setEnabled(true);
            repaint();
        } else {
	    DeconMenu.setEnabled(false);
        }       
	
	JMenuItem HelpItem = new JMenuItem("Help");
        HelpItem.setMnemonic(KeyEvent.VK_H);
        HelpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, 
							   ActionEvent.CTRL_MASK));
        HelpItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    help();
                }
            });
        HelpMenu.add(HelpItem);
        HelpMenu.addSeparator();

	JMenuItem aboutItem = new JMenuItem("About Deconvolute...");
        aboutItem.setMnemonic(KeyEvent.VK_A);
        aboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, 
							   ActionEvent.CTRL_MASK));
        aboutItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showAboutBox();
                }
            });
        HelpMenu.add(aboutItem);
	
        JMenuItem QuitItem = new JMenuItem("Quit");
        QuitItem.setMnemonic(KeyEvent.VK_Q);
        QuitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, 
							   ActionEvent.CTRL_MASK));
        QuitItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    System.exit(0);
		}
            });
        QuitMenu.add(QuitItem);
        
	JMenuBar menubar = new JMenuBar();
	menubar.add(FileMenu);
        menubar.add(DeconMenu);
        menubar.add(HelpMenu);
        menubar.add(QuitMenu);
	
	mainframe.setJMenuBar(menubar);
 
        // The menu listeners above refer to outputArea, but they only run on a click, which comes
        // after this assignment.
        outputArea = new AppendingTextArea();
      	outputArea.setColumns(80);
	outputArea.setRows(40);
	outputArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(outputArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        mainframe.getContentPane().add( scrollPane );
        mainframe.pack();
        
	outputArea.appendText("\n\n            ** Welcome to Expression Deconvolution! **\n\n");
	outputArea.appendText("Load basis and expression data, then select \"Deconvolute\" to begin.\n");
	outputArea.appendText("Information about file formats, calculations, etc. are available under the \"Help\" menu.\n\n");
    }

    public void openBasisOuter() {
	openBasis();
	outputArea.appendText("----------------------------------------------------------------------------------------------------------\n");
	// A load that fails or is cancelled leaves the menu as the flags dictate: a failure has
	// cleared its flag, while a cancel keeps the earlier data and flag.
	if(basisFlag && expFlag){
            DeconMenu.setEnabled(true);
            repaint();
        } else {
	    DeconMenu.setEnabled(false);
        }
	repaint();
    }

    public void openExpOuter() {
	openExp();
	outputArea.appendText("----------------------------------------------------------------------------------------------------------\n");
	if(basisFlag && expFlag){
            DeconMenu.setEnabled(true);
            repaint();
        } else {
	    DeconMenu.setEnabled(false);
        }
	repaint();
    }


    // determine the size of the data file, first words, then lines
    public int [] getFileSize(File f) { 
	// Returns {largest number of non-empty fields on any line, number of lines with at least one
	// field}. For a header "\tA\tB" and a row "g1\t1\t2" that gives {3, 2}. If reading fails, the
	// counts gathered so far are returned after the error is printed.
	int maxwordcnt=0;
	int linecnt=0;
	int currwordcnt;
	try {
	    String line=null;
	    BufferedReader br = new BufferedReader(new FileReader(f));
	    while ((line=br.readLine()) != null) {
		currwordcnt=0;
		// Tabs come back as tokens and are skipped below, so empty cells between tabs are not
		// counted, nor a tab that ends the line.
		StringTokenizer st=new StringTokenizer(line,"\t",true);
		while (st.hasMoreTokens()) {
		    String tmpstr=null;
		    // Pulls tokens until a non-tab one appears or the line runs out, so runs of tabs are
		    // treated as a single separator.
		    while (((tmpstr==null) || (tmpstr.equals("\t"))) && st.hasMoreTokens()) {
			tmpstr=st.nextToken();
		    }
		    // Only tabs were left on the line, so no further field exists.
		    if (tmpstr.equals("\t")) {
			break;
		    }
		    currwordcnt++;
		}
		if (currwordcnt>maxwordcnt) {
		    maxwordcnt=currwordcnt;
		}
		if (currwordcnt>0) {
		    linecnt++;
		}
	    }
	    br.close();
	} catch(Exception e) {
	    outputArea.appendText("\nCannot open file: "+e+"\n");
	    repaint();
	}
	int [] retvec = new int[2];
	retvec[0]=maxwordcnt;
	retvec[1]=linecnt;
	return retvec;
    }
    
    /**
     * Reads the basis table into basisvector, with the first row giving basislabel and the first
     * column giving basisname. It then scales each basis column to unit length. Any exception,
     * such as a non-numeric cell or a row wider than the sizes found by getFileSize, ends the load
     * with basisFlag left false.
     */
    private synchronized void openBasis() {
	JFileChooser fg=new JFileChooser();
	// A cancel returns before anything is cleared, so the last loaded basis data stays in use.
	if ( fg.showOpenDialog(this) == JFileChooser.CANCEL_OPTION ) {
	    return;
	}
	try {	    			
	    // Cleared first so that a failure partway through leaves the Deconvolute menu disabled.
	    basisFlag=false;
	    basisFile=fg.getSelectedFile();

	    size=getFileSize(basisFile);
	    //  subtract one (since the first row and column contain labels)
	    numbasis=size[0]-1;
	    basiscnt=size[1]-1;
	    basisvector=new double[basiscnt][numbasis];
	    basisname= new String[basiscnt];
	    basislabel= new String[numbasis];

	    double [] tmpvector=new double[basiscnt];
	    linecnt=0;
	    String line;

	    BufferedReader br = new BufferedReader(new FileReader(basisFile));

	    while ((line=br.readLine()) != null) {
		// process each token
		String tmpstr;
		StringTokenizer st=new StringTokenizer(line,"\t",true);
		wordcnt=0;
		// an empty corner cell leaves the header line starting with a tab
		if ((linecnt==0) && line.startsWith("\t")) {
		    wordcnt=1;
		}
		while (st.hasMoreTokens()) {
		    tmpstr=null;
		    // skip the tab delimiters
		    while (((tmpstr==null) || (tmpstr.equals("\t"))) && st.hasMoreTokens()) {
			tmpstr=st.nextToken();
		    }
		    if (tmpstr.equals("\t")) {
			break;
		    }
		    
		    if (linecnt==0) {
			if (wordcnt==0) {
			    ;
			}  else {
			    // Label k of the header is the name of basis column k-1.
			    basislabel[wordcnt-1]=tmpstr;
			}
		    }  else {
			if (wordcnt==0) {
			    basisname[linecnt-1]=tmpstr;
			}   else {
			    // Double.parseDouble throws on text that is not a number, which ends the whole
			    // load through the catch below.
			    basisvector[linecnt-1][wordcnt-1]=
				Double.parseDouble(tmpstr);
			}
		    }
		    
		    wordcnt++;
		}
		
		// blank lines are not counted in getFileSize either
		if (wordcnt>0) {
		    linecnt++;
		}
	    }
	    br.close();
	   
	    outputArea.appendText("\n----------------------------------------------------------------------------------------------------------\n");
	    outputArea.appendText("Read "+numbasis+" basis vectors ("+basiscnt+"x"+numbasis+" data matrix from file "+basisFile+"\n");
	    outputArea.appendText("Basis vectors: ");
	    for(int i=0; i<(numbasis); i++){
                outputArea.appendText(basislabel[i]+" ");
	    }
	    outputArea.appendText("\n");

	    // print 5 random basis vector entries
	    outputArea.appendText("For example, here are 5 randomly chosen data points:\n");
	    Random mygen = new Random();
	    int r1, r2;
	    for(int i=0; i<5; i++){
		// nextInt throws when basiscnt or numbasis is 0, so an empty table also ends in the catch
		// and leaves basisFlag false.
		r1=mygen.nextInt(basiscnt);
		r2=mygen.nextInt(numbasis);
		outputArea.appendText("  Gene "+r1+" ( "+basisname[r1]+" ) in "+basislabel[r2]+" data is "+basisvector[r1][r2]+"\n");
	    }

	    // normalize the basis vectors
	    for(int z=0;z<numbasis;z++){
		// Column z is copied out because normalizeVector works on one gene-indexed vector of
		// length basiscnt.
		for(int y=0; y<basiscnt; y++){
		    tmpvector[y]=basisvector[y][z];
		}
		// normalizeVector works in place on tmpvector, and the result is copied
		// back into column z. Each basis column becomes unit length over the genes.
		tmpvector=normalizeVector(tmpvector);
		for(int y=0; y<basiscnt; y++){
		    basisvector[y][z]=tmpvector[y];
		}
	    }

	    outputArea.appendText("Basis vectors have been normalized\n");

	    // Reached only after parsing and normalization have both finished.
	    basisFlag=true;           
	} catch(Exception e) {
	    outputArea.appendText("\nCannot open file: "+e+"\n");
	    repaint();
	}
    }

    /**
     * Parses the expression table in the same way as openBasis, but does not normalize it. Each
     * target column is normalized later, in deconvolute, after it has been matched to the basis
     * genes.
     */
    private synchronized void openExp() {
	JFileChooser fg=new JFileChooser();
	if ( fg.showOpenDialog(this) == JFileChooser.CANCEL_OPTION ) {
	    return;
	}
	try {	    			
	    // Cleared first so a failed load keeps the Deconvolute menu disabled.
	    expFlag=false;
	    expFile=fg.getSelectedFile();

	    size=getFileSize(expFile);
	    //  again, subtract one (since the first row and column 
	    //  contain labels)
	    len=size[0]-1;
	    // As with the basis, one column and one row are taken off for the labels.
	    expcnt=size[1]-1;
	    expvector=new double[expcnt][len];
	    expname= new String[expcnt];
	    expnamehash= new Hashtable();
	    explabel= new String[len];

	    linecnt=0;
	    String line;

	    BufferedReader br = new BufferedReader(new FileReader(expFile));

	    while ((line=br.readLine()) != null) {
		// process each token
		String tmpstr;
		StringTokenizer st=new StringTokenizer(line,"\t",true);
		wordcnt=0;
		// an empty corner cell leaves the header line starting with a tab
		if ((linecnt==0) && line.startsWith("\t")) {
		    wordcnt=1;
		}
		while (st.hasMoreTokens()) {
		    tmpstr=null;
		    // skip the tab delimiters
		    while (((tmpstr==null) || (tmpstr.equals("\t"))) && st.hasMoreTokens()) {
			tmpstr=st.nextToken();
		    }
		    if (tmpstr.equals("\t")) {
			break;
		    }
		    
		    if (linecnt==0) {
			if (wordcnt==0) {
			    ;
			}  else {
			    explabel[wordcnt-1]=tmpstr;
			}
		    }  else {
			if (wordcnt==0) {
			    expname[linecnt-1]=tmpstr;
			    // If a row name appears twice, the later row replaces the earlier one in the map,
			    // so only the last such row can be matched.
			    expnamehash.put(tmpstr,new Integer(linecnt-1));
			}   else {
			    expvector[linecnt-1][wordcnt-1]=
				Double.parseDouble(tmpstr);
			}
		    }
		    
		    wordcnt++;
		}
		
		// blank lines are not counted in getFileSize either
		if (wordcnt>0) {
		    linecnt++;
		}
	    }
	    br.close();
	    
	    outputArea.appendText("\n----------------------------------------------------------------------------------------------------------\n");
	    outputArea.appendText("Read "+len+" expression data sets ("+expcnt+"x"+len+" data matrix from file "+expFile+"\n");

	    // print 5 random expression vector entries
	    outputArea.appendText("For example, here are 5 randomly chosen data points:\n");
	    Random mygen = new Random();
	    int r1, r2;
	    for(int i=0; i<5; i++){
		r1=mygen.nextInt(expcnt);
		r2=mygen.nextInt(len);
		outputArea.appendText("  Gene "+r1+" ( "+expname[r1]+" ) in "+explabel[r2]+" data is "+expvector[r1][r2]+"\n");
	    }

	    // Reached only when the table has been parsed and sampled without error.
	    expFlag=true;           
	} catch(Exception e) {
	    outputArea.appendText("\nCannot open file: "+e+"\n");
	    repaint();
	}
    }

    /**
     * Fits each expression column z on its own. It builds targetvector by looking up each basis
     * gene name in expnamehash, picks random starting weights, scores the first mix and hands over
     * to simulatedAnnealing. It relies on both tables being loaded, which the menu enabling
     * ensures.
     */
    public void deconvolute() {
	int missingcnt;
	double valsum;
	Object valObject;
	Integer tmpInt;

	// cap on a raw weight in simulatedAnnealing
	maxweight=10;

	//temp matrices
	raw=new double[numbasis];
	// Both vectors are indexed by basis gene, not by expression row.
	targetvector= new double[basiscnt];
	testvector= new double[basiscnt];

	repaint();

	for(int z=0; z<len;z++){
	    outputArea.appendText("\n\n----------------------------------------------------------------------------------------------------------\n");
	    outputArea.appendText("Fitting "+explabel[z]+" data (column "+z+")\n");

	    missingcnt=0;
	    valsum=0;
	    for(int y=0;y<basiscnt;y++){
		// A basis gene with no expression row of the same name gets the missing value for this
		// column.
		valObject=expnamehash.get(basisname[y]);
		if(valObject==null){
		    targetvector[y]=-999.0;
		    missingcnt++;
		} else {
		    tmpInt=(Integer)valObject;
		    targetvector[y]=expvector[tmpInt.intValue()][z];
		    if(expvector[tmpInt.intValue()][z]==-999.0){
			missingcnt++;			
		    } else {
			valsum=valsum+targetvector[y];
		    }
		}
	    }
	    
	    // can't fit to a blank file!
	    if(missingcnt==basiscnt){
		 // Reached when every basis gene is either absent from the expression table or missing in
		 // this column, so there is nothing to correlate.
		 outputArea.appendText("Skipping this one.  Too many data missing.\n----------------------------------------------------------------------------------------------------------\n");	
	    } else if(valsum!=0){
			
		// Only the present values were summed into valsum. A zero sum, for example values 2 and
		// -2, sends the column to the skip branch below instead.
		targetvector=normalizeVector(targetvector);
		
		Random mygen = new Random();

		//assign random values to a starting vector
		for(int y=0; y<numbasis; y++){
		    // nextInt(maxweight) gives 0 to 9, so a starting weight never reaches the cap of 10
		    // that the moves allow.
		    raw[y]=mygen.nextInt(maxweight);
		}
	    
		// sum the raw sets to find the fraction of total
		sum=0;
		score=0;
                for(int y=0; y<numbasis; y++){
                    sum=sum+raw[y];
                }
		// When every start weight is 0, the first is set to 1 so the start mix is never empty.
		if(sum==0){
		    raw[0]=1;
		    sum=1;
		}
                perc=new double[numbasis];
                for(int y=0; y<numbasis; y++){
                    // Weights are turned into fractions: raw {2, 3, 5} gives sum 10 and perc {0.2,
                    // 0.3, 0.5}.
                    perc[y]=raw[y]/sum;
                }

		//compute a starting linear combination
		testvector=new double[basiscnt];
		for(int y=0; y<basiscnt; y++){
		    testvector[y]=0;
		    for(int x=0; x<numbasis; x++){
			// A gene with any missing basis value is itself missing in the mix, and corrcoeff then
			// leaves it out.
			if(basisvector[y][x]==-999.0){
			    testvector[y]=-999.0;
			    break;
			}
			testvector[y]=testvector[y]+perc[x]*basisvector[y][x];
		    }
		}
		testvector=normalizeVector(testvector);
		
		// The score is negated so that a lower score means a better fit, which is what the
		// annealing minimizes.
		score=-1.0*corrcoeff();

		simulatedAnnealing();

	    } else {
		outputArea.appendText("Skipping this one.  zerosum==0.\n----------------------------------------------------------------------------------------------------------\n");	
	    }
	}

    }

    // open the help window
    private synchronized void help() {
	ExpDeconHelp m= new ExpDeconHelp();
	m.setVisible(true);
    }
            
    public void quit() {
        System.exit(0);
    }


   // compute a Pearson correlation coefficient on the testvector and targetvector
    public double corrcoeff() {
	// Uses only the genes where both testvector and targetvector are present; N counts them. For
	// test {1, 2, 3} against target {2, 4, 6} the result is 1.
	double sumxy=0;	
	double sumx=0;
	double sumy=0;
	double sumy2=0;
	double sumx2=0;
	double sxy=0;
	double sxx=0;
	double syy=0;
	int N=0;

	for(int y=0; y<basiscnt; y++){
	    if((testvector[y]==-999.0)||(targetvector[y]==-999.0)){
		continue;
	    }
	    sumx=sumx+testvector[y];
	    sumy=sumy+targetvector[y];
	    sumxy=sumxy+testvector[y]*targetvector[y];
	    sumx2=sumx2+testvector[y]*testvector[y];
	    sumy2=sumy2+targetvector[y]*targetvector[y];
	    N++;
	}

	// These are the centred sums, which use the means implied by sumx/N and sumy/N.
	sxy=sumxy-((sumx*sumy)/N);	
	sxx=sumx2-((sumx*sumx)/N);	
	syy=sumy2-((sumy*sumy)/N);
	// If N is 0, or either vector is constant over the used genes, this is 0/0 and yields NaN.
	return sxy/java.lang.Math.sqrt(sxx*syy);
    }


    // normalize a vector to unity length
    public double[]  normalizeVector(double [] vec) {
	// Scales the first basiscnt entries of vec in place and returns the same array; missing
	// entries are skipped in both passes. For {3, 4}, sumsq is 25, its root is 5, and the result
	// is {0.6, 0.8}.
	double sumsq=0;
	for(int y=0; y<basiscnt; y++){
	    if(vec[y]==-999.0){
		continue;
	    }
	    sumsq=sumsq+(vec[y]*vec[y]);
	}
	// After the warning the division still runs, so each present entry becomes 0/0, which is NaN.
	if(sumsq==0){
	    outputArea.appendText("***ERROR*** zero length vector sent to normalization routine\n\n");
	}
	sumsq=java.lang.Math.sqrt(sumsq);
	
	for(int y=0; y<basiscnt; y++){
	    if(vec[y]==-999.0){
		continue;
	    }
	    vec[y]=vec[y]/sumsq;
	}

	return vec;
    }

   // embedded simulated annealing Monte Carlo routine minimizing 
   // the negative correlation coefficient
    public void simulatedAnnealing() {
	// Starts from the state deconvolute left in testvector, raw, perc and sum, and keeps the best
	// state in xmin, xminraw and xminperc for the final report.
	outputArea.appendText("Performing simulated annealing fit...\n");
	// Hard cap on the number of moves, counted in trial across all temperature steps.
	int maxtrial=15000; //maximum trials before giving up

	//number of trial moves used to estimate the starting temperature
	int loopscale=100;
	
	// A temperature step ends when more than 250 moves have been accepted, or after more than 1000
	// moves in that step.
	int maxloop=1000;    //maximum trials per temperature step
	int maxcycmax=250;   //maximum accepted moves per temperature step
	double TTopt=0.01;   //starting temperature, estimated below when zero
	// Each finished step multiplies the temperature by 0.95, for example 0.01, then 0.0095, then
	// 0.009025.
	double TTcycmax=0.95;   //cooling factor applied after each temperature step
	int increase=0;
	int increase1=0;
	int increase2=0;
	int reduce=0;
	int reduce1=0;
	int reduce2=0;
	int storeofcount=0;
	int loop=0;
	int numchange=0;
	double acceptratio=0.0;
	double epsi=0.01;

	// ofini equals the score deconvolute computed, because testvector and targetvector have not
	// changed since then.
	double ofini=-1.0*corrcoeff();
	MessageFormat mf = new MessageFormat("Initial score (Pearson correlation coefficient) = {0,number, #.#####}");
        Object [] vals = {new Double(-1.0*ofini)};
        outputArea.appendText(mf.format(vals)+"\n");

	// x0 holds the accepted mix and xmin the best mix; both start as copies of the initial mix.
	x0=new double[basiscnt];
	xmin=new double[basiscnt];
	for(int x=0;x<basiscnt;x++){
	    x0[x]=testvector[x];
	    xmin[x]=testvector[x];
	}
	x0perc=new double[numbasis];
	x0raw=new double[numbasis];
	xminperc=new double[numbasis];
	xminraw=new double[numbasis];
	for(int x=0; x<numbasis; x++){
	    x0perc[x]=perc[x];
	    x0raw[x]=raw[x];
	    xminperc[x]=perc[x];
	    xminraw[x]=raw[x];
	}

	//current error
        double ofold=ofini;
	//min error recorded so far
	double err=ofini;
	
	//compute starting temperature
	if(TTopt==0.0){
	    double sumam=0;
	    double loopscalingfactor=0.22314;
	    trial=0;
	    while(trial<loopscale){
		for(int x=0;x<basiscnt;x++){
		    testvector[x]=x0[x];
		}
		for(int x=0; x<numbasis; x++){
		    perc[x]=x0perc[x];
		    raw[x]=x0raw[x];
		}
		Random mygen = new Random();
		
		sum=0;
		while(sum==0){
		    int nn=mygen.nextInt(numbasis);
		    double change=1.0;
		    if(mygen.nextDouble()<0.5){
			change=-1.0;
		    }
		    if(raw[nn]+change>maxweight){
			change=-1.0;
		    }
		    if(raw[nn]+change<0.0){
			change=1.0;
		    }
		    raw[nn]=raw[nn]+change;
		    sum=0;
		    for(int y=0; y<numbasis; y++){
			sum=sum+raw[y];
		    }
		}
		
		for(int y=0; y<numbasis; y++){
		    perc[y]=raw[y]/sum;
		}
		
		//compute a new linear combination
		for(int y=0; y<basiscnt; y++){
		    testvector[y]=0;
		    for(int x=0; x<numbasis; x++){
			if(basisvector[y][x]==-999.0){
			    testvector[y]=-999.0;
			    break;
			}
			testvector[y]=testvector[y]+perc[x]*basisvector[y][x];
		    }
		}	
		testvector=normalizeVector(testvector);
		
		//compute a new score
		double newscore=-1.0*corrcoeff();
		
		if(newscore<err){
		    err=newscore;
		    for(int y=0;y<basiscnt;y++){
			xmin[y]=testvector[y];	
		    }
		    for(int x=0; x<numbasis; x++){
			xminperc[x]=perc[x];
			xminraw[x]=raw[x];		    
		    }
		    reduce2++;
		}
		
		if(newscore>ofold){
		    increase++;
		    sumam=sumam+(newscore-ofold);
		}
		
		for(int y=0;y<basiscnt;y++){
		    x0[y]=testvector[y];	
		}
		for(int y=0; y<numbasis; y++){
		    x0perc[y]=perc[y];
		    x0raw[y]=raw[y];
		}
		
		ofold=newscore;
		trial++;
	    }
	    TTopt=(loopscalingfactor*(sumam/increase));
	    increase=0;
	}
	
	// simulated annealing
	outputArea.appendText("Optimizing...\n");
	// TT is the working temperature; it only falls, once per completed temperature step.
	double TT=TTopt;
	outputArea.appendText("N\tOFO\tOFMAX\tINC\tRED\tARD\tT\tRAT\n");
	
	trial=1;
       
        // Each pass restores the accepted state, changes one weight by one, rebuilds the mix,
        // scores it, and then accepts or rejects it.
        while((trial<maxtrial)){
            
            numchange++;
		// testvector was changed by the previous trial, so the accepted state is restored before a
		// new move is made.
		for(int y=0;y<basiscnt;y++){
		    testvector[y]=x0[y];
		}
		for(int y=0; y<numbasis; y++){
		    perc[y]=x0perc[y];
		    raw[y]=x0raw[y];
		}
		Random mygen = new Random();
		
		sum=0;
		// The move is repeated until the weights do not all sum to 0. For example, raw {1, 0} with
		// the first weight lowered gives {0, 0}, so another step of one is applied on top.
		while(sum==0){
		    int nn=mygen.nextInt(numbasis);
		    double change=1.0;
		    if(mygen.nextDouble()<0.5){
			change=-1.0;
		    }
		    // The step is kept inside 0 to maxweight: a weight of 10 always steps down to 9, and a
		    // weight of 0 always steps up to 1.
		    if(raw[nn]+change>maxweight){
			change=-1.0;
		    }
		    if(raw[nn]+change<0.0){
			change=1.0;
		    }
		    // raw holds whole-number weights, so perc can only take fractions of the form k/sum.
		    raw[nn]=raw[nn]+change;
		    sum=0;
		    for(int y=0; y<numbasis; y++){
			sum=sum+raw[y];
		    }
		}
		
		// The weights are turned back into fractions, so the mix stays a convex combination of the
		// basis columns.
		for(int y=0; y<numbasis; y++){
		    perc[y]=raw[y]/sum;
		}
		
		//compute a new linear combination
		for(int y=0; y<basiscnt; y++){
		    testvector[y]=0;
		    for(int x=0; x<numbasis; x++){
			if(basisvector[y][x]==-999.0){
			    testvector[y]=-999.0;
			    break;
			}
			testvector[y]=testvector[y]+perc[x]*basisvector[y][x];
		    }
		}
	    
		// Normalizing does not change the Pearson correlation, but it keeps the stored mix vectors
		// on the same unit-length scale as the basis.
		testvector=normalizeVector(testvector);
		
		//compute a new score
		double newscore=-1.0*corrcoeff();
		
		//if new error lower than min error, set min error
		if(newscore<err){
		    err=newscore;
		    for(int y=0;y<basiscnt;y++){
			xmin[y]=testvector[y];	
		    }
		    for(int x=0; x<numbasis; x++){
			xminperc[x]=perc[x];
			xminraw[x]=raw[x];
		    }
		    reduce2++;
		}

		// An equal score is not counted as downhill and falls to the else branch. There exp(0) is
		// 1, so it is always accepted, because nextDouble is below 1.
		if(newscore<ofold){
		    // downhill move: always accepted
		    ofold=newscore;
		    for(int y=0;y<basiscnt;y++){
			x0[y]=testvector[y];	
		    }
		    for(int y=0; y<numbasis; y++){
			x0perc[y]=perc[y];
			x0raw[y]=raw[y];
		    }
		    reduce++;
		    loop=0;
		} else {
		    // uphill move: accepted with the Metropolis probability
		    double deltaE=newscore-ofold;
		    increase++;
		    // Metropolis rule: with deltaE 0.01 at TT 0.01, the chance is exp(-1), about 0.37; the
		    // chance shrinks as TT cools.
		    double acceptprob=java.lang.Math.exp((-1.0*deltaE/TT));
		    double uprand=mygen.nextDouble();
		    if(uprand<0.0){
			uprand=-1.0*uprand;
		    }
		    if(uprand<acceptprob){ 
			ofold=newscore;
			for(int y=0;y<basiscnt;y++){
			    x0[y]=testvector[y];	
			}
			for(int y=0; y<numbasis; y++){
			    x0perc[y]=perc[y];
			    x0raw[y]=raw[y];
			}
			increase1++;
			loop=0;
		    } else {
			loop++;
		    }
		}
	    
	    // end of a temperature step
	    if(((increase1+reduce)>maxcycmax)||(numchange>maxloop)){
		// This is the share of uphill tries in this step that were accepted. It is 0/0, NaN, when
		// none were tried, and since NaN is never below epsi that step cannot stop the run.
		acceptratio=(double)increase1/increase;
		increase2=increase2+increase1;
		reduce1=reduce1+reduce;
		numchange=0;
		increase1=0;
		increase=0;
		reduce=0;
		
		// stop when no new minimum was found and few uphill moves were accepted
		if((reduce2==storeofcount)&&(acceptratio<epsi)){
		    break;
		}
		// reduce2 counts new best scores over the whole run, so an unchanged count means this step
		// found nothing better.
		storeofcount=reduce2;

		MessageFormat mf1 = new MessageFormat("{0,number, ######}\t{1,number,####.####}\t{2,number,####.####}\t{3,number,######}\t{4,number,######}\t{5,number,######}\t{6,number,##.###}\t{7,number,##.##}");
		// Columns: trial count, current correlation, best correlation, total accepted uphill
		// moves, total downhill moves, total new bests, temperature and acceptance ratio. The
		// scores are negated back so they show as correlations.
		Object [] vals1 = {new Integer(trial), new Double(-1.0*ofold), new Double(-1.0*err), new Integer(increase2), new Integer(reduce1), new Integer(reduce2), new Double(TT), new Double(acceptratio)};
		outputArea.appendText(mf1.format(vals1)+"\n");
		// The temperature drops only after a step that did not stop the run.
		TT=(TTcycmax*TT);
	    }
	
	    trial++;
	    

        }

	// Prints the state reached at the stop, whether that was the convergence test or maxtrial.
	MessageFormat mf2 = new MessageFormat("{0,number, ######}\t{1,number,####.####}\t{2,number,####.####}\t{3,number,######}\t{4,number,######}\t{5,number,######}\t{6,number,##.###}\t{7,number,##.##}");
	Object [] vals2 = {new Integer(trial), new Double(-1.0*ofold), new Double(-1.0*err), new Integer(increase2), new Integer(reduce1), new Integer(reduce2), new Double(TT), new Double(acceptratio)};
	outputArea.appendText(mf2.format(vals2)+"\n");
	outputArea.appendText("Best solution found in "+trial+" total permutations\n");
	MessageFormat mf3 = new MessageFormat("Final score (Pearson correlation coefficient) = {0,number, #.#####}");
	Object [] vals3 = {new Double(-1.0*err)};
        outputArea.appendText(mf3.format(vals3)+"\n");
	MessageFormat mf4 = new MessageFormat("\t% {0}\t(basis vector {1,number,####}) =\t{2,number, ###.###}");
	// Prints the best weights found, as percentages that add up to 100 apart from rounding.
	for(int z=0; z<numbasis; z++){
	    Object [] vals4 = {new String(basislabel[z]), new Integer(z), new Double(100.0*xminperc[z])};
	    outputArea.appendText(mf4.format(vals4)+"\n");
	}
	outputArea.appendText("----------------------------------------------------------------------------------------------------------\n");	
    }
    
    public void showAboutBox() {
        // Shows a fixed information message in a modal dialog centred on this component.
        JOptionPane.showMessageDialog(this,
				      "                            Expression Deconvolution \n== Reconstructing cell populations from DNA microarray data ==\n \nJanuary 2003 -- written in Java 2 v. 1.4\n\nJane Doe\nSample Lab\nSample Department\nSample University\nSample City, 00000");
    }

}
