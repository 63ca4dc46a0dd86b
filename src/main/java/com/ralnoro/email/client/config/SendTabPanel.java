package com.ralnoro.email.client.config;

import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * This class implements the delivery defaults panel of WorkSpace's bulk e-mail
 * manager configuration wizard.
 */

public class SendTabPanel extends WAPropertyTab {

	private static final long serialVersionUID = 1L;
	private SendPanel m_panel;

	private NewConfigInfo newConfig;
	private BulkEmailConfigWizard m_wizard;

	/**
	 * Constructor for the SendTabPanel object
	 * 
	 * @param wizard
	 *            bulk e-mail manager wizard
	 */
	public SendTabPanel(BulkEmailConfigWizard wizard) {
		m_wizard = wizard;
		// The wizard's configuration object is fetched once here; every successful validation
		// writes into this same object.
		newConfig = wizard.getNewConfig();

		initialize();
		layoutWidgets();
	}

	/**
	 * Initialize the send panel's various widgets.
	 */
	protected void initialize() {
		// The panel edits the wizard's live server configuration object directly.
		m_panel = new SendPanel(m_wizard.getServerConfigObject());

		m_panel.setPreferredSize(new Dimension(500, 450));
	}

	/**
	 * Lay out the widgets for the wizard panel.
	 */
	protected void layoutWidgets() {

		GridBagConstraints c = new GridBagConstraints();

		// This replaces the layout of SendPanel after its inner panel was added, so that panel is
		// placed with default grid constraints.
		m_panel.setLayout(new GridBagLayout());

		c.insets = new Insets(15, 5, 0, 5);
		add(m_panel, c);
	}

	/**
	 * Validate the data that has been entered at the wizard panel.
	 * 
	 * @return true if data is valid, otherwise false
	 */
	public boolean validateData() {

		// Check beyond field validity. Does this unvalidated
		// data make sense.

		if (!m_panel.validateData())
			return false;

		// Since everything seems to be valid, store the data
		// in the new configuration object and let the wizard
		// know that the panel is valid.

		m_panel.storeValues(newConfig);

		return true;
	}

	/**
	 * Get the help topic value.
	 * 
	 * @return help topic identifier
	 */
	public String getHelpTopic() {
		// The fully qualified class name is the help topic, so moving or renaming this class
		// changes the topic identifier.
		return this.getClass().getName();
	}
}
