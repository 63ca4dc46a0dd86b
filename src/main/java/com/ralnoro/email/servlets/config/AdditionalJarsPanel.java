/*
 * A wizard tab where the user picks jar files and builds a list of their paths. jarVector backs
 * the JList directly, so the Add and Remove buttons edit that Vector and then refresh the list.
 * The Remove button is enabled only while at least one entry is selected. On onNext the same
 * Vector is handed to ConfigurationInfo.setAdditionalJars, and the wizard is told with the
 * "JarSelection" key.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.FileTypeFilter;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AdditionalJarsPanel extends WAPropertyTab implements ActionListener, ConfigChangeListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;

	private WAPanel m_panel;

	private JLabel m_header;

	private JSeparator m_separator;

	private JLabel  m_jarLabel;
  
	private JList   m_jarList;
	private JButton addJar_button;
  private JButton remove_button;
  private JScrollPane scrollPane;

	private Properties m_props;

	private ServletConfigurationWizard m_wizard;
	private ConfigurationInfo          m_info;
	/**
	 * Shared by the JList and, after onNext, by ConfigurationInfo. Edits made here afterwards also
	 * change what the configuration holds.
	 */
	private Vector                     jarVector = new Vector();

	public AdditionalJarsPanel(ServletConfigurationWizard wizard)
	{
		super();

		m_wizard = wizard;
		m_props = ServletUtils.getProperties();
		// ConfigurationInfo comes from the wizard, so every tab of that wizard works on one shared
		// object.
		m_info = wizard.getServletConfigurationInfo();

		m_props = ServletUtils.getProperties();

		// Widget initialization and layout
		initialize();
		layoutWidgets();
	}

	protected void initialize()
	{
		m_panel = new WAPanel();

		m_header = new JLabel(m_props.getProperty("JarHeader.txt"));
		m_header.setPreferredSize(new Dimension(450, 80));

		m_separator = new JSeparator();

    m_jarLabel = new JLabel(m_props.getProperty("Jar.txt"));
    
		// A JList built over a Vector is not told when the Vector changes, so each edit below
		// calls updateUI to repaint.
		m_jarList = new JList(jarVector);
		scrollPane = new JScrollPane(m_jarList);
		scrollPane.setPreferredSize(new Dimension(300, 225));
		m_jarList.addListSelectionListener(this);
    addJar_button = new JButton(m_props.getProperty("AddJar.txt"));
    addJar_button.addActionListener(this);
    remove_button = new JButton(m_props.getProperty("Remove.txt"));
    remove_button.addActionListener(this);
	}

	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout(new GridBagLayout());
		
		//Header Panel
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);
		
		// Separator
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator,c);
		
		// Jar Label
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(25, 0, 5, 0);
		m_panel.add(m_jarLabel, c);
		
	  //Jar selection panel

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, 5, 5, 0);
		m_panel.add(scrollPane, c);

    
    //Add Jar button
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.NORTH;
    c.weighty = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, 5, 5, 0);
    m_panel.add(addJar_button, c);

    //Remove button
    c.gridx = 1;
    c.gridy = 4;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.NORTH;
    c.weighty = 10;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, 5, 5, 0);
    m_panel.add(remove_button, c);
    
		add(m_panel);
    // Nothing is selected at start, so Remove begins disabled. valueChanged keeps it in step
    // afterwards.
    remove_button.setEnabled(false);
	}

  private void setRemoveButtonState()
  {
    int[] idx = m_jarList.getSelectedIndices();
    if (idx.length == 0)
    {
      remove_button.setEnabled(false);
    }
    else
    {
      remove_button.setEnabled(true);
    }
  }

  public void valueChanged(ListSelectionEvent e)
  {
    setRemoveButtonState();
  }
  
	public void onNext()
	{
		// Passes the live Vector, not a copy.
		m_info.setAdditionalJars(jarVector);		
		m_wizard.fireConfigChangedListener("JarSelection");
	}

  public void actionPerformed(ActionEvent e)
  {
    Object obj = e.getSource();
    if (obj == addJar_button )
    { 
      int returnVal = 0;
      String uFile = null;

      FileTypeFilter filter = new FileTypeFilter("jar");
      JFileChooser chooser = new ClientFileChooser(this);
      // The "all files" filter is turned off, so the chooser offers only the jar filter.
      chooser.setAcceptAllFileFilterUsed(false);
      chooser.addChoosableFileFilter(filter);
      chooser.setMultiSelectionEnabled(true);
      // The wizard is the dialog's parent. Multi-selection lets one approval add several paths.
      returnVal = chooser.showOpenDialog(m_wizard);
      
      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
        File[] file = chooser.getSelectedFiles();
        for (int i=0; i < file.length; i++)
        {
          File f = file[i];
          uFile= f.getPath();
          if ( uFile != null )
          {
            // Paths are appended in the order the chooser returns them. Duplicates of entries
            // already listed are not filtered out.
            jarVector.add(uFile);
          }
        }
        // The list is refreshed whenever the Vector is non-empty after the approval, even if
        // nothing new was added.
        if (jarVector.size()>0)
        {
          m_jarList.updateUI();
        }
      }
    }
    if (obj == remove_button)
    {
      int[] idx = m_jarList.getSelectedIndices();
      // Indices are removed from highest to lowest so each removal leaves the rest valid. With [1,
      // 3] selected, removing 1 first would shift old entry 3 to index 2.
      for (int i = idx.length - 1; i > -1; i--)
      {
        jarVector.remove(idx[i]);
        m_jarList.updateUI();
      }
    }
  }

  public boolean validateData()
  {
    // This page accepts any list, the empty one included.
    return true;
  }

  public void onConfigUpdated(String val)
  {
  }
  
	public String getHelpTopic()
	{
		// The fully qualified class name serves as the help topic key.
		return this.getClass().getName();
	}

}
