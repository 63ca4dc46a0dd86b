/*
 * Swing panel that edits one server's SAS settings: how jobs run (local batch executable or remote
 * IOM workspace), periodic batch execution, and the output style and graph device. The constructor
 * loads a property snapshot through ServerProperties, then calls initialize, layoutWidgets and
 * initCurrentSettings in that order, because the last one selects items in combo boxes created by
 * the first and so triggers card switching in panels built by the second. A mode combo box flips a
 * CardLayout between the batch card and the IOM card, and the test button probes whichever mode is
 * selected. doOK fetches the server's live properties, rewrites only the keys this panel owns,
 * sends them back and then calls ServerProperties.reset.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.WorkspaceFactory;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Updates SAS preferences
 */
public class SASPanel extends JPanel implements ActionListener
{
	/**
	 * Each field below is set up in initialize or at declaration, placed by layoutWidgets and read
	 * back by doOK; none is replaced after construction.
	 */
	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
	private JLabel m_desc_label = null;
    /**
     * Client-side text resources; every label and dialog string on this panel is looked up here by
     * key.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();
    private JPanel m_top_panel = null;
    private JPanel m_middle_panel = null;
    private JPanel m_bottom_panel = null;
    private JLabel m_styles_label = null;
    private JComboBox m_styles = null;
    private JLabel m_dev_label = null;
    private JComboBox m_devices = null;
    private JLabel m_mode_label = null;
    private JComboBox m_mode_cbox = null;
    private JLabel m_path_label = null;
    /**
     * Holds the batch SAS executable path; it is trimmed before being tested or saved.
     */
    private JTextArea m_path_field = new JTextArea();
	private JScrollPane m_path_sp = new JScrollPane(m_path_field);
    private JPanel m_batch_panel = new JPanel();
    private JPanel m_iom_panel = new JPanel();
    private JButton m_test_button = null;
    private JLabel m_server_label = null;
    private JLabel m_user_label = null;
    private JLabel m_password_label = null;
    /**
     * Holds the IOM server as "host" or "host:port"; doTest and doOK both split it on ':'.
     */
    private JTextField m_server_field = new JTextField(32);
    private JTextField m_user_field = new JTextField(32);
    private JPasswordField m_password_field = new JPasswordField();
    /**
     * When checked, enables the interval spinner and its label; actionPerformed keeps them in step
     * for every event.
     */
    private JCheckBox m_auto_cb = new JCheckBox();
    private JLabel m_delay_label = new JLabel();
    /**
     * Interval between periodic batch runs, in minutes; converted to and from the stored
     * milliseconds.
     */
    private JSpinner m_delay = new JSpinner();
	private CardLayout m_card_layout = new CardLayout();
	private JPanel m_whole_panel = null;
	/**
	 * Base size used only to derive the preferred size of the path scroll pane in layoutWidgets.
	 */
	private int width = 500;
	private int height = 420;
	private JPanel m_card_panel = new JPanel();
	/**
	 * Snapshot read once in the constructor and used only to seed the widgets; doOK does not write
	 * to it.
	 */
	private Properties m_server_properties = new Properties();
	
    /**
     * C'tor
     * @param server the server whose SAS settings are edited
     */
	public SASPanel(BulkEmailServer server)
	{
		// The server reference must be set before initCurrentSettings, which reads
		// ExecuteBatchJobs through it.
		m_server = server;
		m_server_properties = ServerProperties.getProperties(server);
		
        initialize();
        layoutWidgets();
        this.initCurrentSettings();
	}
    
