/*
 * Builds the editor's main panel: a tab control holding the XSL, XML and HTML panes, and below it
 * a status bar with line and column readouts. Each constructor stores the starting XML and XSL
 * text and the editable and saveable flags, then calls Setup. Setup captures the printer's default
 * page into the static page format, and initWindow builds the widgets and runs a first transform.
 * The tabber exists only after that, and nearly every method below uses it. Toolbar and menu
 * methods route to one pane: the explorer canvas when the rendered HTML tab has no rendered pane,
 * otherwise the active editor pane, otherwise the active rendered pane. transform runs the XSL
 * over the XML through temporary files and gives the resulting HTML to the tabber.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.FileTypeFilter;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.xsl.editor.dialogs.FindDialog;
import com.ralnoro.xsl.editor.dialogs.FindReplaceDialog;
import com.ralnoro.xsl.editor.dialogs.GoToLineDialog;
import com.ralnoro.xsl.editor.dialogs.XslEditorPreferencesDialog;
import com.ralnoro.xsl.editor.util.XslEditorActions;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

/* This is the main class of the XSL Editor. It
* makes use of several other classes that provide
* for specific functions such as editing capability,
* browser tabs and dialogs.
*/

public class MainPanel extends JPanel implements ChangeListener{
	private static final long serialVersionUID = 1L;
	
    private JTextField status;       // status reporting area
    private JLabel line;             // line number reporting area
    private JLabel column;           // column number reporting area
    private Tabber tabber;           // holds the tabbed pane
    /**
     * Static, so one page format is shared by every panel and read by PrintableEditorPane's print,
     * preview and page-setup code; constructing any panel resets it in Setup.
     */
    private static PageFormat m_pf=null;  // shared page format for printing
    /**
     * One preferences node shared statically by all panels; processFontPreferences reads the
     * editor font from it and getPreferences returns it.
     */
    public static Preferences m_prefs = Preferences.userNodeForPackage(MainPanel.class);
    /**
     * Message table; saveAs takes its Yes/No button labels and dialog titles from here.
     */
    private Properties m_props = Utils.getProperties();
    private XslEditor xe = null;
    /**
     * Text as given at construction; getXml and getXsl return it unchanged, while getUpdatedXml
     * and getUpdatedXsl read the current text from the tabs.
     */
    private String xml = "";
    private String xsl = "";
	/**
	 * Public, so they can be changed directly as well as through the constructors; the getters
	 * below just return them.
	 */
	public boolean xslEditable = true;
	public boolean xmlEditable = true;
	public boolean xslSaveable = true;
	public boolean xmlSaveable = true;
	
    /** About Dialog */
	public void aboutDlg(JFrame parent) {
		AboutDialog ad = new AboutDialog(parent);
		ad.setVisible(true);
	}
	
    /* Constructor */
    public MainPanel(
    		XslEditor xe, 
    		File xmlFile, 
    		boolean xmlEditable,
    		boolean xmlSaveable,
    		File xslFile, 
    		boolean xslEditable,
    		boolean xslSaveable) throws Exception {
    
    	this.xe = xe;
    	this.xslEditable = xslEditable;
    	this.xmlEditable = xmlEditable;
    	this.xslSaveable = xslSaveable;
    	this.xmlSaveable = xmlSaveable;
    	
    	// The XML file is read before the XSL file inside one try, so if the XML read fails the
    	// XSL is not read either and both texts stay empty; the failure is only printed and the
    	// panel is still built.
    	try {
			FileInputStream xmlStream = new FileInputStream(xmlFile);
			this.xml = StaticUtils.getStreamString( xmlStream );

	    	FileInputStream xslStream = new FileInputStream(xslFile);
	    	this.xsl = StaticUtils.getStreamString( xslStream );		
		}
		catch(Exception e) {
			e.printStackTrace();
		}

        // Every constructor ends here, after the fields are set, because the status widgets and
        // the tabber are created only inside Setup.
        Setup();
    }
    
