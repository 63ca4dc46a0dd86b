/*
 * Shows one data source panel at a time in a CardLayout, switched by a combo box whose entries
 * follow the order of the wizard's data source Vector. layoutWidgets adds each source panel as a
 * card keyed by its source name and restores the last used source from WizardPreferences,
 * defaulting to the first. The combo index is used as the position in that same Vector.
 * validateData clears two broadcast properties and delegates to the current panel, saving its name
 * on success. getConditionState maps the broadcast type chosen in the content type step to
 * "email", "sms", "aspWithAdmin" or "aspNoAdmin".
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * This is the container to hold the data source panels for the broadcast wizard,
 * one of which is shown at a time as chosen in a combo box.
 */
public class DataSourcePanelContainer extends WAPropertyTab implements ActionListener {

	
	private static final long serialVersionUID = 1L;
	private JLabel m_header;
	private JSeparator m_separator;

	private WAPanel m_panel;
	private JLabel m_source_label;
	private JComboBox m_source_selector = null;
	private Properties m_props;
	private NewBroadcastInfo newBroadcast;
	private BroadcastWizard m_wizard;
	/**
	 * Set by the combo listener and by the saved-name match in layoutWidgets; validateData
	 * delegates to it.
	 */
	private DataSourcePanel m_current_dp = null;
	private JPanel m_card_panel = new JPanel();
	private CardLayout m_card_layout = new CardLayout();

	public DataSourcePanelContainer(BroadcastWizard wizard) {
		m_wizard = wizard;
		newBroadcast = wizard.getNewBroadcast();
		m_props = EmailServerClientUtils.getProperties();
		initialize();
		layoutWidgets();
	}

	protected void initialize() {
		m_header = new JLabel(m_props.getProperty("BroadcastSource.txt"));
		m_header.setPreferredSize(new Dimension(500, 90));
		m_separator = new JSeparator();
		m_separator = new JSeparator();
		Dimension dim = m_separator.getPreferredSize();
		// Keeps the separator's default height and forces only its width to 460.
		dim.width = 460;
		m_separator.setPreferredSize(dim);
		m_panel = new WAPanel();
		m_source_label = new JLabel(m_props.getProperty("TableStructureSource.txt"));
		m_source_selector = new JComboBox();
		dim = m_source_selector.getPreferredSize();
		dim.width = 100;
		m_source_selector.setPreferredSize(dim);
		// The listener is attached before layoutWidgets adds items, so the first addItem selects
		// entry 0 and runs actionPerformed, making that source current.
		m_source_selector.addActionListener(this);
	}

	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_source_label, c);

		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// A weighty of 10 gives the selector row most of the spare vertical space.
		c.weighty = 10.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_source_selector, c);

		m_card_panel.setLayout(m_card_layout);

		Vector v = m_wizard.getDataSources();
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_card_panel, c);
		for (int i = 0; i < v.size(); i++) {
			DataSourcePanel dp = (DataSourcePanel) m_wizard.getDataSources().get(i);
			// Each panel gets a fixed 460x260 preferred size and is added as a card under the same
			// name the combo shows. With duplicate names, show(name) reaches only one of them.
			dp.setPreferredSize(new Dimension(460, 260));
			m_card_panel.add(dp.getSourceName(), dp.getPanel());
			m_source_selector.addItem(dp.getSourceName());
		}
		// Needs at least one data source; the first one's name is the default when no preference
		// has been saved.
		DataSourcePanel dp = (DataSourcePanel) m_wizard.getDataSources().get(0);
		String p = WizardPreferences.m_prefs.get("LastSourcePanel", dp.getSourceName());
		m_card_layout.show(m_card_panel, p);

		// Matching ignores case and does not stop at the first hit, so the last match wins. With
		// no match, the selection and current panel stay as the first addItem left them.
		for (int i = 0; i < v.size(); i++) {
			dp = (DataSourcePanel) m_wizard.getDataSources().get(i);
			if (p.equalsIgnoreCase(dp.getSourceName())) {
				m_source_selector.setSelectedIndex(i);
				m_current_dp = dp;
			}
		}

		add(m_panel);

		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		m_card_panel.setBorder(etched);

	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();

		if (obj == m_source_selector) {
			// The index lines up with the Vector because items were added in that same order.
			int pos = m_source_selector.getSelectedIndex();
			Vector v = m_wizard.getDataSources();
			DataSourcePanel dp = (DataSourcePanel) v.get(pos);

			m_card_layout.show(m_card_panel, dp.getSourceName());
			m_current_dp = dp;
		}
	}

	public void onNext() {
		m_wizard.fireNewBroadcastChangedListener("DataSource");
	}

	public boolean validateData() {
		// Both keys are removed before delegating, so only the chosen panel, or a later step, can
		// set them again. UserSourcePanel is set by ContentTypePanel.getConditionState.
		m_wizard.getNewBroadcast().getBroadcastProperties().remove("DistributionList");
		m_wizard.getNewBroadcast().getBroadcastProperties().remove("UserSourcePanel");
		boolean validate = m_current_dp.validateData();
		if (validate) {
			WizardPreferences.m_prefs.put("LastSourcePanel", m_current_dp.getSourceName());
			// When an ASP provider is on the broadcast, listeners also get an "AspType" change.
			if (newBroadcast.getAspProvider() != null)
				m_wizard.fireNewBroadcastChangedListener("AspType");

		}

		return validate;
	}

	public String getHelpTopic() {
		return this.getClass().getName();
	}

	public String getConditionState() {
		// The type is compared with the localized names, ignoring case; anything else is treated
		// as an ASP type. Example: a provider with two admin parameters returns "aspWithAdmin",
		// one with none returns "aspNoAdmin", and no provider or a thrown exception returns
		// "email".
		if (newBroadcast.getBroadcastType().equalsIgnoreCase(m_props.getProperty("Static.txt"))||newBroadcast.getBroadcastType().equalsIgnoreCase(m_props.getProperty("MultiChannel.txt"))|| newBroadcast.getBroadcastType().equalsIgnoreCase(m_props.getProperty("Dynamic.txt"))) {
			return "email";
		}else if (newBroadcast.getBroadcastType().equalsIgnoreCase(m_props.getProperty("SMS.txt"))){
			return "sms";
		}
		AspProvider p = newBroadcast.getAspProvider();
		try {
			if (p == null)
				return "email";
			if (p.getAdminParms().size() > 0) {
				return "aspWithAdmin";
			} else
				return "aspNoAdmin";
		} catch (Exception e) {
			e.printStackTrace();
			return "email";
		}
	}
}