    /**
     * Creates the widgets, their localized labels and titled etched borders, and registers this
     * panel as listener on the mode combo, test button and periodic checkbox. The mode list's
     * order matters: index 0 means batch and index 1 means IOM throughout the class.
     */
    protected void initialize()
    {
        m_top_panel = new JPanel();
        m_middle_panel = new JPanel();
        m_whole_panel = new JPanel();
        
        m_mode_cbox = new JComboBox();
        m_mode_cbox.addItem(m_props.getProperty("Config.SAS.Batch.txt"));
        m_mode_cbox.addItem(m_props.getProperty("Config.SAS.IOM.txt"));
        m_desc_label = new JLabel(m_props.getProperty("Config.SAS.Desc.txt"));
        m_mode_label = new JLabel(m_props.getProperty("Config.SAS.Context.txt"));
        // Registered before initCurrentSettings runs, so the selection made there fires
        // actionPerformed and shows the matching card.
        m_mode_cbox.addActionListener(this);
        
        Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("Config.SAS.ContextOptions.txt"));
        m_top_panel.setBorder(modeBorder);
        
        m_bottom_panel = new JPanel();
        etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("Config.SAS.OutputOptions.txt"));
        m_bottom_panel.setBorder(modeBorder);
        
        etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("Config.SAS.ExecutionOptions.txt"));
        m_middle_panel.setBorder(modeBorder);
       
        m_path_label = new JLabel(m_props.getProperty("Config.SAS.CommandLine.txt"));
       
        m_server_label = new JLabel(m_props.getProperty("Config.SAS.Server.txt"));
        m_password_label = new JLabel(m_props.getProperty("Config.SAS.Password.txt"));
        m_user_label = new JLabel(m_props.getProperty("Config.SAS.User.txt"));
        
        m_test_button = new JButton(m_props.getProperty("Config.SAS.Test.txt"));
        m_test_button.addActionListener(this);
        
        // The style names are used verbatim as the ODS style saved by doOK, and
        // initCurrentSettings matches them case-insensitively.
        m_styles_label = new JLabel(m_props.getProperty("Config.SAS.Style.txt"));
        m_styles = new JComboBox();
        m_styles.addItem("Analysis");
        m_styles.addItem("Astronomy");
        m_styles.addItem("Banker");
        m_styles.addItem("Blockprint");
        m_styles.addItem("Convention");
        m_styles.addItem("Curve");
        m_styles.addItem("Education");
        m_styles.addItem("Electronics");
        m_styles.addItem("Gears");
        m_styles.addItem("Magnify");
        m_styles.addItem("Money");
        m_styles.addItem("RSVP");
        m_styles.addItem("Science");
        m_styles.addItem("Sketch");
        m_styles.addItem("Statistical");
        m_styles.addItem("Torn");
        m_styles.addItem("normal");
        m_styles.addItem("sasweb");
        m_styles.addItem("sasweb2");
        
        m_dev_label = new JLabel(m_props.getProperty("Config.SAS.Device.txt"));
        // Order matters: doOK maps index 0, 1 and anything else to the activex, java and gif
        // device settings.
        m_devices = new JComboBox();
        m_devices.addItem("ActiveX");
        m_devices.addItem("Java");
        m_devices.addItem("GIF");
        
        m_delay_label.setText(m_props.getProperty("Config.SAS.Between.txt"));
        m_auto_cb.setText(m_props.getProperty("Config.SAS.Periodic.txt"));
        m_auto_cb.addActionListener(this);
        // Default 60 minutes, range 1 to 9999999, step 5.
        SpinnerNumberModel autocheckModel = new SpinnerNumberModel(new Integer(60), new Integer(1), new Integer(9999999), new Integer(5));
        m_delay.setModel(autocheckModel);
     }
    
    /**
     * Copies the stored property snapshot into the widgets, choosing the mode by whether a
     * WorkspaceHost key exists.
     */
    private void initCurrentSettings()
    {
    	// Missing key falls back to a fixed default install path.
    	String path = m_server_properties.getProperty("SASExePath", "C:\\Program Files\\SAS\\SASFoundation\\9.2\\SAS.EXE");
    	m_path_field.setText(path);
    	
    	// doOK removes WorkspaceHost when batch mode is saved, so the presence of this key is what
    	// records IOM mode.
    	if (m_server_properties.containsKey("WorkspaceHost"))
    	{    		
    		String server = m_server_properties.getProperty("WorkspaceHost");
    		String port = m_server_properties.getProperty("WorkspacePort", "8591");
    		// Rebuilt as "host:port" so the same split logic in doOK and doTest recovers both
    		// parts; a missing port shows as 8591.
    		m_server_field.setText(server + ":" + port);
    		String user = m_server_properties.getProperty("WorkspaceUser", "");
    		m_user_field.setText(user);
    		
    		String pass = m_server_properties.getProperty("WorkspacePassword", "");
   			m_password_field.setText(pass);
    		m_mode_cbox.setSelectedIndex(1);
    	}
    	else
    	{
    		m_mode_cbox.setSelectedIndex(0);
    	}
    	
    	// Case-insensitive scan where the last match wins; if nothing matches, index 0
    	// ("Analysis") is chosen, not the Convention default.
    	String style = m_server_properties.getProperty("ODSStyle", "Convention");
        int len = m_styles.getItemCount();
        int selpos = 0;
        for (int i=0; i<len; i++)
        {
        	Object o = m_styles.getItemAt(i);
        	if (o.toString().equalsIgnoreCase(style))
        		selpos = i;
        }
        
    	m_styles.setSelectedIndex(selpos);
    	
    	// Matching is case-insensitive because doOK stores lowercase names such as "activex" while
    	// the list shows "ActiveX".
    	String device = m_server_properties.getProperty("AdapterGraphDevice", "ActiveX");
        len = m_devices.getItemCount();
        selpos = 0;
        for (int i=0; i<len; i++)
        {
        	Object o = m_devices.getItemAt(i);
        	if (o.toString().equalsIgnoreCase(device))
        		selpos = i;
        }
        
        m_devices.setSelectedIndex(selpos);
      
    	boolean batchEnabled = ServerProperties.getBoolean(m_server, "ExecuteBatchJobs");
    	// Stored in milliseconds; the default 3600000 divided by 60000 gives 60 minutes, and
    	// integer division drops any remainder below a minute.
    	long period = Long.parseLong(m_server_properties.getProperty("BatchJobInterval", "3600000"));
    	period /= (60*1000); // minutes
    	m_delay.setValue(new Integer( (int)period));
    	m_auto_cb.setSelected(batchEnabled);
    	m_delay.setEnabled(m_auto_cb.isSelected());
    	m_delay_label.setEnabled(m_auto_cb.isSelected());
    }
        
    /**
     * Builds four GridBag sub-panels and stacks them into m_whole_panel. One GridBagConstraints
     * object is reused for every add, so any field a block does not set keeps the previous block's
     * value.
     */
    protected void layoutWidgets() 
    {
    	int row;
        GridBagConstraints c = new GridBagConstraints();

        /*
         * Output options panel
         */
        m_bottom_panel.setLayout(new GridBagLayout());
        
        // Row 0 of the output panel: style label, style combo, device label, device combo, with
        // the combos weighted 5 to 1 over their labels so they take most of the extra width.
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,5,5);
        m_bottom_panel.add(m_styles_label, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 5.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,5,5);
        m_bottom_panel.add(m_styles, c);
        
        c.gridx = 2;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,5,5);
        m_bottom_panel.add(m_dev_label, c);
        
        c.gridx = 3;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 5.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,5,5);
        m_bottom_panel.add(m_devices, c);
        
        /*
         * IOM panel
         */
        m_iom_panel.setLayout(new GridBagLayout());
        
        // weightx is not set in this or the next three sections, so they all inherit 5.0 from the
        // device combo above; reordering these blocks changes horizontal stretching.
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,0,5);
        m_iom_panel.add(m_server_label, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,0,5);
        m_iom_panel.add(m_server_field, c);
     
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,0,5);
        m_iom_panel.add(m_user_label, c);
        
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,0,5);
        m_iom_panel.add(m_user_field, c);
        
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,0,5);
        m_iom_panel.add(m_password_label, c);
        
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,0,5);
        m_iom_panel.add(m_password_field, c);
        
        
        /*
         * Periodic panel
         */
        m_middle_panel.setLayout(new GridBagLayout());
        
        // Rows start at 1 here; GridBagLayout leaves empty row 0 with no height, so the checkbox
        // is effectively the first row.
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0,5,0,5);
        m_middle_panel.add(m_auto_cb, c);
        
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        // Left inset of 25 indents the interval label under the checkbox.
        c.insets = new Insets(0,25,5,5);
        m_middle_panel.add(m_delay_label, c);
        
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0,5,5,5);
        m_middle_panel.add(m_delay, c);
        
          
        /*
         * Batch server panel
         */
        m_batch_panel.setLayout(new GridBagLayout());
        
        c.gridx = 0;
        c.gridy = 0;
        // Spans four columns so the label and path area take the card's full width.
        c.gridwidth = 4;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,5,0,5);
        m_batch_panel.add(m_path_label, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 4;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,5);
        m_batch_panel.add(m_path_sp, c);
        
        /*
         * top panel
         */
        m_top_panel.setLayout(new GridBagLayout());
             
        // 500 * 0.95 = 475 wide and 420 * 0.15 = 63 high, giving the path area a few visible
        // lines.
        m_path_sp.setPreferredSize(new Dimension((int)(width * .95), (int) (height * .15)));
        
        m_top_panel.setLayout(new GridBagLayout());
        
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,10,0,5);
        m_top_panel.add(m_mode_label, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,5);
        m_top_panel.add(m_mode_cbox, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 4;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,5);
        // The card panel sits under the mode selector; both cards are added to it below, and
        // actionPerformed picks which one is visible.
        m_top_panel.add(m_card_panel, c);
        
        m_card_panel.setLayout(m_card_layout);
        // The names "batch" and "iom" must match the strings actionPerformed passes to
        // CardLayout.show.
        m_card_panel.add(m_batch_panel,"batch");
        m_card_panel.add(m_iom_panel,"iom");
        
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5,5,5,5);
        m_top_panel.add(m_test_button, c);
        /*
         * overall panel constraints
         */
        m_whole_panel.setLayout(new GridBagLayout());
        
        // Rows of the whole panel, top to bottom: description, separator, instructions, mode
        // panel, periodic panel, output panel; row is advanced after each add.
        row=0;
       /*
        * layout the overall panel
        */
        int leftOffset = 15;
        int bottomOffset = 10;
  
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,leftOffset,bottomOffset,5);
        m_whole_panel.add(m_desc_label, c);
        row++;
        
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,leftOffset,bottomOffset,5);
        JSeparator m_separator = new JSeparator();
        m_separator.setForeground(m_whole_panel.getForeground());
        m_whole_panel.add(m_separator,c);
        row++;
        
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10,leftOffset,bottomOffset,5);
        m_whole_panel.add(new JLabel(m_props.getProperty("Config.SAS.Instructions.txt")), c);
        row++;
        
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        // Heavier horizontal weight for the mode panel than the other rows.
        c.weightx = 10.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,leftOffset,0,5);
        m_whole_panel.add(m_top_panel, c);
        row++;
        
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,leftOffset,0,5);
        m_whole_panel.add(m_middle_panel, c);
        row++;
         
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,leftOffset,0,5);
        m_whole_panel.add(m_bottom_panel, c);
        
        
        // The assembled panel is the single child of this panel.
        add(m_whole_panel);
    }  
    
    /**
     * Checks the selected mode's settings from the current widget values, not the saved ones, and
     * reports success as a boolean. With prompt set, an information dialog is shown on success and
     * an exception dialog on failure; any exception from either branch yields false.
     */
    private boolean doTest(boolean prompt)
    {
    	try
    	{
    		int pos = m_mode_cbox.getSelectedIndex();
    		if (pos == 0)
    		{
    			// Batch mode: asks the server to run its remote verifySASInstallation with the
    			// trimmed path, passing parallel vectors of parameter types and values.
    			String path = m_path_field.getText();
    			path = path.trim();
    			Vector sig = new Vector();
    			Vector parms = new Vector();
    			sig.add(String.class);
    			parms.add(path);
    			m_server.invokeRemoteMethod("com.ralnoro.email.server.BulkEmailUtils","verifySASInstallation", sig, parms);
    		}
    		else
    		{
    	    	Properties serverProperties = new Properties();
    	    	
    	    	// "host" gives port 8591, "host:9000" gives port 9000; a value with more than one
    	    	// colon such as "a:b:c" also falls back to 8591 with host "a".
    	    	String[] split = m_server_field.getText().split(":");
    			String server = split[0];
    			String port = "8591";
    			if ((split.length == 2) && (split[1] != null))
    				port = split[1];
    			
    	    	serverProperties.put("host",server);
    	    	serverProperties.put("port",port);
    	 		// The protocol is always "bridge", matching what doOK stores as WorkspaceProtocol.
    	 		serverProperties.put("protocol","bridge");
    	 		serverProperties.put("userName",m_user_field.getText());
    	 		serverProperties.put("password",new String(m_password_field.getPassword()));
    	 	
    			WorkspaceFactory wfactory = new WorkspaceFactory();
    	        IWorkspace workspace = wfactory.createWorkspaceByServer(serverProperties);
    	        // The workspace is opened only to prove the connection works and is closed at
    	        // once.
    	        workspace.Close();
    		}
    		
    		if (prompt)
    			JOptionPane.showMessageDialog(this ,m_props.getProperty("SASConnectionWorked.txt"),
    					m_props.getProperty("Note.txt"),JOptionPane.INFORMATION_MESSAGE);
    		return true;
    	}
    	catch (Exception e)
    	{
    		if (prompt)
    			EmailServerClientUtils.postExceptionDialog(this,e);
    		return false;
    	}
   	
    }
    /* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) 
	{
		// Mode changes swap the visible card; the test button runs doTest with dialogs; the
		// checkbox only reaches the enable logic at the end.
		if (e.getSource() == m_mode_cbox)
		{
			int pos = m_mode_cbox.getSelectedIndex();
			if (pos == 0)
			{
				m_card_layout.show(m_card_panel,"batch");
			}
			else
			{
				m_card_layout.show(m_card_panel,"iom");
			}
			
		}
		else if (e.getSource() == m_test_button)
		{
			doTest(true);
		}
  		// Runs for every event source, keeping the interval widgets enabled only while periodic
  		// execution is checked.
  		m_delay.setEnabled(m_auto_cb.isSelected());
    	m_delay_label.setEnabled(m_auto_cb.isSelected());

	}
	
	/**
	 * Validate the data
	 * @return true if the data is valid
	 */
	public boolean validateData()
	{
        return true;
	}
	
    /**
     * Persists current settings
     * @return true if persist succeeded
     */
    public boolean doOK()
    {
    	// Writes the widget values into the server's current properties and sends them back; on
    	// any exception it shows a dialog and returns false, leaving the server properties
    	// unchanged if the failure came before setServerProperties.
    	try
    	{
    		// Fetched fresh from the server rather than reusing m_server_properties, so keys this
    		// panel does not touch are sent back as they are.
    		Properties currentProperties = m_server.getServerProperties();
    		
    		int pos = m_mode_cbox.getSelectedIndex();
    		if (pos == 0)
    		{
        		// Removing every Workspace key is what makes initCurrentSettings reopen in batch
        		// mode next time.
        		currentProperties.remove("WorkspaceHost");
        		currentProperties.remove("WorkspaceUser");
        		currentProperties.remove("WorkspacePassword");
        		currentProperties.remove("WorkspaceProtocol");
        		currentProperties.remove("WorkspacePort");
        		currentProperties.setProperty("SASExePath", m_path_field.getText().trim());
    		}
    		else
    		{
    			// Same host:port split as doTest: no colon or more than one colon stores port
    			// 8591.
    			String[] split = m_server_field.getText().split(":");
    			String server = split[0];
    			String port = "8591";
    			if ((split.length == 2) && (split[1] != null))
    				port = split[1];
    			
    			// The host and user are trimmed, but the password is saved exactly as typed.
    			currentProperties.setProperty("WorkspaceHost",server.trim());
        		currentProperties.setProperty("WorkspaceUser",m_user_field.getText().trim());
        		currentProperties.setProperty("WorkspacePassword",new String(m_password_field.getPassword()));
        		currentProperties.setProperty("WorkspaceProtocol","bridge");
        		currentProperties.setProperty("WorkspacePort",port);	
    		}
    		
    		boolean batchEnabled = m_auto_cb.isSelected();
    		currentProperties.setProperty("ExecuteBatchJobs", Boolean.toString(batchEnabled));
    		if (batchEnabled)
    		{
    			// Minutes become milliseconds: 60 becomes 60 * 60 * 1000 = 3600000. When periodic
    			// execution is off, the previously stored interval is left untouched.
    			long period = Long.parseLong(m_delay.getValue().toString());
    			period =  (period *60)*1000;
    			currentProperties.setProperty("BatchJobInterval", Long.toString(period));
    			// The placeholder strings are passed through the server's getGroupReportURL, and
    			// the results become the batch job user and password; the password result is
    			// URL-decoded as UTF-8 first.
    			String user = "{1}";
    			user = m_server.getGroupReportURL(user,null);
    			String password = "{2}";
    			password = m_server.getGroupReportURL(password,null);
    			password = URLDecoder.decode(password,"UTF-8");
    			currentProperties.setProperty("BatchJobUser", user);
    			currentProperties.setProperty("BatchJobPassword", password);
    				
    		}
    		else
    		{
    			// With periodic runs off, the stored batch job credentials are dropped while
    			// ExecuteBatchJobs records false.
    			currentProperties.remove("BatchJobUser");
    			currentProperties.remove("BatchJobPassword");
    			
    		}
    		
    		String style = m_styles.getSelectedItem().toString();
       		// The style is written twice: as the ODS option string, for example
       		// "style=Convention", and as the plain name initCurrentSettings reads back.
       		currentProperties.setProperty("AdapterODSOptions", "style=" + style);
       		currentProperties.setProperty("ODSStyle", style);
       		
       		// Each device choice sets the file extension, MIME type and device name together;
       		// ActiveX and Java both produce HTML, GIF produces an image.
       		if (m_devices.getSelectedIndex() == 0)
       		{
           		currentProperties.setProperty("AdapterGraphExtension", "html");
           		currentProperties.setProperty("AdapterGraphMimeType", "text/html");
           		currentProperties.setProperty("AdapterGraphDevice", "activex");
       		}
       		else if (m_devices.getSelectedIndex() == 1)
       		{
       			currentProperties.setProperty("AdapterGraphExtension", "html");
       			currentProperties.setProperty("AdapterGraphMimeType", "text/html");
       			currentProperties.setProperty("AdapterGraphDevice", "java");
       		}
       		else
       		{
       			currentProperties.setProperty("AdapterGraphExtension", "gif");
       			currentProperties.setProperty("AdapterGraphMimeType", "image/gif");
       			currentProperties.setProperty("AdapterGraphDevice", "gif");
       		}
       			
       		m_server.setServerProperties(currentProperties);
       		// Called after the new properties are sent, so later ServerProperties lookups for this
       		// server are not left on values from before the save.
       		ServerProperties.reset(m_server);
    	}
        catch(Exception ex)
            {
                EmailServerClientUtils.postExceptionDialog(this,ex);
                return false;
            }
            return true;
    }
    

}
