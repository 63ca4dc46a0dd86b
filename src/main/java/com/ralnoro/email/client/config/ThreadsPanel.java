/*
 * Edits three thread limits (context, static and spooler) held by a BulkEmailServerConfig, using
 * one spinner each inside an inner grid panel. Both constructors run the same three steps:
 * initialize sets the label texts and panel size, layoutWidgets places labels and spinners, and
 * populate then loads the counts into new spinner models. doOK writes the spinner values back into
 * the config. storeValues instead copies them into a NewConfigInfo and notifies the wizard, so it
 * needs the wizard constructor.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerConfig;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class ThreadsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	private JLabel m_theads_label = new JLabel();
	
	private JLabel m_contextmax_label = new JLabel();
	private JSpinner m_context = new JSpinner();
	/**
	 * Built in populate and installed on m_context. Before populate runs, the spinner holds its
	 * default model.
	 */
	private SpinnerNumberModel contextSpinnerModel;
	
	private JLabel m_staticmax_label = new JLabel();
	private JSpinner m_static = new JSpinner();
	private SpinnerNumberModel staticSpinnerModel;
	
	private JLabel m_spooler_max_label = new JLabel();
	private JSpinner m_spooler = new JSpinner();
	private SpinnerNumberModel spoolerSpinnerModel;
	
	private JPanel m_panel = new JPanel();

	/**
	 * Only the config constructor can leave this null. In that case populate falls back to
	 * defaults, but doOK then fails.
	 */
	private BulkEmailServerConfig m_config = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	/**
	 * Stays null with the config constructor, so validateData and storeValues work only after the
	 * wizard constructor.
	 */
	private BulkEmailConfigWizard m_wizard = null;
	
	public ThreadsPanel(BulkEmailConfigWizard wizard)
	{
		m_wizard = wizard;
		// The panel edits the wizard's own config object, so doOK writes straight into it.
		m_config = wizard.getServerConfigObject();
		initialize();
		layoutWidgets();
		// Runs after layoutWidgets, so the spinners are already placed. setModel swaps the model
		// on those same components, and the layout needs no change.
		populate();
	}
	
	public ThreadsPanel(BulkEmailServerConfig config)
	{
		m_config = config;
		initialize();
		layoutWidgets();
		populate();
	}
	
	protected void initialize()
	{
		// The size goes on the inner panel, not on this one. Under this panel's default FlowLayout
		// it stays at 500 by 250.
		m_panel.setPreferredSize(new Dimension(500,250));
		
		m_theads_label.setText(m_props.getProperty("MaximumThreads.txt"));
		m_contextmax_label.setText(m_props.getProperty("DynamicMaxThread.txt"));
		m_staticmax_label.setText(m_props.getProperty("StaticMaxThread.txt"));

		m_spooler_max_label.setText(m_props.getProperty("SpoolerMaxThread.txt"));
	}

	@SuppressWarnings("boxing")
	private void populate()
	{
		
		if(m_config != null)
		{
			
			// SpinnerNumberModel throws IllegalArgumentException unless 1 <= value <= 1000. A
			// stored thread count outside that range fails here.
			contextSpinnerModel = new SpinnerNumberModel(Integer.valueOf(m_config.getContextMaxThreads()),Integer.valueOf(1), Integer.valueOf(1000), Integer.valueOf(1));
			// Step 1 means the arrows change the count one thread at a time.
			m_context.setModel(contextSpinnerModel);
			
			staticSpinnerModel = new SpinnerNumberModel(Integer.valueOf(m_config.getStaticMaxThreads()),Integer.valueOf(1), Integer.valueOf(1000), Integer.valueOf(1));
			m_static.setModel(staticSpinnerModel);
			
			spoolerSpinnerModel = new SpinnerNumberModel(Integer.valueOf(m_config.getSpoolerThreads()),Integer.valueOf(1), Integer.valueOf(1000), Integer.valueOf(1));
			m_spooler.setModel(spoolerSpinnerModel);
			
		}
		else
		{
			// Without a config, every count defaults to 10 within the range 1..1000.
			contextSpinnerModel = new SpinnerNumberModel(Integer.valueOf(10),Integer.valueOf(1), Integer.valueOf(1000), Integer.valueOf(1));
			m_context.setModel(contextSpinnerModel);
			
			staticSpinnerModel = new SpinnerNumberModel(Integer.valueOf(10),Integer.valueOf(1), Integer.valueOf(1000), Integer.valueOf(1));
			m_static.setModel(staticSpinnerModel);
			
			spoolerSpinnerModel = new SpinnerNumberModel(Integer.valueOf(10),Integer.valueOf(1), Integer.valueOf(1000), Integer.valueOf(1));
			m_spooler.setModel(spoolerSpinnerModel);
		}
		// Mode 2 disables the static spinner, but doOK still writes its value back.
		if(m_config != null && m_config.getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			// The label is disabled too, so the whole row reads as inactive.
			m_static.setEnabled(false);
			m_staticmax_label.setEnabled(false);
		}
	}
	
	@SuppressWarnings("boxing")
	protected void layoutWidgets()
	{
		
		int row = 0;
		// The spinner column gets weight 30 against 1 for the labels, so it takes 30/31 of the
		// extra width.
		int heavy = 30;
		
		// One constraints object is reused for every add. GridBagLayout copies the constraints on
		// each add, and every field is reset before each use, so no setting leaks from one row to
		// the next.
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());

		// Rows start at 1. The heading spans both columns.
		row++;
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_theads_label, c);
	
		row++;
		// Labels get weight 1 and spinners get weight heavy, so almost all extra width goes to the
		// spinners.
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_contextmax_label, c);
		
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_context, c);
		
		// The static row is shown only when the system property StaticEmailSupported is "true". If
		// it is hidden, m_static keeps its model value, and doOK and storeValues still use it.
		if(Boolean.getBoolean("StaticEmailSupported"))
		{
			row++;
			c.weightx = 1.0;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 5, 0, 5);
			m_panel.add(m_staticmax_label, c);
			
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 5, 0, 5);
			m_panel.add(m_static, c);	
		}
		
		// The row number depends on the static row. Hidden, the rows are 1, 2, 3 with the spooler
		// on 3. Shown, they are 1, 2, 3, 4 with the spooler on 4.
		row++;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_spooler_max_label, c);
		
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 5, 0, 5);
		m_panel.add(m_spooler, c);
		
		// Only the inner panel is added. The labels and spinners reach this component through it.
		add(m_panel);
	}

	/**
	 * Uses m_wizard, which only the wizard constructor sets.
	 */
	public boolean validateData()
	{
		// Always returns true. The spinner models already keep each count within 1..1000, so there
		// is nothing else to check.
		m_wizard.fireNewConfigChangedListener("Threads");
		
		return true;
	}

	/**
	 * Also needs the wizard constructor. The spinner values are Integers, and they round-trip
	 * through their string form.
	 */
	public void storeValues(NewConfigInfo newConfig)
	{
		newConfig.setThreadContextMax(Integer.valueOf(m_context.getValue().toString()));
		newConfig.setThreadStaticMax(Integer.valueOf(m_static.getValue().toString()));
		newConfig.setSpoolerThreads(Integer.valueOf(m_spooler.getValue().toString()));
		
		// The event name differs from the "Threads" name that validateData fires.
		m_wizard.fireNewConfigChangedListener("Dynamic");
	}
	
	/**
	 * Needs a non-null m_config. With the wizard constructor it comes from the wizard.
	 */
	public void doOK()
	{
		// getValue returns the model's committed value, so text still being typed in a spinner
		// field is not written. Each value lies within 1..1000, so the parse cannot fail.
		m_config.setStaticMaxThreads(Integer.valueOf(m_static.getValue().toString()));
		m_config.setContextMaxThreads(Integer.valueOf(m_context.getValue().toString()));
		m_config.setSpoolerThreads(Integer.valueOf(m_spooler.getValue().toString()));
	}
}
