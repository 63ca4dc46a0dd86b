/*
 * Sends sample previews of a broadcast's edited content, choosing the route by broadcast type. ASP
 * broadcasts with a WAP driver go to WapPreviewDialog. DYNAMIC and MULTICHANNEL broadcasts go
 * through ClientPreviewDialog and a server-side XSL template, and this dialog is disposed without
 * being shown. Every other type gets this dialog's own form, built by initComponents and
 * populateCombo. Its OK handler checks the entry, starts PreviewThread to send through
 * ContentEditorActions.previewContent, and saves the address and send choice in
 * ContentEditor.m_prefs so the next dialog can restore them.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.asp.WapPreviewDialog;
import com.ralnoro.email.client.execute.ClientPreviewDialog;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.IndexLinkUtils;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.ComponentCleaner;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.visuals.common.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This dialog is posted from the ContentEditor to allow the user to enter
 * an email address to receive a sample email from a given broadcast PI.
 */
public class PreviewDialog extends ClientDialog implements ActionListener {
	private static final long 		serialVersionUID 	= 1L;
	/**
	 * Every label, title and message in this dialog is looked up in these properties by key, such
	 * as "Send.txt" or "NoContent.txt".
	 */
	Properties m_props = EmailServerClientUtils.getProperties();
	
	private JLabel 		previewAddressLabel = null;
	private SmartComboBox	previewAddressEntry = null;
	private JLabel              sendLabel   = null;
	private JComboBox   sendCombo   = null;
	private JButton             okButton    = null;
	private JButton             cancelButton= null;

	private JPanel  buttonPanel = null;		
	/**
	 * Only the form branch of the constructor assigns this, and it assigns the dialog itself, so
	 * message boxes from actionPerformed and PreviewThread are centered on this dialog.
	 */
	JDialog parent = null;
	
	BulkEmailServer m_server = null;
	BulkEmailBroadcast m_broadcast = null;
	ContentTabber tabber = null;
  
