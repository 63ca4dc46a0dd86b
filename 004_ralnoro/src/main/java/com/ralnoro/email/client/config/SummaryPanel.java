/*
 * Shows a wizard tab with a read-only HTML checklist, print and save buttons, and, on Windows
 * only, a checkbox for registering a service. The constructor loads localized text and the
 * wizard's new config. It then calls initialize to create the widgets and layoutWidgets to place
 * them. When onNewConfigUpdated receives "dynamic", it rebuilds the checklist from a header text
 * plus HTML fragments that getSummaryPart finds on disk, filling host name and war-file
 * placeholders. The print and save buttons act on that rendered checklist through actionPerformed.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentOutputEditorPane;
import com.ralnoro.email.client.content.TextPanePopup;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;

public class SummaryPanel extends WAPropertyTab implements
			NewConfigInfoChangeListener, ActionListener {

	private static final long serialVersionUID = 1L;
	private WAPanel m_panel;
	private JLabel m_header;
    private ContentOutputEditorPane summary_text;
    private JScrollPane scrollpane;
    /**
     * Localized UI text, looked up by keys such as "Config.Verify.txt"; fetched once in the
     * constructor and read by every builder method.
     */
    private Properties m_props;
    /**
     * Wizard config captured at construction; onNewConfigUpdated asks it whether the tracking
     * section belongs in the checklist.
     */
    private NewConfigInfo newConfig;
    private BulkEmailConfigWizard m_wizard;
    /**
     * Created on every platform but placed in the layout only on Windows, matching the same OS
     * test in registerService.
     */
    private JCheckBox m_service = null;
    private JButton m_print_button = null;
    private JButton m_save_button = null;

	/**
	 * Order matters: m_props must be loaded before initialize, which reads labels from it, and
	 * initialize must run before layoutWidgets, which adds the widgets it creates.
	 */
	public SummaryPanel(BulkEmailConfigWizard wizard) {
		super();
		m_wizard = wizard;
		m_props = EmailServerClientUtils.getProperties();
		newConfig = m_wizard.getNewConfig();
		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_panel = new WAPanel();
		m_header = new JLabel(
				m_props.getProperty("Config.Verify.txt"));

        // summary panel
        summary_text = new ContentOutputEditorPane();
        summary_text.setScaling(.85);
		summary_text.setEditable(false);
        
        // add mouselistener for popup
        try {            
            // A failure to build the context menu is only printed; the summary pane still works
            // without it.
            TextPanePopup tePopup = new TextPanePopup(summary_text, null);
            summary_text.addMouseListener(tePopup);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
        m_service = new JCheckBox (m_props.getProperty("ServiceRegister.txt"));
        m_print_button = new JButton (m_props.getProperty("PrintCheckList.txt"));
        m_save_button = new JButton (m_props.getProperty("SaveAs.txt"));        
        // Both buttons share this listener, and actionPerformed tells them apart by event source.
        m_save_button.addActionListener(this);
        m_print_button.addActionListener(this);
            
        // Icon loading failures are swallowed, so the buttons fall back to text labels only.
        try {
            // images on print and save buttons
            ImageIcon ic = new ImageIcon (XMLUtility.urlFromFile("com/ralnoro/email/client/res/Printer.gif"));
            m_print_button.setIcon (ic);
            ic = new ImageIcon (XMLUtility.urlFromFile("com/ralnoro/email/client/res/Save.gif"));
            m_save_button.setIcon (ic);
 
        } catch (Exception e){};
        
		scrollpane = new JScrollPane(summary_text);
		summary_text.setEditable(false);
		m_panel.setPreferredSize(new Dimension(500,450));
	}

	protected void layoutWidgets() {

		// One constraints object is reused for every add, so each add resets the fields it depends
		// on first; GridBagLayout copies the constraints when a component is added.
		GridBagConstraints c = new GridBagConstraints();

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout (new GridBagLayout());
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
	    c.fill = GridBagConstraints.NONE;
        // The print button's right inset of 5 plus the save button's left inset of 5 leave a
        // 10-pixel gap between them.
        c.insets = new Insets(0, 0, 5, 5);        
        buttonPanel.add (m_print_button, c);

        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 5, 5, 0);        
        buttonPanel.add (m_save_button, c);
        
		m_panel.setLayout(new GridBagLayout());
		// weightx is set only here, so the value 1.0 also carries into the scroll pane and
		// checkbox adds below.
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 0, 0, 0);
		m_panel.add(m_header, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 5, 0);
        m_panel.add(buttonPanel, c); 
        		
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// The rows weigh 1, 1 and 70 (plus 1 for the Windows checkbox row), so the checklist row
		// takes about 70 of every 72 or 73 extra pixels of height.
		c.weighty = 70.0;
		c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(scrollpane, c);

		// The test is a case-sensitive substring match on the OS name; registerService repeats it,
		// so the checkbox is only read where it is shown.
		String os = System.getProperty("os.name");
		if (os.indexOf("Windows") > -1){
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(10, 0, 25, 5);	
			m_panel.add(m_service, c);
		}
		add(m_panel);
	}

	@Override
	public void onBack() {

	}

	/**
	 * Only the "dynamic" part (any case) rebuilds the checklist. A null argument throws inside the
	 * try block and is only printed by the outer catch, and so is any other failure here.
	 */
	public void onNewConfigUpdated(String updatedPart) {
	    try {
	        if (updatedPart.equalsIgnoreCase("dynamic")) {

	            // Kept as the host text if the local host-name lookup fails.
	            String localhost = "localhost";
	            
	            // get application home
	            File appHome = BulkEmailUtils.getAppHome();
	            File deployments = new File(BulkEmailUtils.joinPath(
                          	    appHome.getAbsolutePath(),
                        		"deployments"));
	            // get host name
	            try {
	                InetAddress addr = InetAddress.getLocalHost ();
	                localhost = addr.getCanonicalHostName();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            String html = m_props.getProperty("CheckListHeader.txt");
	            
	            // open start page
	            String partText = getSummaryPart ("start");
	            html+=partText;
	            
	            String warFile = null;
	            // tracking
	            if (newConfig.configureServlets()) {
	                partText = getSummaryPart ("tracking");
	                warFile = BulkEmailUtils.joinPath(
			                deployments.getAbsolutePath(),
					        "bess.war");
	                // Each backslash is doubled because warFile is then used as a replaceAll
	                // replacement string, where a backslash escapes the next character; for
	                // example C:\a\bess.war becomes C:\\a\\bess.war here and is inserted as
	                // C:\a\bess.war.
	                warFile = warFile.replaceAll("\\\\", "\\\\\\\\");
	                // Every {0} becomes the host name and every {1} the war path; a fragment
	                // without these markers passes through unchanged.
	                partText = partText.replaceAll ("\\{0\\}", localhost);
	                partText = partText.replaceAll ("\\{1\\}", warFile);
		            html+=partText;	                
	            }
	            // webapp
	            partText = getSummaryPart ("webapp");
                warFile = BulkEmailUtils.joinPath(
		                deployments.getAbsolutePath(),
				        "sdm.war");
                warFile = warFile.replaceAll("\\\\", "\\\\\\\\");
                partText = partText.replaceAll ("\\{0\\}", localhost);
                partText = partText.replaceAll ("\\{1\\}", warFile);	            
	            html+=partText;
	            
	            // Sections are appended in a fixed order; any fragment file that is missing adds
	            // an empty string.
	            partText = getSummaryPart ("replymgr");
	            html+=partText;
	            
	            partText = getSummaryPart ("foundation");
	            html+=partText;
	            
	            partText = getSummaryPart ("props");
	            html+=partText;

	            partText = getSummaryPart ("storedProcess");
	            html+=partText;

	            partText = getSummaryPart ("samples");
	            html+=partText;
	            
	            // open last page
	            partText = getSummaryPart ("first");
	            html+=partText;	            

	            summary_text.setText (html);
	            summary_text.setContentType("text/html");
	            // Moving the caret to 0 scrolls the view back to the top of the new checklist.
	            summary_text.setCaretPosition (0);
	            // The cast expects an HTML document; a ClassCastException would end up in the
	            // outer catch.
	            HTMLDocument doc = (HTMLDocument)summary_text.getDocument();
	            // set doc base here so images show up!
	            doc.setBase(appHome.toURL());
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	@Override
	public boolean validateData() {
		// Nothing on this tab is user-editable, so it never blocks the wizard.
		return true;
	}

	@Override
	public String getHelpTopic(){
		// Returns the runtime class name, so a subclass would report its own topic.
		return getClass().getName();
	}
	
	/**
	 * True only on Windows and only when the checkbox is ticked; false everywhere else.
	 */
	public boolean registerService(){
		String os = System.getProperty("os.name");

		if (os.indexOf("Windows") > -1){
			return m_service.isSelected();
		}
		return false;
	}

	public void actionPerformed(ActionEvent e) {
        if (e.getSource() == m_print_button) {
            summary_text.printDlg();
        };
        if (e.getSource() == m_save_button) {
            summary_text.doSaveAs(null);
        };        
	}
	
 	/**
 	 * Looks in appHome/doc/diy for part_language_country.html, then part_language.html, then
 	 * part.html. For example, "start" under en_US tries start_en_US.html, then start_en.html, then
 	 * start.html. With an empty country the first name is "start_en_.html". Returns "" if no file
 	 * exists or if reading fails.
 	 */
 	public String getSummaryPart (String part) {

 	    try {
            File appHome = BulkEmailUtils.getAppHome();
            File diyDir = new File (BulkEmailUtils.joinPath(
                    appHome.getAbsolutePath(), "doc", "diy"));
            Locale locale = Locale.getDefault();

            String f = part + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".html";
            File partFile = new File(BulkEmailUtils.joinPath(diyDir.getAbsolutePath(), f));
            if (!partFile.exists()) {
                f = part + "_" + locale.getLanguage() + ".html";
                partFile = new File(BulkEmailUtils.joinPath(diyDir.getAbsolutePath(), f));
                if (!partFile.exists()) {
                    f = part + ".html";
                    partFile = new File(BulkEmailUtils.joinPath(diyDir.getAbsolutePath(), f));
                }
            }
            if (!partFile.exists())
                return "";
            
            FileInputStream inStream = new FileInputStream (partFile);
            // The file is decoded as UTF-8 regardless of the default charset.
            String html = BulkEmailUtils.getStreamString(inStream, "UTF-8");
            // Every literal "<html><ol>" is removed, so the fragments appended after the header do
            // not each carry that opening sequence.
            html = html.replaceAll("<html><ol>", "");

            return html;
            
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
 	}
}
