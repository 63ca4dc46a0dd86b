/*
 * Builds a read-only HTML checklist of the remaining setup steps and shows it in a scrolling pane
 * with Print and Save As buttons. The constructor first stores the shared properties and the
 * wizard's new config, then builds the widgets, then places them. When onNewConfigUpdated receives
 * "dynamic", it joins localized HTML fragments, each found by getSummaryPart, into one page. Host
 * name and deployment WAR paths are filled into the fragments' {0} and {1} placeholders. On
 * Windows a checkbox is added, and registerService reports its state; on other systems
 * registerService returns false.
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

/**
 * This panel is the wizard Summary tab. It shows an HTML recap of the wizard
 * choices, and prints checklist instructions.
 */

public class SummaryPanel extends WAPropertyTab implements
		NewConfigInfoChangeListener, ActionListener {

	private static final long serialVersionUID = 1L;

	private WAPanel m_panel;

	private JLabel m_header;

	private ContentOutputEditorPane summary_text;

	private JScrollPane scrollpane;

	private Properties m_props;

	private NewConfigInfo newConfig;

	private BulkEmailConfigWizard m_wizard;

        /**
         * Created on every system but only added to the layout when the OS name contains
         * "Windows".
         */
        private JCheckBox m_service = null;

        private JButton m_print_button = null;

        private JButton m_save_button = null;

	/**
	 * Constructor
	 */
	public SummaryPanel(BulkEmailConfigWizard wizard) {
		super();
		m_wizard = wizard;
		m_props = EmailServerClientUtils.getProperties();
		newConfig = m_wizard.getNewConfig();
		// initialize must run before layoutWidgets, because layoutWidgets adds the components that
		// initialize creates.
		initialize();
		layoutWidgets();
	}

	/**
	 * This method initializes this
	 * <dl>
	 * <dt>Parameters:
	 * <DD>
	 * none
	 * </dl>
	 * <dl>
	 * <dt>Returns:
	 * <DD>
	 * Nothing.
	 * </dl>
	 */
	protected void initialize() {
		m_panel = new WAPanel();
		m_header = new JLabel(m_props.getProperty("Config.Verify.txt"));
		summary_text = new ContentOutputEditorPane();
		summary_text.setScaling(.85);
		summary_text.setEditable(false);
		// Add right click support for copy
		try {
			// A failure to attach the copy popup is printed and ignored, so the pane still works
			// without it.
			TextPanePopup tePopup = new TextPanePopup(summary_text, null);
			summary_text.addMouseListener(tePopup);
		} catch (Exception e) {
			e.printStackTrace();
		}

                m_service = new JCheckBox(m_props.getProperty("ServiceRegister.txt"));
                m_print_button = new JButton(m_props.getProperty("PrintCheckList.txt"));
                m_save_button = new JButton(m_props.getProperty("SaveAs.txt"));
                m_save_button.addActionListener(this);
                m_print_button.addActionListener(this);
                try {
                // Missing icons are silently ignored, and the buttons keep their text labels.
                ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Printer.gif"));
                m_print_button.setIcon(ic);
                ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Save.gif"));
                m_save_button.setIcon(ic);
                } catch (Exception e) {
                }
		scrollpane = new JScrollPane(summary_text);
		summary_text.setEditable(false);
		// Set preferred size
		m_panel.setPreferredSize(new Dimension(500, 450));
	}

	/**
	 * This method layout the widgets in this tab
	 * <dl>
	 * <dt>Parameters:
	 * <DD>
	 * none
	 * </dl>
	 * <dl>
	 * <dt>Returns:
	 * <DD>
	 * Nothing.
	 * </dl>
	 */
	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();

                JPanel buttonPanel = new JPanel();
                buttonPanel.setLayout(new GridBagLayout());
                c.gridx = 0;
                c.gridy = 1;
                c.gridwidth = 1;
                c.gridheight = 1;
                c.anchor = GridBagConstraints.WEST;
                // weighty 1 here, against 70 for the scroll pane below, gives almost all extra
                // height to the summary text.
                c.weighty = 1;
                c.fill                  = GridBagConstraints.NONE;
                c.insets = new Insets (0, 0, 5, 5);
                buttonPanel.add (m_print_button, c);
                c.gridx = 1;
                c.gridy = 1;
                c.gridwidth = 1;
                c.gridheight = 1;
                c.anchor = GridBagConstraints.WEST;
                c.weighty = 1;
                c.fill                  = GridBagConstraints.NONE;
                c.insets = new Insets (0, 5, 5, 0);
                buttonPanel.add (m_save_button, c);

                m_panel.setLayout(new GridBagLayout());
                c.weightx = 1.0;
                c.gridx = 0;
                c.gridy = 0;
                c.gridwidth = 2;
                c.gridheight = 1;
                c.anchor = GridBagConstraints.WEST;
                c.weighty = 1;
                c.fill                  = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets (10, 0, 0, 0);
                m_panel.add(m_header, c);

                c.gridx = 0;
                c.gridy = 1;
                c.gridwidth = 2;
                c.gridheight = 1;
                c.anchor = GridBagConstraints.WEST;
                c.weighty = 1;
                c.fill                  = GridBagConstraints.NONE;
                c.insets = new Insets (0, 0, 5, 0);
                m_panel.add(buttonPanel, c);

                c.gridx = 0;
                c.gridy = 2;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// This weight lets the summary pane take nearly all spare vertical space.
		c.weighty = 70;
		c.fill                  = GridBagConstraints.BOTH;
		c.insets = new Insets (5, 0, 5, 0);
		m_panel.add(scrollpane, c);

                String os = System.getProperty("os.name");
      		// The service checkbox takes row 3 only when os.name contains "Windows";
      		// registerService applies the same test.
      		if( os.indexOf("Windows") > -1 ) {
                c.gridx = 0;
                c.gridy = 3;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill                  = GridBagConstraints.BOTH;
		c.insets = new Insets (10, 0, 25, 5);
		m_panel.add(m_service, c);
               }

		add(m_panel);
	}

	/**
	 * onNewConfigUpdated merely sets the proper text into the text pane.
	 *  
	 * @see com.ralnoro.email.client.config.NewConfigInfoChangeListener#onNewConfigUpdated(java.lang.String)
	 */
	public void onNewConfigUpdated(String updatedPart) {

		try {
			// Any other updatedPart value leaves the current text unchanged.
			if (updatedPart.equalsIgnoreCase("dynamic")) {
			        // This default is kept if the local host lookup below throws.
			        String localhost = "localhost";
				File appHome = BulkEmailUtils.getAppHome();
				File deployments = new File( 
						BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "deployments"));
				
				try {
					InetAddress addr = InetAddress.getLocalHost();
                    localhost = addr.getCanonicalHostName(); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				String html = m_props.getProperty("CheckListHeader.txt");
				String partText = getSummaryPart("start");
				html += partText;
		
				String warFile = null;

				// The tracking section and bess.war path appear only when servlets are configured;
				// the webapp section below is always added.
				if (newConfig.configureServlets()) {
					partText = getSummaryPart("tracking");
					warFile = BulkEmailUtils.joinPath( 
					 deployments.getAbsolutePath(), "bess.war");
					// Each backslash is doubled because warFile is then used as a replaceAll
					// replacement string, where a backslash is an escape. For example,
					// C:\app\deployments\bess.war becomes C:\\app\\deployments\\bess.war, which
					// inserts as the original path.
					warFile = warFile.replaceAll( "\\\\", "\\\\\\\\"); 
					partText = partText.replaceAll("\\{0\\}", localhost);
					partText = partText.replaceAll("\\{1\\}", warFile);
		
	                html += partText;
	
	              }
				    partText = getSummaryPart("webapp");
                    warFile = BulkEmailUtils.joinPath( 
					 deployments.getAbsolutePath(), "sdm.war");
					warFile = warFile.replaceAll( "\\\\", "\\\\\\\\"); 
					// localhost and warFile fill the {0} and {1} placeholders of the webapp
					// fragment, as in the tracking section.
					partText = partText.replaceAll("\\{0\\}", localhost);
					partText = partText.replaceAll("\\{1\\}", warFile);
					html += partText;

                partText = getSummaryPart("replymgr");
	            html += partText;

				partText = getSummaryPart("foundation");
                html += partText;		

				partText = getSummaryPart("props");
				html += partText;
		
				partText = getSummaryPart("samples");
				html += partText;		

		        partText = getSummaryPart("first");
			
				html+= partText;
				// The fragments follow the CheckListHeader text in a fixed order: start, tracking,
				// webapp, replymgr, foundation, props, samples, first.
				summary_text.setText(html);
					summary_text.setContentType("text/html");
				// Scrolls back to the top so the checklist opens at its start.
				summary_text.setCaretPosition(0);
				HTMLDocument doc = (HTMLDocument) summary_text.getDocument();
				// Relative links and images in the fragments resolve against the application home
				// folder. A non-HTML document would make the cast throw, and the outer catch would
				// print it.
				doc.setBase(appHome.toURL());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * @see com.ralnoro.workspace.WAPropertyTab#onBack()
	 */
	public void onBack() {

	}

	/**
	 * @see com.ralnoro.workspace.WAPropertyTab#validateData()
	 */
	public boolean validateData() {
		return true;
	}

	/**
	 * @see com.ralnoro.workspace.WAPropertyTab#getHelpTopic()
	 */
	public String getHelpTopic() {
		return this.getClass().getName();
	}

        /**
         * Returns true only on Windows with the checkbox ticked.
         */
        public boolean registerService() {
          String os = System.getProperty("os.name");
            if( os.indexOf("Windows") > -1 ) {
                return (m_service.isSelected()) ;
              }
        return false;
    }

        public void actionPerformed(ActionEvent e) {
          // Print and Save As both act on the rendered summary pane.
          if (e.getSource() == m_print_button)
          summary_text.printDlg(); 
          else if (e.getSource() == m_save_button)
          summary_text.doSaveAs(null);
        }

	// Looks up the localized HTML part, falling back from language_country to language to default
	public String getSummaryPart(String part) {
		
		try {
			File appHome = BulkEmailUtils.getAppHome();
			File diyDir = new File( 
				BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "doc", "diy"));

			Locale l = Locale.getDefault();
			// For part "start" in locale en_US, the lookup tries start_en_US.html, then
			// start_en.html, then start.html, all under doc/diy. With an empty country the first
			// name is start_en_.html, which falls through when absent.
			String f = part + "_" + l.getLanguage() + "_" + l.getCountry() + ".html";
			File partFile = new File( 
					BulkEmailUtils.joinPath(diyDir.getAbsolutePath(), f));
			if (!partFile.exists()) {
				f = part + "_" + l.getLanguage() + ".html";
				partFile = new File( 
						BulkEmailUtils.joinPath(diyDir.getAbsolutePath(), f));
				if (!partFile.exists()) {
					f = part + ".html";
					partFile = new File( 
							BulkEmailUtils.joinPath(diyDir.getAbsolutePath(), f));
					
				}
			}
		  // If no variant exists, an empty string is returned, so that section adds nothing to the
		  // page.
		  if (!partFile.exists())
		  	return "";
		  FileInputStream inStream = 
			new FileInputStream(partFile);
               String html = BulkEmailUtils.getStreamString(inStream, "UTF-8");
               // Every literal "<html><ol>" is removed so the fragment text can be joined after
               // the header into one page.
               html = html.replaceAll("<html><ol>", "");
               
               return html;
	} catch (Exception e) {
		e.printStackTrace();
	}
	// A read failure is printed and also yields an empty section.
	return "";
  }
}
