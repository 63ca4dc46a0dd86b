package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BuildInfo;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATextArea;
import com.ralnoro.workspace.plugins.AboutInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * This is an "About" dialog -- a modal dialog that can be 
 * brought up to display information about a project.
 */
public class AboutDialog extends ClientDialog 
           implements AboutInterface {
    private static final long serialVersionUID = 1L;
    protected JLabel nameLabel;
    protected JLabel versionLabel;
    protected WATextArea copyrightTextArea;
    protected JLabel iconLabel;
    protected WATextArea descriptionTextArea;
    protected JScrollPane infoScrollPane;
    protected JList infoList;
    protected Vector additionalInfo;
    protected JButton okBtn;
    protected Properties bundle;
    /**
     * Source of server properties; stays null with the one-argument constructor, in which case
     * _initialize adds no server section to the list.
     */
    protected BulkEmailServer server = null;
    
    /**
     * Constructor for the dialog.
     *
     * @param parent The parent frame
     */
    
    public AboutDialog(Frame parent) {
        super(parent, true);
        // The bundle must be loaded before setTitle and _initialize, because every label, title
        // and accessor reads its text from it; loading it later would fail on a null bundle.
        bundle = EmailServerClientUtils.getProperties();

        setTitle(bundle.getProperty("AboutDialog.Title.txt"));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // Widgets must exist before _layoutWidgets adds them, and pack must follow layout so the
        // packed size reflects the placed components; that size is then used for centering.
        _initialize();
        _layoutWidgets();

        pack();
        setResizable(false);

        // Center the dialog on the screen.
	    //
	    Dimension screenSize = parent.getToolkit().getScreenSize();
	    Dimension dialogSize = getSize();
	    // Centers using the packed size: for a 1920x1080 screen and a 400x300 dialog the location
	    // is (760, 390).
	    setLocation(
	    	(screenSize.width - dialogSize.width) / 2, 
	    	(screenSize.height - dialogSize.height) / 2
	    );
    }
    /**
     * Creates Key Event Handler for the dialog
     */
    protected class cKeyHandler extends KeyAdapter 
	{
		@Override
		public void keyPressed(KeyEvent e) 
		{ 
			// Only Escape is handled: it hides and then disposes the dialog, and every other key
			// falls through to the no-op default.
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) 
			{
				case KeyEvent.VK_ESCAPE:
					setVisible(false);
					dispose();
					break;
				default:
					break;
			} // end switch		
		}// end keyPressed	
    
	}
    public AboutDialog(Frame parent,BulkEmailServer s) {
        super(parent, true);
        
        // The server must be stored before _initialize, which reads it to decide whether to append
        // server properties to the list.
        server = s;
        
        bundle = EmailServerClientUtils.getProperties();

        setTitle(bundle.getProperty("AboutDialog.Title.txt"));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        _initialize();
        _layoutWidgets();
        // Runs after _layoutWidgets because addKeyListeners walks the components already added, so
        // anything added afterwards would not close on Escape. Listeners go on each component
        // because key events reach the focused child, not the dialog itself.
        addKeyListeners(this, new cKeyHandler());

        pack();
        setResizable(false);

        // Center the dialog on the screen.
	    //
	    Dimension screenSize = parent.getToolkit().getScreenSize();
	    Dimension dialogSize = getSize();
	    setLocation(
	    	(screenSize.width - dialogSize.width) / 2, 
	    	(screenSize.height - dialogSize.height) / 2
	    );
    }
      
    /**
     * Initializes the widgets used in the dialog.
     */
    protected void _initialize() {	    
        iconLabel = new JLabel();
        // getImage returns null if the resource cannot be loaded, leaving the label with no icon
        // instead of failing construction.
        iconLabel.setIcon(getImage());
        iconLabel.setMaximumSize(new Dimension(32, 32));

        nameLabel = new JLabel(getFormalName());
        // If getVersion fails it returns an empty string, so the label then shows only the bundle
        // text followed by ": ".
        versionLabel = new JLabel(bundle.getProperty("AboutDialog.Version.txt") + ": " + getVersion());
        copyrightTextArea = new WATextArea(getCopyright());
        // behavior 1: read-only
        copyrightTextArea.setBehavior(1);
        copyrightTextArea.setLineWrap(false);
        copyrightTextArea.setWrapStyleWord(true);
        copyrightTextArea.setFont(nameLabel.getFont());
        descriptionTextArea = new WATextArea(getDescription());
        descriptionTextArea.setBehavior(1);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
            
        okBtn = new JButton(bundle.getProperty("Common.OK.txt"));
        
        // Making OK the default button lets Enter close the dialog through the same listener that
        // disposes it.
        getRootPane().setDefaultButton(okBtn);
        okBtn.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        infoScrollPane = new JScrollPane(
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED                
        );
        infoScrollPane.getViewport().setBackground(Color.white);
        infoScrollPane.setBorder(BorderFactory.createEtchedBorder());
        
        // The list is built only when there is at least one info entry; otherwise the scroll pane
        // stays empty. The getAdditionalInfo in this class always returns ten entries.
        if ((additionalInfo = getAdditionalInfo()) != null &&
            additionalInfo.size() > 0) {
            Object tempObj = additionalInfo.get(0);
            
            infoList = new JList();
            
            DefaultListModel listModel = new DefaultListModel();
            int i;
            
            for (i = 0; i < additionalInfo.size(); i++) {
                tempObj = additionalInfo.get(i);
                // Entries that are not Strings are skipped, so they neither appear nor stop the
                // loop.
                if (tempObj instanceof String)
                    listModel.addElement(tempObj);
            }
            try
            {
            	// Server properties follow the local entries, sorted by key, behind a heading
            	// framed by two blank HTML rows.
            	if(server != null)
            	{
	            	Properties p = server.getServerProperties();
	   	        	Enumeration e = p.keys();
	   	        	Vector victor = new Vector();
	                   while(e.hasMoreElements())
	                   {
	                	   String key = e.nextElement().toString();
	                	   victor.add(key);
	                   }
	                   Collections.sort(victor);
	   	        	
	   	        	listModel.addElement("<html>&nbsp;");
	   	        	listModel.addElement(bundle.getProperty("AboutDialog.ServerProperties.txt"));
	   	        	listModel.addElement("<html>&nbsp;");
	   	        	for(int z=0;z<victor.size();++z)
	   	        	{
	                       String key = victor.get(z).toString();
	                       String v = p.getProperty(key,"");
	                       // mask password values, except for the boolean password options
	                       if(key.toLowerCase().indexOf("password") != -1 && 
                       		   !key.equalsIgnoreCase("SaveLastURLPassword") &&
                       		   !key.equalsIgnoreCase("ShowPasswordText"))
	                    	   v = "******";
	                           
	                       // Values longer than 128 characters are cut to their first 128 so one
	                       // long value cannot widen the list, and a masked value is always six
	                       // characters. For example, a key SmtpPassword shows as
	                       // SmtpPassword:******, while ShowPasswordText shows its real value.
	                       if(v.length() > 128)v = v.substring(0, 128);
	                       String item = key + ":" + v;
	   		        	listModel.addElement(item);
	   	        	}
            	}
   	        }
            catch(Exception e)
            {
        		// A failure talking to the server is only printed; entries added before it stay in
        		// the model, so the dialog still opens with the local details and possibly a
        		// partial server section.
        		e.printStackTrace();
            }
            infoList.setModel(listModel);
            // i is left at the number of local info entries, so the visible height fits those rows
            // and any server rows are reached by scrolling.
            infoList.setVisibleRowCount(i);
            infoScrollPane.getViewport().setView(infoList);
        }
    }
    
    /**
     * Sets up the components on the dialog using GridBagLayout.
     */
    protected void _layoutWidgets() {
        
        // Two grids are used: the content pane holds the icon in column 0 and an inner panel in
        // column 1, with a separator and the OK button below, while the inner panel stacks the
        // text widgets and the info list.
        getContentPane().setLayout(new GridBagLayout());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(12, 12, 6, 12);
        getContentPane().add(iconLabel, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 2.0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(12, 12, 6, 12);
        getContentPane().add(panel, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(nameLabel, gbc);
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // Panel rows step by two (0, 2, 4, 6, 8); the skipped rows hold nothing and GridBagLayout
        // gives them no height, so they only fix the order.
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(versionLabel, gbc);
        
        int ypos = 4;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(copyrightTextArea, gbc);
        ypos += 2;
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(descriptionTextArea, gbc);
        ypos += 2;

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5, 12, 0, 0);
        // Only the info list gets weight in both directions, so any extra space in the panel goes
        // to it.
        panel.add(infoScrollPane, gbc);
        // ypos is now 9 and is reused as a content-pane row: the separator lands in row 9 and the
        // OK button in row 10, below the icon and panel in row 0, with the empty rows between
        // taking no space.
        ypos++;
        
        JSeparator hsep = new JSeparator(JSeparator.HORIZONTAL);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.SOUTH;	
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 12, 0, 12);
        getContentPane().add(hsep, gbc);
        ypos++;
		
		
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(6, 0, 0, 12);
        getContentPane().add(okBtn, gbc);    
    }
        
    /**
     * Accessor for the "image" property.  Note that the
     * underlying class/method/resource must be defined.
     */
    public ImageIcon getImage() {
    	// Loads the icon from a classpath-relative resource path; any exception yields null rather
    	// than stopping the dialog from being built.
    	try{
				ImageIcon ic = new ImageIcon( XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_source_location.gif") );
        		return ic;
    	}
    	catch(Exception e)
    	{
    		return null;
    	}
    }
    
    /**
     * Accessor for the "copyright" property
     */
    public String getCopyright() {
    	return  bundle.getProperty("AboutDialog.Copyright.txt");
    }
        
    /**
     * Accessors for the "additional information" property.  
     * Only String entries are shown in the dialog.
     */
    public Vector getAdditionalInfo() {
        // Each entry is a bundle label followed directly by a system property value, so any
        // separator such as a colon must be part of the label text.
        Vector info = new Vector(10);
 
        info.addElement(new String(bundle.getProperty("AboutDialog.JavaHome.txt") + System.getProperty("java.home")));
        info.addElement(new String(bundle.getProperty("AboutDialog.JavaVersion.txt") + System.getProperty("java.version")));
        info.addElement(new String(bundle.getProperty("AboutDialog.JavaVendor.txt") + System.getProperty("java.vendor")));
        info.addElement(new String(bundle.getProperty("AboutDialog.OSName.txt") + System.getProperty("os.name")));
        info.addElement(new String(bundle.getProperty("AboutDialog.OSVersion.txt") + System.getProperty("os.version")));
        info.addElement(new String(bundle.getProperty("AboutDialog.OSAchitecture.txt") + System.getProperty("os.arch")));
        info.addElement(new String(bundle.getProperty("AboutDialog.UserName.txt") + System.getProperty("user.name")));
        info.addElement(new String(bundle.getProperty("AboutDialog.UserHome.txt") + System.getProperty("user.home")));
        info.addElement(new String(bundle.getProperty("AboutDialog.UserWorkingDir.txt") + System.getProperty("user.dir")));
        // A null from getAppHome would throw here, before the dialog is built, since
        // getAbsolutePath is called on it.
        File appHome = BulkEmailUtils.getAppHome();
        info.addElement(new String(bundle.getProperty("AboutDialog.BulkEmailHome.txt") + appHome.getAbsolutePath()));
        
    return info;
    }
    
    /**
     * Accessor for the "formal name" property
     */
    public String getFormalName() {
    	return bundle.getProperty("AboutDialog.FormalName.txt");    	
    }
    
    /**
     * Accessor for the "version" property
     */
    public String getVersion() {
	// Any exception reading the build version becomes an empty string so the dialog still opens.
	try{
    		return BuildInfo.getBuildInfoVersion();
    	}
    	catch(Exception e)
    	{
    		return "";
    	}    
    }

    protected void addKeyListeners(
	Container container,
	cKeyHandler keyHandler)
	{
		// Depth-first walk: each child gets the handler, and children that are Containers are
		// walked in turn, so every nested component, including the inner panel's text areas and
		// the list inside the scroll pane, reports Escape.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if(aComps[iComp] instanceof Container)
				addKeyListeners((Container)aComps[iComp], keyHandler); 
		} // end for int iComp
	}
    /**
     * Accessor for the "description" String property
     */
    public String getDescription(){     
    	return bundle.getProperty("AboutDialog.SystemInformation.txt");
    }

}