    /**
     * The dialog is modal. Which of the three preview paths runs depends only on
     * broadcast.getType(), and the WAP check inside the ASP case.
     */
    public PreviewDialog(JFrame parent, BulkEmailServer server, BulkEmailBroadcast broadcast, ContentTabber tabber) {
	  super(parent, true);
	  // ASP broadcast
	  if (broadcast.getType() == BulkEmailConstants.ASP) {
		  // A failed cast or a failure in WapPreviewDialog is reported and then falls through to
		  // the type checks below, so an ASP broadcast that is not a WAP driver ends up in the
		  // form branch.
		  try {
			  AspBroadcast ab = (AspBroadcast) broadcast;
			  if (ab.isWapDriver()) {
				  new WapPreviewDialog(parent, server, ab, ab.getWapUrl(), tabber.getEditedTextContent());
				  // Returning here leaves this dialog never laid out, shown or disposed.
				  return;
			  }
		  } catch (Exception e) {
			  EmailServerClientUtils.postExceptionDialog(parent, e);
		  }
	  }
	  if (broadcast.getType() == BulkEmailConstants.DYNAMIC ||
		  broadcast.getType() == BulkEmailConstants.MULTICHANNEL) {
				final ClientPreviewDialog pdlg = new ClientPreviewDialog(parent, server, broadcast);
				pdlg.show();
				// The address list is read as soon as show returns; a null list skips all sending
				// and only disposes.
				Vector previewList = pdlg.getAddressList();
      			try {
	        		if (previewList != null) {
		        		File htmlContent = tabber.getEditedHtmlContent();
		        		File textContent = tabber.getEditedTextContent();
		        		File aolContent = tabber.getEditedAolContent();
		        		File mobileContent = tabber.getEditedMobileContent();
						BulkEmailBroadcast b = broadcast;
		
		        		// A tab whose editor pane is empty drops its file, so createTemplate
		        		// receives "" for that channel.
		        		if (tabber.getHtmlTabEditorPane().isEmpty()) htmlContent = null;
		        		if (tabber.getTextTabEditorPane().isEmpty()) textContent = null;
		        		if (tabber.getAolTabEditorPane().isEmpty()) aolContent = null;
		        		if (tabber.getMobileTabEditorPane() == null || tabber.getMobileTabEditorPane().isEmpty()) mobileContent = null;

						// -- convert links
						BulkEmailServerRemoteStream tempStream = (htmlContent != null) ?
						 IndexLinkUtils.doAltDynamicLinkMunginate(server, broadcast,
							htmlContent.toURI().toURL().toExternalForm()) : null;
						if (tempStream != null) htmlContent = 
							 IndexLinkUtils.getHtmlContentWithResolvedIndexLinks(tempStream ,
								  broadcast);

						// Each content file is passed as a URL string, or "" when absent, each
						// with UTF-8 as its charset. The returned string is opened as a URL below
						// to read the XSL template.
						String xsl_template = BulkEmailUtils.createTemplate(b, null,
							 b.getAddrVar(),
							  b.getSubject(),
							  b.getFrom(), b.getReplyTo(), b.getMailFrom(),
							  (htmlContent != null) ? htmlContent.toURL().toString() : "",
							  "UTF-8",
							  (textContent != null) ? textContent.toURL().toString() : "",
							  "UTF-8",
							  (aolContent  != null) ? aolContent.toURL().toString() : "",
							  "UTF-8",
							  (mobileContent  != null) ? mobileContent.toURL().toString() : "",
							  "UTF-8", b.getOutboundEncoding());

						URL url = new URL(xsl_template);
						InputStream xslStream = url.openStream();
						String data = tabber.getSampleData();
					
						// -- convert data
						ByteArrayOutputStream bs = new ByteArrayOutputStream();
						OutputStreamWriter w = new OutputStreamWriter(bs, "UTF-8");
						w.write(data);
						w.close();
						ByteArrayInputStream dataStream = new ByteArrayInputStream(bs.toByteArray());

						BulkEmailServerConfig c = tabber.getContentEditor().getServerConfig();
						// A mobile preview is sent only if every condition holds: the broadcast is
						// multichannel, the number text is non-blank, bit 0x10 of the chosen
						// formats is set, and a WAP driver exists. The driver takes this
						// broadcast's subject and web URL before sending.
						if (broadcast instanceof MultiChannelBroadcast &&
						    pdlg.getMobilePreviewNumber() != null &&
							pdlg.getMobilePreviewNumber().trim().length() > 0 &&
							(pdlg.getFormats() & 0x10L) != 0L &&
							pdlg.getWapDriver() != null) {
							AspBroadcast ab = (AspBroadcast) pdlg.getWapDriver();
							ab.setSubject(broadcast.getSubject());
							ab.setWapUrl(broadcast.getWebUrl(server, 4));
							// The separator is a semicolon if one appears anywhere and a comma
							// otherwise. For example, "555 1;555 2" gives two entries, and each is
							// stripped with stripPhoneNumber and previewed separately.
							String splitStr = ",";
							String paddr = pdlg.getMobilePreviewNumber();
							if (paddr.indexOf(";") != -1) splitStr = ";";
							String[] addrList = pdlg.getMobilePreviewNumber().split(splitStr);
							for(int i = 0; i < addrList.length; i++) {
								addrList[i] = BulkEmailUtils.stripPhoneNumber(addrList[i]);
								BulkEmailUtils.doAspPreview(server, ab, addrList[i], data, parent);
							}
						}
						// The broadcast is fetched again from the server by moniker, so the
						// dynamic preview uses the server's copy and its preview version rather
						// than the object passed in.
						b = server.getBroadcast(b.getMoniker());
						EmailServerClientUtils.doDynamicClientPreview(parent, server, c, b,
						 xslStream, dataStream, previewList, pdlg.getFormats(), b.getPreviewVersion());
	        		}
				} catch (Exception e) {
					EmailServerClientUtils.postExceptionDialog(parent, e);
				}
				// The dynamic path always ends here, whether it succeeded, failed or was skipped.
				dispose();
				return;
	  } else {
  		// These fields must be set before initComponents, because it and populateCombo read tabber
  		// and m_broadcast.
  		this.tabber = tabber;
		m_broadcast = broadcast;
	  	m_server = server;
	  	initComponents();
  		getRootPane().setDefaultButton(okButton);
	  
		setResizable(false);
		addKeyListeners(this, new cKeyHandler());
	  	pack();
      	this.parent = this;
		// Centres the dialog over the frame. For example, a frame at (100,100) of size 800x600 and
		// a dialog of size 400x200 give (100+400-200, 100+300-100) = (300,300).
		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = getSize();
		setLocation(start.x + screenSize.width/2 - size.width / 2,
				    start.y + screenSize.height / 2 - size.height / 2);
			show();
	  }
	}


/**
 * This private method is called from the constructor to initialize the 
 * dialog.
 */
private void initComponents() {
	// Builds one of two layouts. If the HTML, text and AOL panes are all empty, a notice appears
	// with a single button. That button is labelled OK but stored as cancelButton, so pressing it
	// only closes the dialog. The mobile pane is not part of this test.
	GridBagConstraints	gbc = new GridBagConstraints();
	
	// Only STATIC broadcasts get the content-preview title.
	if (m_broadcast.getType() == BulkEmailConstants.STATIC) 
		setTitle(m_props.getProperty("PreviewContentTitle.txt")); else
		setTitle(m_props.getProperty("PreviewTitle.txt"));
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent event) {
			dispose();
		}
	});

	if (tabber.getHtmlTabEditorPane().isEmpty() &&
	    tabber.getTextTabEditorPane().isEmpty() &&
		tabber.getAolTabEditorPane().isEmpty()) {
	sendLabel =  new JLabel(m_props.getProperty("NoContent.txt"));
  		cancelButton = new JButton(EmailServerClientUtils.okString());
  		buttonPanel = new JPanel();
  		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
  		buttonPanel.add(cancelButton);
	
		cancelButton.addActionListener(this);
  	
  		getContentPane().setLayout(new GridBagLayout());
  		gbc.fill = GridBagConstraints.NONE;
  		gbc.gridwidth = 1;
  		gbc.gridheight = 1;
  		gbc.insets = new Insets(5,5,5,5);
  		gbc.gridx = 0;
  		gbc.gridy = 0;
  		getContentPane().add(sendLabel, gbc);

  		gbc.fill = GridBagConstraints.HORIZONTAL;
  		gbc.gridwidth = 2;
  		gbc.gridheight = 1;
  		gbc.insets = new Insets(5,5,5,5);
  		gbc.gridx = 0;
  		gbc.gridy = 3;
  		getContentPane().add(buttonPanel, gbc);
	  return;
  	}
  
	sendLabel =  new JLabel(m_props.getProperty("Send.txt"));
	sendCombo = new JComboBox();
	previewAddressLabel =  new JLabel(m_props.getProperty("PreviewAddress.txt"));
	// Each type uses its own history key and its own preference key. The entry is prefilled with
	// the last saved address or the type's default text.
	if (m_broadcast.getType() == BulkEmailConstants.ASP) {
		previewAddressEntry = new SmartComboBox("sem_preview_asp_addr", -1);
		previewAddressEntry.setText(ContentEditor.m_prefs.get("ce.previewdlg.previewAspAddress", ""));
	} else if (m_broadcast.getType() == BulkEmailConstants.SMS) {
		previewAddressEntry = new SmartComboBox("sem_preview_sms_addr", -1);
		previewAddressEntry.setText(ContentEditor.m_prefs.get("ce.previewdlg.previewSMSAddress", "number@gateway"));
	} else {
		previewAddressEntry = new SmartComboBox("sem_preview_addr", -1);
		previewAddressEntry.setText(ContentEditor.m_prefs.get("ce.previewdlg.previewAddress", "myUserid@mydomain"));
	}
	Dimension d = previewAddressEntry.getPreferredSize();
	// Fixes the width at 285 pixels and keeps the natural height.
	previewAddressEntry.setPreferredSize(new Dimension(285, d.height));
	okButton = new JButton(EmailServerClientUtils.okString());
	cancelButton = new JButton(EmailServerClientUtils.cancelString());
  	buttonPanel = new JPanel();
	Dimension ok_dim = okButton.getPreferredSize();
	Dimension cancel_dim = cancelButton.getPreferredSize();
	// Both buttons get the larger of the two preferred widths, so they render the same size.
	if (ok_dim.getWidth() > cancel_dim.getWidth()) {
		cancelButton.setPreferredSize(ok_dim);
	} else {
		okButton.setPreferredSize(cancel_dim);
	}
  	buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
  	buttonPanel.add(okButton);
  	buttonPanel.add(cancelButton);

	getAccessibleContext().setAccessibleDescription(m_props.getProperty("PreviewTitle.txt"));

  	// One GridBagConstraints object is reused for every cell. The NORTHWEST anchor set for the
  	// send label therefore also applies to the cells added after it.
  	getContentPane().setLayout(new GridBagLayout());
  	gbc.fill = GridBagConstraints.NONE;
  	gbc.gridwidth = 1;
  	gbc.gridheight = 1;
  	gbc.insets = new Insets(5,5,5,5);
  	gbc.gridx = 0;
  	gbc.gridy = 0;
  	getContentPane().add(previewAddressLabel, gbc);	
  
  	gbc.fill = GridBagConstraints.HORIZONTAL;
  	gbc.gridwidth = 1;
  	gbc.gridheight = 1;
  	gbc.insets = new Insets(5,5,5,5);
  	gbc.gridx = 1;
  	gbc.gridy = 0;
  	getContentPane().add(previewAddressEntry, gbc);	

  	gbc.fill = GridBagConstraints.NONE;
	gbc.anchor = GridBagConstraints.NORTHWEST;
  	gbc.gridwidth = 1;
  	gbc.gridheight = 1;
  	gbc.insets = new Insets(5,5,5,5);
  	gbc.gridx = 0;
  	gbc.gridy = 1;
  	getContentPane().add(sendLabel, gbc);	
  
  	gbc.fill = GridBagConstraints.HORIZONTAL;
  	gbc.gridwidth = 1;
  	gbc.gridheight = 1;
  	// The zero top inset pulls the combo closer to the address row above it.
  	gbc.insets = new Insets(0,5,5,5);
  	gbc.gridx = 1;
  	gbc.gridy = 1;
  	getContentPane().add(sendCombo, gbc);	

  	// The buttons sit in row 3, span both columns and leave row 2 empty.
  	gbc.fill = GridBagConstraints.HORIZONTAL;
  	gbc.gridwidth = 2;
  	gbc.gridheight = 1;
  	gbc.insets = new Insets(5,5,5,5);
  	gbc.gridx = 0;
  	gbc.gridy = 3;
  	getContentPane().add(buttonPanel, gbc);

	okButton.addActionListener(this);
	cancelButton.addActionListener(this);
	populateCombo();
}
	/**
	 * Builds the send choices. "All" is always first, and each format's item is added only when
	 * its pane has content, so item positions shift when panes are empty. selpos is the position
	 * the saved choice would have if all four format items were present. An index past the end
	 * makes setSelectedIndex throw, and the empty catch leaves the first item selected.
	 */
	private void populateCombo() {
		sendCombo.setEditable(false);
		String lastChoice = ContentEditor.m_prefs.get("ce.previewdlg.sendChoice", "");
		int selpos = 0;
		sendCombo.addItem(m_props.getProperty("All.txt"));
		if (!tabber.getHtmlTabEditorPane().isEmpty()) {
			sendCombo.addItem(m_props.getProperty("HTMLonly.txt"));
		}
		if (!tabber.getTextTabEditorPane().isEmpty()) {
			sendCombo.addItem(m_props.getProperty("Textonly.txt"));
		}
		if (!tabber.getAolTabEditorPane().isEmpty()) {
			sendCombo.addItem(m_props.getProperty("AOLonly.txt"));
		}
		if (tabber.getMobileTabEditorPane() != null && !tabber.getMobileTabEditorPane().isEmpty()) {
			sendCombo.addItem(m_props.getProperty("Mobileonly.txt"));
		}
		if (lastChoice.equals(m_props.getProperty("HTMLonly.txt"))) selpos = 1; else
		if (lastChoice.equals(m_props.getProperty("Textonly.txt"))) selpos = 2; else
		if (lastChoice.equals(m_props.getProperty("AOLonly.txt"))) selpos = 3; else
		if (lastChoice.equals(m_props.getProperty("Mobileonly.txt"))) selpos = 4; else
		selpos = 0;
		try {
			sendCombo.setSelectedIndex(selpos);
		} catch (Exception e) {}
		// SMS and ASP previews go to phone numbers
		if (m_broadcast.getType() == BulkEmailConstants.SMS ||
		    m_broadcast.getType() == BulkEmailConstants.ASP) {
			sendCombo.setSelectedIndex(0);
			sendCombo.setVisible(false);
			sendLabel.setVisible(false);
			previewAddressLabel.setText(m_props.getProperty("PreviewNumber.txt"));
		}
	}

    /**
     * OK validates SMS and ASP input before anything is sent; other types go straight to sending.
     */
    public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			if (m_broadcast.getType() == BulkEmailConstants.SMS ||
			    m_broadcast.getType() == BulkEmailConstants.ASP) {
				String al = previewAddressEntry.getText();
				if (al == null || al.trim().length() == 0) {
					JOptionPane.showMessageDialog(parent,
					 m_props.getProperty("MobileNumberEmpty.txt"),
					 Utils.errorString(),
					 JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Entries are split on commas, or on semicolons when there is no comma. Every
				// entry is tested with isNumeric, and failures are joined with commas for the
				// message. For example, "5551,abc" reports "abc".
				String ss = ",";
				if (al.indexOf(",") == -1) ss = ";";
				String paddr[] = al.split(ss);
				String badNumbers = "";
				for(int i = 0; i < paddr.length; i++) {
					String a = paddr[i];
					if (!WapPreviewDialog.isNumeric(a)) {
						if (badNumbers.length() > 0) badNumbers += ",";
						badNumbers += a;
					}
				}
				if (badNumbers.length() > 0) {
					JOptionPane.showMessageDialog(parent,
					 EmailServerClientUtils.formatMessage("BadMobileNumber.txt", badNumbers),
					 Utils.errorString(),
					 JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// The thread starts before the dialog is hidden and disposed, and it reads the address
			// field and combo itself.
			PreviewThread pt = new PreviewThread();
			pt.start();
			
			// saveText stores the entered text in the combo's history under the key given in
			// initComponents.
			previewAddressEntry.saveText();
	
			setVisible(false);
			if (m_broadcast.getType() == BulkEmailConstants.SMS)
				ContentEditor.m_prefs.put("ce.previewdlg.previewSMSAddress", previewAddressEntry.getText()); else
			if (m_broadcast.getType() == BulkEmailConstants.ASP)
				ContentEditor.m_prefs.put("ce.previewdlg.previewAspAddress", previewAddressEntry.getText()); else
					ContentEditor.m_prefs.put("ce.previewdlg.previewAddress", previewAddressEntry.getText());
			// The displayed label of the chosen item is saved, and populateCombo compares it
			// against the property labels next time.
			ContentEditor.m_prefs.put("ce.previewdlg.sendChoice", sendCombo.getSelectedItem().toString());
	
	  	dispose();
	} else if (e.getSource() == cancelButton) {
	  	setVisible(false);
	  	dispose();
	}
	}
    
  /**
   * Sends the previews off the event thread. A null or blank address makes it return silently
   * without any message.
   */
  private class PreviewThread extends Thread {
    public void run() {
    	String paddr = previewAddressEntry.getText();
    	if (paddr == null) return;
    	paddr = paddr.trim();
    	if (paddr.length() == 0) return;
		try {
	  		File textContent = null;
	  		File htmlContent = null;
	  		File aolContent = null;
			File mobileContent = null;
	
	  		// The selected label is compared case-insensitively with each property label. "All"
	  		// picks all four files, and each "only" choice picks one.
	  		if (sendCombo.getSelectedItem().toString().equalsIgnoreCase(m_props.getProperty("All.txt"))) {
	    		textContent = tabber.getEditedTextContent();
	    		htmlContent = tabber.getEditedHtmlContent();
	    		aolContent = tabber.getEditedAolContent();
				mobileContent = tabber.getEditedMobileContent();	
			}
	  		if (sendCombo.getSelectedItem().toString().equalsIgnoreCase(m_props.getProperty("HTMLonly.txt"))) {
	    		htmlContent = tabber.getEditedHtmlContent();
			}
	  		if (sendCombo.getSelectedItem().toString().equalsIgnoreCase(m_props.getProperty("Textonly.txt"))) {
	    		textContent = tabber.getEditedTextContent();
	    	}
	  		if (sendCombo.getSelectedItem().toString().equalsIgnoreCase(m_props.getProperty("AOLonly.txt"))) {
	    		aolContent = tabber.getEditedAolContent();
	  		}
	  		if (sendCombo.getSelectedItem().toString().equalsIgnoreCase(m_props.getProperty("Mobileonly.txt"))) {
	    		mobileContent = tabber.getEditedMobileContent();
	  		}
			//
			// Possibly overriding user "Send" choice because there is no content.
			//

			if (tabber.getHtmlTabEditorPane().isEmpty()) htmlContent = null;
	  		if (tabber.getTextTabEditorPane().isEmpty()) textContent = null;
	  		if (tabber.getAolTabEditorPane().isEmpty()) aolContent = null;
			if (tabber.getMobileTabEditorPane() == null || tabber.getMobileTabEditorPane().isEmpty()) mobileContent = null;
	  		// STATIC previews pass the whole trimmed address string in one call, with no mobile
	  		// content or sample data.
	  		if (m_broadcast.getType() == BulkEmailConstants.STATIC) {
	    		ContentEditorActions.previewContent(m_server, m_broadcast, htmlContent, textContent, aolContent, paddr);
	    	} else {
				// Commas separate addresses here. For SMS and ASP broadcasts, semicolons separate
				// them when no comma is present, as in the OK validation.
				String[] address_list = paddr.split((m_broadcast.getType() == BulkEmailConstants.SMS || m_broadcast.getType() == BulkEmailConstants.ASP) && paddr.indexOf(",") == -1 ? ";" : ",");
				// For SMS broadcasts, an entry without "@" is stripped to a phone number and the
				// broadcast's SMS gateway is appended, giving stripped number + "@" + gateway.
				if (m_broadcast instanceof BulkEmailSMSBroadcast) {
					BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) m_broadcast;
					for (int i = 0; i < address_list.length; i++) {
						if (address_list[i].trim().indexOf("@") == -1) {
							String a = BulkEmailUtils.stripPhoneNumber(address_list[i].trim());
							address_list[i] = a + "@" + sb.getSMSGateway();
						}
					}
				}
				String data = tabber.getSampleData();
				// Only the first send receives the dialog as its parent; later sends get null.
				for (int i = 0; i < address_list.length; i++) {
					ContentEditorActions.previewContent(i == 0 ? parent : null, m_server, m_broadcast, htmlContent, textContent, aolContent, mobileContent,
					   data, address_list[i].trim());
				}
			}
		} catch (Exception exception) {
			EmailServerClientUtils.postExceptionDialog(parent, exception);					   
		}
    }
  }
 
  /**
   * Escape disposes the dialog. All other keys are ignored.
   */
  protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:
				dispose();
				break;
			} /* switch */ 
		} /* keyPressed */
 	}
 	
	/**
	 * Walks the component tree recursively so Escape works wherever focus is. The constructor
	 * calls it after initComponents, so it covers every component built there.
	 */
	protected void addKeyListeners(Container container, PreviewDialog.cKeyHandler keyHandler) {
		Component [] aComps = container.getComponents();
		int         nComps = aComps.length;
		
		for ( int iComp = 0; iComp < nComps; iComp++ ) {
			aComps[iComp].addKeyListener(keyHandler);
			if ( aComps[iComp] instanceof Container ) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			} /* if */
		} /* for */
	}
	
	/**
	 * ComponentCleaner runs on this dialog before the normal window disposal. This override is
	 * reached from the constructor's dynamic path, both buttons, window closing and Escape.
	 */
	public void dispose() {
		ComponentCleaner.cleanComponent(this);
		super.dispose();
	}
}
