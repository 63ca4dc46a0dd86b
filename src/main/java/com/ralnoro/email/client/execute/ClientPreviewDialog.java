/*
 * Modal Swing dialog that collects preview recipients and content formats for one broadcast before
 * a preview is sent. A constructor loads the server's preview lists into a multi-select list, and
 * initComponents builds a grid whose rows and format checkboxes depend on which content parts the
 * broadcast has. On OK, actionPerformed validates the formats, then merges the addresses from the
 * selected lists with the typed addresses, skipping case-insensitive duplicates. After the dialog
 * closes, callers read getAddressList, getFormats, getWapDriver and getMobilePreviewNumber.
 * Checkbox choices are read from and written back to ContentEditor.m_prefs.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.PreviewList;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.ComponentCleaner;
import com.ralnoro.visuals.common.SmartComboBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class ClientPreviewDialog extends ClientDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;
    
	/**
	 * Wraps a PreviewList so list rows display and sort by its toString text; compareTo compares
	 * against o.toString(), so any object is compared by its string form.
	 */
	private class SortablePreviewList implements Comparable
	{

		private PreviewList m_plist = null;

		public SortablePreviewList(PreviewList plist)
		{
			m_plist = plist;
		}

		@java.lang.Override
		public String toString()
		{
			return m_plist.toString();
		}

		@java.lang.Override
		public int compareTo(Object o)
		{
			return m_plist.toString().compareTo(o.toString());
		}

		public PreviewList getPreviewList()
		{
			return m_plist;
		}
	}

	/**
	 * Source of the localized texts, looked up by keys such as "PreviewLists.txt".
	 */
	Properties	m_props					= EmailServerClientUtils.getProperties();
	private JLabel	previewAddressLabel		= null;
	private SmartComboBox	previewAddressEntry		= null;
	private JLabel mobileLabel = null;
	private SmartComboBox mobileEntry = null;
	private JLabel	topLabel				= new JLabel();
	private JSeparator	topSeparator		= new JSeparator();
	private JLabel	previewListLabel		= new JLabel();
	private JList <Object> previewList	= new JList<>();
	private JButton okButton				= null;
	private JButton cancelButton			= null;
	private JPanel buttonPanel				= null;
	private JCheckBox	m_html_cb			= null;
	private JCheckBox m_text_cb = null;
	private JCheckBox m_aol_cb = null;
	private JCheckBox m_multi_cb = null;
	private JCheckBox m_mobile_cb = null;
	private JLabel one_format = null;
	private JPanel m_format_panel = new JPanel();
	/**
	 * Bit mask of the single content part present (1 text, 2 HTML, 4 AOL, 16 mobile);
	 * initComponents resets it to 0 when zero or several parts exist, and getFormats then reads
	 * the checkboxes instead.
	 */
	private long only_format = 0;
	BulkEmailServer		m_server							= null;
	BulkEmailBroadcast	m_broadcast							= null;
	/**
	 * Raw vector from the server; if sorting fails it is replaced by the wrapper vector.
	 * initComponents only tests it for null, to decide whether the preview-list row is shown.
	 */
	private Vector			m_plist								= null;
	/**
	 * Broadcast resolved from the "WapEnablementBroadcast" moniker; when non-null, initComponents
	 * adds the mobile-number row.
	 */
	BulkEmailBroadcast		m_wap_driver						= null;
	private Vector			m_address_list; // Addresses chosen, or null on cancel

	/**
	 * Only the Frame constructor resolves the WAP driver and sorts the preview lists.
	 */
	public ClientPreviewDialog(Frame parent,
										BulkEmailServer server,
										BulkEmailBroadcast broadcast)
	{
		super(parent, true);
		m_broadcast = broadcast;
		m_server = server;
		if (broadcast instanceof MultiChannelBroadcast) {
		    try {
		        // The broadcast's own property wins; the server-level property is the fallback,
		        // and with neither set the moniker is null and no lookup happens.
		        String wapDriverMoniker = m_broadcast.getProperty("WapEnablementBroadcast", 
		            ServerProperties.getProperty(m_server, "WapEnablementBroadcast", null));
		        if (wapDriverMoniker != null) {
		            m_wap_driver = m_server.getBroadcast(wapDriverMoniker);
		        }
		    } catch (Exception e) {
                e.printStackTrace();
            }
		}
		try
		{
			// On failure m_plist stays null and the preview-list row is left out of the layout.
			m_plist = m_server.getPreviewLists();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (m_plist != null)
		{
			DefaultListModel <Object> model = new DefaultListModel<>();
			Vector <SortablePreviewList> v = new Vector<>();
			for (int i = 0; i < m_plist.size(); i++)
			{
				SortablePreviewList sp = new SortablePreviewList((PreviewList) m_plist.get(i));
				v.add(sp);
			}
			try
			{
				// Sorts by display text; if sorting throws, v keeps server order and is still
				// shown.
				Collections.sort(v);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				m_plist = v;
			}
			for (int i = 0; i < v.size(); i++)
			{
				model.addElement(v.get(i));
			}
			previewList.setModel(model);
			previewList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		// Must run after m_plist and m_wap_driver are set because the layout checks both.
		// setDefaultButton needs the okButton it creates, and addKeyListeners can only reach
		// components that are already added.
		initComponents();
		this.getRootPane().setDefaultButton(okButton);
		this.setResizable(false);
		pack();
		addKeyListeners(this, new cKeyHandler());
		EmailServerClientUtils.centerDialog(this);
	}

	/**
	 * Keeps the server's list order and skips the WAP lookup, so m_wap_driver stays null and this
	 * dialog never shows the mobile row.
	 */
	public ClientPreviewDialog(Dialog parent,
										BulkEmailServer server,
										BulkEmailBroadcast broadcast)
	{
		super(parent, true);
		m_broadcast = broadcast;
		m_server = server;

		try
		{
			m_plist = m_server.getPreviewLists();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (m_plist != null)
		{
			DefaultListModel <Object> model = new DefaultListModel<>();
			for (int i = 0; i < m_plist.size(); i++)
			{
				model.addElement(new SortablePreviewList((PreviewList) m_plist.get(i)));
			}
			previewList.setModel(model);
			previewList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		initComponents();
		this.getRootPane().setDefaultButton(okButton);
		this.setResizable(false);
		pack();
		addKeyListeners(this, new cKeyHandler());
		EmailServerClientUtils.centerDialog(this);
	}

	private void initComponents()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		this.setTitle(EmailServerClientUtils.formatMessage("PreviewSimpleTit.txt", m_broadcast.getName()));
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				dispose();
			}
		});

		topLabel.setText(m_props.getProperty("AltPreviewLabel.txt"));
		previewListLabel.setText(m_props.getProperty("PreviewLists.txt"));
		previewAddressLabel = new JLabel(m_props.getProperty("PreviewAddress.txt"));
		
		// Each broadcast type gets its own SmartComboBox name: ASP, SMS, or the general address
		// entry.
		if(m_broadcast.getType() == BulkEmailConstants.ASP) {
            previewAddressEntry = new SmartComboBox("sem_preview_asp_addr", -1);
        } else if (m_broadcast.getType() == BulkEmailConstants.SMS) {
            previewAddressEntry = new SmartComboBox("sem_preview_sms_addr", -1);
        } else {
            previewAddressEntry = new SmartComboBox("sem_preview_addr", -1);
        }
		
		mobileLabel = new JLabel(m_props.getProperty("MobilePreviewNumberColon.txt"));
		mobileEntry = new SmartComboBox("sem_preview_asp_addr", -1);
		// Both combo boxes get a fixed width of 285 and the address box's natural height.
		Dimension d = previewAddressEntry.getPreferredSize();
		previewAddressEntry.setPreferredSize(new Dimension(285, d.height));
		mobileEntry.setPreferredSize(new Dimension(285, d.height));
		m_html_cb = new JCheckBox(m_props.getProperty("FormatHtml.txt"));
		m_text_cb = new JCheckBox(m_props.getProperty("FormatText.txt"));
		m_aol_cb = new JCheckBox(m_props.getProperty("FormatAol.txt"));
		m_multi_cb = new JCheckBox(m_props.getProperty("FormatMulti.txt"));
		m_mobile_cb = new JCheckBox(m_props.getProperty("FormatMobile.txt"));
		one_format = new JLabel();
		// pc counts the non-blank parts, checked in the order AOL, HTML, text, mobile. only_format
		// and message keep the last one found. For example, if only HTML is non-blank, pc is 1,
		// only_format is 2, and the label shows OnlyHtml.
		int pc = 0;
		String message = "";
		if (m_broadcast.getAolPart() == null ||
			  m_broadcast.getAolPart().trim().length() == 0)
		{
			m_aol_cb.setEnabled(false);
		}
		else
		{
			only_format = 4L;
			message = m_props.getProperty("OnlyAol.txt");
			pc++;
		}
		if (m_broadcast.getHtmlPart() == null ||
			  m_broadcast.getHtmlPart().trim().length() == 0)
		{
			m_html_cb.setEnabled(false);
		}
		else
		{
			only_format = 2L;
			message = m_props.getProperty("OnlyHtml.txt");
			pc++;
		}
		if (m_broadcast.getTextPart() == null ||
			  m_broadcast.getTextPart().trim().length() == 0)
		{
			m_text_cb.setEnabled(false);
		}
		else
		{
			only_format = 1L;
			message = m_props.getProperty("OnlyText.txt");
			pc++;
		}
		if (m_broadcast instanceof MultiChannelBroadcast) {
			MultiChannelBroadcast mc = (MultiChannelBroadcast) m_broadcast;
			if (mc.getMobilePart() == null ||
				  mc.getMobilePart().trim().length() == 0)
			{
				m_mobile_cb.setEnabled(false);
			}
			else
			{
				only_format = 16L;
				message = m_props.getProperty("OnlyMobile.txt");
				pc++;
			}
		} else {
		    m_mobile_cb.setVisible(false);
		}
		// With exactly one part, the label names that format in place of the checkboxes. With
		// none, every part checkbox is disabled, so unless the multi box is chosen getFormats
		// gives 0 and OK is rejected.
		if (pc == 1)
		{
			m_text_cb.setVisible(false);
			m_multi_cb.setVisible(false);
			m_aol_cb.setVisible(false);
			m_html_cb.setVisible(false);
			m_mobile_cb.setVisible(false);
			one_format.setText(message);
			one_format.setVisible(true);
		}
		else
		{
			only_format = 0;
			one_format.setVisible(false);
		}
		// Stored choices default to true. A disabled box may still show as selected, but
		// getFormats ignores it.
		m_html_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatHtml", true));
		m_text_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatText", true));
		m_aol_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatAol", true));
		m_multi_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatMulti", true));
		m_mobile_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatMobile", true));
		okButton = new JButton(EmailServerClientUtils.okString());
		cancelButton = new JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new JPanel();

		// Both buttons take the wider of the two preferred sizes, so they match.
		Dimension ok_dim = okButton.getPreferredSize();
		Dimension cancel_dim = cancelButton.getPreferredSize();
		if (ok_dim.getWidth() > cancel_dim.getWidth())
		{
			cancelButton.setPreferredSize(ok_dim);
		}
		else
		{
			okButton.setPreferredSize(cancel_dim);
		}
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		this.getAccessibleContext().setAccessibleDescription(m_props.getProperty("PreviewTitle.txt"));

		getContentPane().setLayout(new GridBagLayout());
		populateFormatPanel();
		// Row index shared by all the grid rows below; the optional mobile and list rows push
		// later rows down by one each.
		int row = 0;
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(15, 15, 10, 15);
		gbc.gridx = 0;
		gbc.gridy = row;
		getContentPane().add(topLabel, gbc);
		
		row++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 15, 10, 15);
		gbc.gridx = 0;
		gbc.gridy = row;
		getContentPane().add(topSeparator, gbc);
		
		row ++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 15, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.WEST;
		getContentPane().add(previewAddressLabel, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 15);
		gbc.gridx = 1;
		gbc.gridy = row;
		getContentPane().add(previewAddressEntry, gbc);
		
		// The mobile-number row appears only when a WAP driver was resolved.
		if (m_wap_driver != null) {
	        row ++;
	        gbc.fill = GridBagConstraints.NONE;
	        gbc.gridwidth = 1;
	        gbc.gridheight = 1;
	        gbc.insets = new Insets(5, 15, 5, 5);
	        gbc.gridx = 0;
	        gbc.gridy = row;
	        gbc.anchor = GridBagConstraints.WEST;
	        getContentPane().add(mobileLabel, gbc);
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.gridwidth = 1;
	        gbc.gridheight = 1;
	        gbc.insets = new Insets(5, 5, 5, 15);
	        gbc.gridx = 1;
	        gbc.gridy = row;
	        getContentPane().add(mobileEntry, gbc);
		}
		
		row++;
		if (m_plist != null)
		{
		    gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 15, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			getContentPane().add(previewListLabel, gbc);
			JScrollPane sp = new JScrollPane(previewList);
			sp.setPreferredSize(new Dimension(285, 125));
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 15);
			gbc.gridx = 1;
			gbc.gridy = row;
			getContentPane().add(sp, gbc);
			row ++;
		}
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 15, 5, 15);
		gbc.gridx = 0;
		gbc.gridy = row;
		getContentPane().add(m_format_panel, gbc);
		row ++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 15);
		gbc.gridx = 0;
		gbc.gridy = row;
		getContentPane().add(buttonPanel, gbc);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		// When the server does not report Aol5Supported, the AOL box is hidden, disabled and
		// unselected, whatever the broadcast content.
		if (!ServerProperties.getBoolean(m_server, "Aol5Supported"))
		{
			m_aol_cb.setVisible(false);
			m_aol_cb.setEnabled(false);
			m_aol_cb.setSelected(false);
		}
	}
	/**
	 * one_format sits in the same titled panel as the checkboxes, so exactly one of the two
	 * appears when a single part exists.
	 */
	private void populateFormatPanel()
	{
		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("PreviewFormatPanel.txt"));
		m_format_panel.setBorder(modeBorder);
		m_format_panel.add(m_html_cb);
		m_format_panel.add(m_text_cb);
		m_format_panel.add(m_aol_cb);
		m_format_panel.add(m_multi_cb);
		m_format_panel.add(m_mobile_cb);
		m_format_panel.add(one_format);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			// The format check comes first, so an empty choice stops before the preferences are
			// written.
			long f = getFormats();
			if (f == 0)
			{
				JOptionPane.showMessageDialog(this,
						"At least one preview format must be specified.",
						m_props.getProperty("Error.txt"),
						JOptionPane.ERROR_MESSAGE);
				// The dialog stays open; m_address_list stays null until an OK passes every check.
				m_address_list = null;
				return;
			}
			// Preferences are saved even if the address check below fails.
			ContentEditor.m_prefs.putBoolean("FormatHtml", m_html_cb.isSelected());
			ContentEditor.m_prefs.putBoolean("FormatText", m_text_cb.isSelected());
			ContentEditor.m_prefs.putBoolean("FormatAol", m_aol_cb.isSelected());
			ContentEditor.m_prefs.putBoolean("FormatMulti", m_multi_cb.isSelected());
			ContentEditor.m_prefs.putBoolean("FormatMobile", m_mobile_cb.isSelected());

			m_address_list = new Vector<>();
			// Each selected row is a SortablePreviewList. Its addresses are added in selection
			// order as strings, skipping any already present (case-insensitive).
			Object sels[] = previewList.getSelectedValues();
			if (sels != null)
			{
				for (int i = 0; i < sels.length; i++)
				{
					SortablePreviewList sp = (SortablePreviewList) sels[i];
					PreviewList p = sp.getPreviewList();
					for (int j = 0; j < p.getAddresses().size(); j++)
					{
						if (!vectorContains(m_address_list, p.getAddresses().get(j).toString()))
							m_address_list.add(p.getAddresses().get(j).toString());
					}
				}
			}
			try
			{
				String l[] = null;
				if (previewAddressEntry.getText().indexOf(";") != -1)
					l = previewAddressEntry.getText().split(";");
				else
					l = previewAddressEntry.getText().split(",");
				if (l != null)
				{
					for (int i = 0; i < l.length; i++)
					{
						if (l[i].trim().length() != 0)
							if (!vectorContains(m_address_list, l[i].trim()))
								m_address_list.add(l[i].trim());
						}
					}
			} catch (Exception e2) {
			    // Do nothing
			}

			// Fails when neither the selected lists nor the entry box yielded an address.
			if (m_address_list.size() == 0)
			{
				JOptionPane.showMessageDialog(this,
						m_props.getProperty("PreviewError1.txt"),
						m_props.getProperty("Error.txt"),
						JOptionPane.ERROR_MESSAGE);
				m_address_list = null;
				return;
			}

			// Save the text in the entry box
			previewAddressEntry.saveText();
			dispose();
		}
		else
		{
			// Canceled
			dispose();
		}
	}

	/** Key handler for key events */
	protected class cKeyHandler extends KeyAdapter
	{

		/**
		 * Escape closes the dialog like Cancel, leaving m_address_list as it was.
		 */
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
				case KeyEvent.VK_ESCAPE:
					// Act as though cancelEvent received
					dispose();
					break;
			}
		}
	}

	/**
	 * Recurses through the whole component tree, so Escape works from whichever child has focus.
	 */
	protected void addKeyListeners(Container container,
											  cKeyHandler keyHandler)
	{
		// Add key listeners
		Component aComps[] = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
			{
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

	/**
	 * Window close, Cancel, Escape and a successful OK all end here. The cleaner runs before the
	 * superclass releases the window.
	 */
	public void dispose()
	{
		// Clean up and release components
		ComponentCleaner.cleanComponent(this);
		super.dispose();
	}

	/**
	 * An empty vector is reported as null, so null covers both "cancelled" and "no addresses".
	 */
	public Vector getAddressList()
	{
		if (m_address_list != null &&
			  m_address_list.size() == 0)
		{
			return null;
		}
		else
		{
			return m_address_list;
		}
	}

	/**
	 * A single-part broadcast returns only_format directly. Otherwise the bits of boxes that are
	 * selected, visible and enabled are ORed: text 1, HTML 2, AOL 4, multi 8, mobile 0x10. For
	 * example, with HTML and text checked the result is 3.
	 */
	public long getFormats()
	{
		if (only_format != 0)
		{
			return only_format;
		}
		long formats = 0;
		if (m_aol_cb.isSelected() && m_aol_cb.isVisible() && m_aol_cb.isEnabled())
		{
			formats |= 4L;
		}
		if (m_html_cb.isSelected() && m_html_cb.isVisible() && m_html_cb.isEnabled())
		{
			formats |= 2L;
		}
		if (m_text_cb.isSelected() && m_text_cb.isVisible() && m_text_cb.isEnabled())
		{
			formats |= 1L;
		}

		if (m_mobile_cb.isSelected() && m_mobile_cb.isVisible() && m_mobile_cb.isEnabled()) {
			formats |= 0x10L;
		}
		if (m_multi_cb.isSelected() && m_multi_cb.isVisible() && m_multi_cb.isEnabled())
		{
			formats |= 8L;
		}


		return formats;
	}
	public BulkEmailBroadcast getWapDriver() {
	    return m_wap_driver;
	}
	/**
	 * Returns the entry text untrimmed, even when the mobile row is not shown.
	 */
	public String getMobilePreviewNumber()
	{
		return mobileEntry.getText();
	}
	/**
	 * Linear, case-insensitive scan of each element's toString, so merging n addresses costs O(n²)
	 * comparisons.
	 */
	private boolean vectorContains(Vector v, String a)
	{
		for (int i = 0; i < v.size(); i++)
		{
			if (v.get(i).toString().equalsIgnoreCase(a))
				return true;
		}
		return false;
	}
}