    /* Constructor */
    public MainPanel(
    		XslEditor xe, 
    		FileInputStream xmlStream, 
    		boolean xmlEditable,
    		boolean xmlSaveable,
    		FileInputStream xslStream, 
    		boolean xslEditable,
    		boolean xslSaveable) throws Exception {
    
    	this.xe = xe;
    	this.xslEditable = xslEditable;
    	this.xmlEditable = xmlEditable;
    	this.xslSaveable = xslSaveable;
    	this.xmlSaveable = xmlSaveable;

       	// XSL is read before XML here, so a failed XSL read leaves the XML empty as well; as with
       	// the file constructor, the error is printed and construction goes on.
       	try {
			this.xsl = StaticUtils.getStreamString(xslStream);
			this.xml = StaticUtils.getStreamString(xmlStream);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

        Setup();
    }

    /* Constructor */
    public MainPanel(
    		XslEditor xe, 
    		String xml, 
			boolean xmlEditable,
			boolean xmlSaveable,
    		String xsl, 
			boolean xslEditable,
			boolean xslSaveable) throws Exception {
    
    	this.xe = xe;
       	// Strings are stored as given, with no reading or checking.
       	this.xml = xml;
    	this.xsl = xsl;
    	this.xslEditable = xslEditable;
    	this.xmlEditable = xmlEditable;
    	this.xslSaveable = xslSaveable;
    	this.xmlSaveable = xmlSaveable;
    	
       
        Setup();
    }

    private void Setup() throws Exception {
        // Takes the platform printer job's default page, replacing any format chosen earlier
        // through page setup.
        PrinterJob job = PrinterJob.getPrinterJob();
        m_pf = job.defaultPage();

        initWindow();
    }

    // initializes window for XSL Editor
    private void initWindow() throws Exception {
    	Utils.setLookAndFeel( this );
    	
    	// Create status area and line number columns
        status = new JTextField();
        status.setEditable(false);
        status.setText("   ");
        line = new JLabel();
        line.setText(Utils.formatMessage("Line.txt",Integer.toString(1)));
        column = new JLabel();
        column.setText(Utils.formatMessage("Column.txt",Integer.toString(1)));
        // Height is taken after the text is set so it fits the label's font; the same 70-wide size
        // is used as minimum, maximum and preferred, so the labels' requested size does not change
        // with the digits shown.
        int fixedHeight = line.getPreferredSize().height;
        Dimension fixedSize = new Dimension(70,fixedHeight);
        line.setMinimumSize(fixedSize);
        line.setMaximumSize(fixedSize);
        line.setPreferredSize(fixedSize);
        column.setMinimumSize(fixedSize);
        column.setMaximumSize(fixedSize);
        column.setPreferredSize(fixedSize);

	// Nice black sunken status area border
	Border border1 = BorderFactory.createLoweredBevelBorder();   status.setBorder(border1);
        line.setBorder(border1);
        column.setBorder(border1);

        // tabber is the tab control
        tabber = new Tabber(this);
        // Makes stateChanged run on each tab switch, where it shows or hides the explorer panel.
        tabber.addChangeListener( this );
        
        // Tabs in the center, status bar at the bottom
        JPanel panel = (JPanel)this; 
        panel.setLayout( new BorderLayout() );
        // One constraints object is reused; every field is reassigned before each add, and
        // GridBagLayout keeps its own copy for each component.
        GridBagConstraints gbc = new GridBagConstraints();

        // Tab is always visible 
        panel.add(tabber,BorderLayout.CENTER );

        // Build status panel which consists of the status bar and line/column positions
        JPanel statusPanel = new JPanel();
       	statusPanel.setLayout(new GridBagLayout());
       	
    	// Wrapper whose BorderLayout centre lets the status field fill its whole grid cell.
    	JPanel bogus = new JPanel();
    	bogus.setLayout( new BorderLayout() );
    	bogus.add(status,BorderLayout.CENTER);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets= new Insets(0,0,0,0);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weighty = 1;
        // Spare width is divided by weight 20:1:1 across the status, line and column cells, so 220
        // spare pixels give 200 to the status and 10 to each number.
        gbc.weightx = 20;
        gbc.anchor = GridBagConstraints.NORTH;
        statusPanel.add(bogus,gbc);
    	
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets= new Insets(0,0,0,0);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        statusPanel.add(line,gbc);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets= new Insets(0,0,0,0);
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        statusPanel.add(column,gbc);
        
        panel.add( statusPanel, BorderLayout.PAGE_END );
        
        // Make the HTML tab active
        transform();
        tabber.setSelectedIndex(1);
        xe.setInsertState(true);
    }

    /**
     * Only the tabber's preferences are saved; this method writes nothing of the panel's own
     * state.
     */
    public void savePreferences() {
        tabber.savePreferences();
    }

    // Provides access to the Editor (provides access to essential properties)
    public XslEditor getXslEditor() {
    	return( this.xe );
    }
    
    // Returns if the XSL file is saveable or not (read-only questions)
    public boolean getXslSaveable() {
    	return( this.xslSaveable );
    }
    
    // Returns if the XSL file is editable or not
    public boolean getXslEditable() {
    	return( this.xslEditable );
    }
    
    // Returns if the XML file is saveable or not (read-only question)
    public boolean getXmlSaveable() {
    	return( this.xmlSaveable );
    }
    
    // Returns if the XML file is editable or not
    public boolean getXmlEditable() {
    	return( this.xmlEditable );
    }
    
    // function used in the toolbar actions - cut
    public void cut()  {
        // Requires an editor pane to be active, since the result of getActiveEditorPane is used
        // without a null check.
        tabber.getActiveEditorPane().cut(); 
    }

    // function used in the toolbar actions - copy
    public void copy() {
    	// Prefers the editor pane, falls back to the rendered pane, and does nothing when neither
    	// is active.
    	if( tabber.getActiveEditorPane() != null ) {
    		tabber.getActiveEditorPane().copy(); 
    	}
    	else if( tabber.getActiveRenderedPane() != null ) {
    		tabber.getActiveRenderedPane().copy();
    	}
    }

    // function used in the toolbar actions - paste
    public void paste() {
        // Same precondition as cut: an editor pane must be active.
        tabber.getActiveEditorPane().paste();
     }
    
    // function used in the toolbar actions - select all
    public void selectAll() {
    	// On the rendered HTML tab with no rendered pane, the command goes to the explorer panel's
    	// canvas; otherwise the editor pane takes it before the rendered pane. print,
    	// printPreview, printPageSetup, find, gotoline and saveAs test the same condition.
    	if( this.tabber.inRenderedHtmlTab() && tabber.getRenderedHtmlTabRenderedPane() == null ) {
            tabber.getRenderedExplorerPanel().getCanvas().selectAll();
    	}
    	else if( tabber.getActiveEditorPane() != null ) {
        	tabber.getActiveEditorPane().requestFocus(); 
    		tabber.getActiveEditorPane().selectAll();
    	}
    	else {
    		// TODO: make rendered pane highly visible
    		tabber.getActiveRenderedPane().requestFocus();
    		// Reached only when no editor pane is active, so a rendered pane is assumed to be
    		// present.
    		tabber.getActiveRenderedPane().selectAll();
    	}
    }
    
    // function used in the toolbar actions - undo
    public void undo()  {
    	tabber.undo();
    }

    // function used in toolbar actions - print
    public void print() {
    	if( this.tabber.inRenderedHtmlTab() && tabber.getRenderedHtmlTabRenderedPane() == null ) {
            tabber.getRenderedExplorerPanel().getCanvas().print();
    	}
    	else if( tabber.getActiveEditorPane() != null ) {
            tabber.getActiveEditorPane().printDlg();
    	}
    	else {
    		// TODO: have rendered pane pop to front/highly visible
    		tabber.getActiveRenderedPane().printDlg();
    	}
    }

    // function used in the toolbar actions - print preview
    public void printPreview() {
    	if( this.tabber.inRenderedHtmlTab() && tabber.getRenderedHtmlTabRenderedPane() == null ) {
      		tabber.getRenderedExplorerPanel().getCanvas().printpreview();
    	}
    	else if( tabber.getActiveEditorPane() != null ) {
        	tabber.getActiveEditorPane().doPrintPreviewDlg(Utils.getParentFrame(this));
    	}
    	else {
    		//TODO: have rendered pane pop to front/highly visible
    		tabber.getActiveRenderedPane().doPrintPreviewDlg(Utils.getParentFrame(this));
    	}
    }

    // function used in the toolbar actions - page setup
    public void printPageSetup() {
     	if( this.tabber.inRenderedHtmlTab() && tabber.getRenderedHtmlTabRenderedPane() == null ) {
                tabber.getRenderedExplorerPanel().getCanvas().pagesetup();
    	}
    	else if( tabber.getActiveEditorPane() != null ) {
            tabber.getActiveEditorPane().pageSetupDlg();
    	}
    	else {
    		//TODO: have rendered pane pop to lead/highly visible
    		tabber.getActiveRenderedPane().pageSetupDlg();
    	}
    }

    // validates XML & XSLT via transform
    public boolean transform() {
        // isEmpty treats whitespace-only text as empty, so both the XSL and the XML tab need
        // non-blank text for a transform.
        if (!tabber.getXslTabEditorPane().isEmpty() && !tabber.getXmlTabEditorPane().isEmpty()) {
            try {
                File xslTempFile;
                String html = "";
                // Output goes to a new temp file on each call, removed when the JVM exits rather
                // than after it is read.
                File tmpFile = File.createTempFile("tmp", ".html");
                tmpFile.deleteOnExit();

                // The XSL comes from the tabber's temp file, while the XML is read straight from
                // its editor document.
                xslTempFile = tabber.getXslTabTempFile();

                // Syntax check runs before generation; an exception from either step lands in the
                // catch, which shows it, returns false and leaves the rendered text unchanged.
                XslEditorActions.syntaxCheck(xslTempFile.getAbsolutePath());

                Document xmlDocument = tabber.getXmlTabEditorPane().getDocument();
                // This local xml shadows the field, so the text loaded at construction is not
                // changed by a transform.
                String xml = xmlDocument.getText(0, xmlDocument.getLength());
                XslEditorActions.generateContent(xslTempFile, xml, tmpFile);

                if( tmpFile != null ) {
                    // The generated file is read back as UTF-8 and handed to the tabber as the
                    // rendered output.
                    html = StaticUtils.getStreamString(new FileInputStream(tmpFile),"UTF-8");
                }

                tabber.setRenderedText(html);
                tabber.canUndo(); // Just check 
                return (true);
            } catch (Exception e) {
                Utils.postExceptionDialog(this, e);
                return false;
            }
        }
        // Empty input clears the HTML source and any rendered pane before the error is reported,
        // so output from an earlier transform is not left showing.
        tabber.getHtmlTabEditorPane().setText("");
        if (tabber.getRenderedHtmlTabRenderedPane() != null) {
            tabber.getRenderedHtmlTabRenderedPane().setText("");
        }
        JOptionPane.showMessageDialog(this,
            "You must have an XSL template and XML to do a transformation.",
            Utils.errorString(), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    // function used in the toolbar actions and menu - find
    public void find() {
    	// No find on the explorer canvas: the method returns without opening a dialog there.
    	if( this.tabber.inRenderedHtmlTab() && tabber.getRenderedHtmlTabRenderedPane() == null ) {
            // disable while on the browser tab
    		return;
    	}
    	// The active editor pane is searched when there is one, otherwise the active rendered
    	// pane.
    	SourceEditorPane activeEditorPane = tabber.getActiveEditorPane();
    	if( activeEditorPane != null ) {
            new FindDialog(Utils.getParentFrame(this),activeEditorPane, status);
    	}
    	else {
    		//TODO: have rendered tab pop to front/highly visible
        	JEditorPane activeRenderedPane = tabber.getActiveRenderedPane();
    		new FindDialog(Utils.getParentFrame(this),activeRenderedPane,status);
    	}
    }

    // function used in the toolbar actions and menu - go to line
    public void gotoline() {
    	// Like find, go-to-line is skipped on the explorer canvas.
    	if( this.tabber.inRenderedHtmlTab() && tabber.getRenderedHtmlTabRenderedPane() == null ) {
            // disable while on the browser tab
    		return;
    	}
    	SourceEditorPane activeEditorPane = tabber.getActiveEditorPane();
    	if( activeEditorPane != null ) {
    		new GoToLineDialog(Utils.getParentFrame(this),activeEditorPane,status);
    	}
    	else {
    		//TODO: have rendered tab pop to front/highly visible
        	JEditorPane activeRenderedPane = tabber.getActiveRenderedPane();
    		new GoToLineDialog(Utils.getParentFrame(this),activeRenderedPane,status);
    	}
    }

    // function used in the menu - replace
    public void replace() {
        // Replace works only in editor panes; with none active the call does nothing.
        JEditorPane activeEditorPane = tabber.getActiveEditorPane();
        if( activeEditorPane != null ) {
        	new FindReplaceDialog(Utils.getParentFrame(this),(SourceEditorPane)activeEditorPane,status);
        }
    }

    // toolbar  function used in the menu - show in browser
    public void showInBrowser() {
        // The busy cursor covers both the transform and the browser launch; transform's result is
        // not checked here, so its error dialog can appear while the wait cursor is on.
        setBusy(true);
        transform();
        try {
            XslEditorActions.openInBrowser(tabber.getRenderedHtmlFile());
        } catch (Exception e) {
            Utils.postExceptionDialog(this, e);
        }
        // Reached on failure too, because exceptions from openInBrowser are caught above.
        setBusy(false);
    }
    
    // function used in menu  - prefs
    public void prefs() {
    	// Call xsl editor preferences dialog which permits us to 
    	// set environmental variables
    	XslEditorPreferencesDialog p = new  XslEditorPreferencesDialog(Utils.getParentFrame(this),this);
    	p.setVisible( true );
    }

    // function used in the menu - save as
    public void saveAs() {
    	// On the explorer canvas, the canvas's own saveAs does the whole job.
    	if( this.tabber.inRenderedHtmlTab() && tabber.getRenderedHtmlTabRenderedPane() == null ) {
    		tabber.getRenderedExplorerPanel().getCanvas().saveAs();
    		return;
    	}
    	
        FileTypeFilter xmlfilter = new FileTypeFilter("xml");
        FileTypeFilter htmlfilter = new FileTypeFilter("html");
        FileTypeFilter xslfilter = new FileTypeFilter("xsl");
        JFileChooser m_chooser = new ClientFileChooser(Utils.getParentFrame(this));
        // Accept-all is turned off and exactly one filter is added below, so getFileFilter always
        // returns that FileTypeFilter and the cast further down holds.
        m_chooser.setAcceptAllFileFilterUsed(false);
        // The filter follows the tab: xml, xsl, or html for any other tab.
        if (tabber.inXmlTab()) {
            m_chooser.addChoosableFileFilter(xmlfilter);
        } else if (tabber.inXslTab()) {
            m_chooser.addChoosableFileFilter(xslfilter);
        } else {
            m_chooser.addChoosableFileFilter(htmlfilter);
        }
        int btn = m_chooser.showSaveDialog(this);
        if (btn == JFileChooser.APPROVE_OPTION) {
            // Labels come from the message table and serve both the replace prompt and the
            // extension prompt.
            Object options[] = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            // Starts as YES so that saving to a new file goes ahead without a prompt.
            int n = JOptionPane.YES_OPTION;
            try {
                File f = m_chooser.getSelectedFile();
                if (f.exists()) {
                    String msg = Utils.formatMessage("ReplaceFileText.txt", f.getAbsolutePath());
                    n = JOptionPane.showOptionDialog(Utils.getParentFrame(this), msg, m_props.getProperty("ReplaceConfirmation.txt"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    // Any answer but Yes, including closing the dialog, cancels the save.
                    if (n != JOptionPane.YES_OPTION)
                        return;
                }
                FileTypeFilter sf = (FileTypeFilter) m_chooser.getFileFilter();
                String extension = sf.getExtension(f);
                // A null extension means the chosen name has none, and the user is asked whether
                // to add the filter's type.
                if (extension == null) {
                    n = JOptionPane.showOptionDialog(Utils.getParentFrame(this), Utils.formatMessage("FileTypeWarning.txt",
                            sf.getType()), m_props.getProperty("Warning.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                            options, options[0]);
                }
                // Only a Yes appends the type: with getType giving xsl, report becomes report.xsl;
                // a No saves the name as typed.
                if (extension == null && n == JOptionPane.YES_OPTION) {
                    String ext = sf.getType();
                    String fileName = f.getAbsolutePath();
                    f = new File(fileName + "." + ext);
                }
                // Text comes from the active editor pane, or from the HTML tab's source when a
                // rendered pane is showing, so saving from the rendered view writes the HTML
                // source.
                Document doc = (tabber.getActiveEditorPane() != null ? tabber.getActiveEditorPane() : tabber.getHtmlTabEditorPane()).getDocument();
                String text = doc.getText(0, doc.getLength());
                // The finally closes the stream even when writing fails; closing it again after
                // w.close has no further effect.
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
                    w.write(text);
                    w.close();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                // Any failure from the prompts onward, including the write itself, ends in this
                // error dialog.
                JOptionPane.showMessageDialog(this, Utils.getOriginatingException(e), Utils.errorString(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public void insertVariable() {
    	// Each insert helper targets the XSL tab's editor, whichever tab is active.
    	InsertActions.insertVariable( tabber.getXslTabEditorPane() );
    }
    
    public void includeFile() {
        InsertActions.includeFile( tabber.getXslTabEditorPane() );
    }
    
    public void insertIf() {
    	InsertActions.insertIf( tabber.getXslTabEditorPane() );
    }
    
    public void insertChoose() {
    	InsertActions.insertChoose( tabber.getXslTabEditorPane() );
    }
    
    public void insertForEach() {
    	InsertActions.insertForEach( tabber.getXslTabEditorPane() );
    }
    
    public String getUpdatedXsl() {
    	try {
    		// Returns the current tab text; any exception is printed and turned into an empty
    		// string, so callers cannot tell a failure from empty text.
    		return( tabber.getXsl() );
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return( "" );
    }
    
    public String getUpdatedXml() {
    	try {
    		return( tabber.getXml() );
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return( "" );
    }
    
    public String getXml() {
    	return( xml );
    }
    
    public String getXsl() {
    	return( xsl );
    }

    public void setBusy(boolean busy) {
        Cursor c = null;

        if (busy) {
            // A null cursor clears the component's own cursor, so it inherits its parent's again.
            c = new Cursor(Cursor.WAIT_CURSOR);
        } else {
            c = null;
        }

        setCursor(c);
        status.setCursor(c);
        tabber.setCursor(c);
        tabber.getHtmlTabEditorPane().setCursor(c);
        tabber.getXslTabEditorPane().setCursor(c);
        tabber.getXmlTabEditorPane().setCursor(c);
        // The rendered pane may not exist, so it is checked before use.
        if (tabber.getRenderedHtmlTabRenderedPane() != null) {
            tabber.getRenderedHtmlTabRenderedPane().setCursor(c);
        }
    }

    // Simply sets the status bar
    public void setStatus(String text) {
        status.setText(text);
    }

    // Simply sets the line number on the status bar
    public void setLineNumber(int lineNum) {
        String s = Utils.formatMessage("Line.txt",new Integer(lineNum).toString());
        line.setText(s);
    }

    public void setColumnNumber(int colNum) {
        String s = Utils.formatMessage("Column.txt",new Integer(colNum).toString());
        column.setText(s);
    }
    
    public void noNums() {
    	// Both readouts are blanked with spaces; setLineNumber and setColumnNumber fill them
    	// again.
    	line.setText("       ");
    	column.setText("       ");
    }

    public JTextField getStatusLine() {
        return status;
    }

    public void reinit() {
        tabber.reinit();
    }
    
    public Tabber getTabber() {
    	return( tabber );
    }

    // Does nothing in the panel
    public void processPreferences() {
    }

    public Preferences getPreferences() {
    	return( MainPanel.m_prefs );
    }

    // Accessor function to the RTE file
    public File getRenderedTextFile() {
        // Always returns null, so callers get no file from this panel.
        return null;
    }

    // get the font and font size from the preferences
    public void processFontPreferences() {
        // Font name defaults to dialog and size to 12 when the keys are absent; only the three
        // editor panes get the font, not the rendered pane.
        String font = this.m_prefs.get(
        		"ce.font.name", 
        		"dialog");
        int font_size = m_prefs.getInt(
        		"ce.font.size", 
        		12);
        tabber.getHtmlTabEditorPane().setEditorFont(font, font_size);
        tabber.getXslTabEditorPane().setEditorFont(font, font_size);
        tabber.getXmlTabEditorPane().setEditorFont(font, font_size);
    }

    // Provides the page formatting
    protected static PageFormat getPageFormat() {
        return m_pf;
    }

    protected static void setPageFormat(PageFormat pf) {
        // Written by PrintableEditorPane's page-setup thread and read by its print and preview
        // code.
        m_pf = pf;
    }

    // Dynamic help for XSL elements in the XSL tab
    public void displayHelp(XMLHelpEvent e) {
        // The event's help text replaces whatever the status field was showing.
        status.setText(e.getHelp());
    }

    public void unDisplayHelp(XMLHelpEvent e) {
        status.setText("    ");
    }

    // Used to show/hide the RTE when touching the rendered html tab
    public void stateChanged(ChangeEvent e) {
    	// The explorer panel is visible only while the rendered HTML tab is selected; the null
    	// check covers a tabber that has no explorer panel.
    	if ( tabber.getRenderedExplorerPanel() != null) {
    		if(tabber.inRenderedHtmlTab() ) {
    			tabber.getRenderedExplorerPanel().setVisible(true);
    		} 
    		else {
    			tabber.getRenderedExplorerPanel().setVisible(false);
    		}
    	}
    }

    public void close() {
        try { 
        	if( tabber.getRenderedExplorerPanel() != null) {
        		tabber.getRenderedExplorerPanel().getCanvas().close();
        	}
    	}
        catch(UnsatisfiedLinkError le) {
            le.printStackTrace();
       	}
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
