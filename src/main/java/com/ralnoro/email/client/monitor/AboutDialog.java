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
 * The <b>AboutDialog</b> is provided to display information about the software.
 */
public class AboutDialog extends ClientDialog implements AboutInterface {

    /** Serial version.
     */
    private static final long serialVersionUID = 1L;

    /** The name label.
    */
    protected JLabel nameLabel;

    /** The version label.
    */
    protected JLabel versionLabel;

    /** The copyright text area.
    */
    protected WATextArea copyrightTextArea;

    /** The icon label.
    */
    protected JLabel iconLabel;

    /** The description text area.
    */
    protected WATextArea descriptionTextArea;

    /** The scroll pane holding the information list.
    */
    protected JScrollPane infoScrollPane;

    /** The information list.
    */
    protected JList infoList;

    /** The additional system information entries.
    */
    protected Vector additionalInfo;

    /** The OK button.
    */
    protected JButton okBtn;

    /** System properties used in subclasses.
     */
    protected Properties bundle;

    /**
     * A handle to the BulkEmailServer.
     */
    protected BulkEmailServer server = null;
    
   /** Constructor.
    */
    public AboutDialog(Frame parent) {
        // No server is set on this path, so the list holds only local details and ESC is not
        // bound.
        super(parent, true);

        bundle = EmailServerClientUtils.getProperties();

        setTitle(bundle.getProperty("AboutDialog.Title.txt"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        _initialize();
        _layoutWidgets();
        pack();

        setResizable(false);
        
        // Centres on the screen. With 1280x1024 and a 400x500 dialog, the corner lands at (440,
        // 262). parent must not be null, since its toolkit supplies the screen size.
        Dimension screenSize = parent.getToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    /**
    * This KeyAdapter is used to handle the keyboard pressing on the dialog
    * and trap ESC key so we close the dialog.
    */
    protected class cKeyHandler extends KeyAdapter
    {
    	/**
    	 * Only ESC is handled: it hides and disposes the enclosing dialog. Every other key is left
    	 * alone.
    	 */
    	public void keyPressed(KeyEvent e)
    	{
    		int eKeyCode = e.getKeyCode();
    		
    		switch(eKeyCode)
    		{
    		case KeyEvent.VK_ESCAPE:
    			setVisible(false);
    			dispose();
    			break;
    		}
    	}
    }
    
    /** Constructor.
     * 
     * @param parent
     * @param s The BulkEmailServer instance. Used to fill the server properties list.
     */
     public AboutDialog(Frame parent, BulkEmailServer s) {
         super(parent, true);

         // Must be set before _initialize, which checks it to decide whether to query the server.
         server = s;
         
         bundle = EmailServerClientUtils.getProperties();

         setTitle(bundle.getProperty("AboutDialog.Title.txt"));
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);

         _initialize();
         _layoutWidgets();
         // Runs after _layoutWidgets so the listener reaches every component already in the tree;
         // components added later are not covered.
         addKeyListeners(this, new cKeyHandler());

         pack();

         setResizable(false);
         
         Dimension screenSize = parent.getToolkit().getScreenSize();
         Dimension dialogSize = getSize();
         setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
     }
     
    /** Create the JLabel and fonts.
    */
    protected void _initialize() {
       iconLabel = new JLabel();
       iconLabel.setIcon(getImage());
       iconLabel.setMaximumSize(new Dimension(32,32));

        nameLabel = new JLabel(getFormalName());
        // If a bundle key is missing, getProperty returns null, and string concatenation turns it
        // into the text "null" instead of failing.
        versionLabel = new JLabel(bundle.getProperty("AboutDialog.Version.txt")+": "+getVersion());

        if (server != null)
        {
            copyrightTextArea = new WATextArea(getCopyright());
        }
        else
        {
            copyrightTextArea = new WATextArea(getCopyright());
        }
        
        copyrightTextArea.setBehavior(1);
        copyrightTextArea.setLineWrap(false);
        copyrightTextArea.setWrapStyleWord(true);

        copyrightTextArea.setFont(nameLabel.getFont());

        descriptionTextArea = new WATextArea(getDescription());
        descriptionTextArea.setBehavior(1);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);

        okBtn = new JButton(bundle.getProperty("Common.OK.txt"));
        // As the root pane's default button, OK also fires when Enter is pressed in the dialog.
        getRootPane().setDefaultButton(okBtn);
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Add the information scrollPane and JList
        infoScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        infoScrollPane.getViewport().setBackground(Color.white);
        infoScrollPane.setBorder(BorderFactory.createEtchedBorder());
        // When the result is null or empty, no list is built and the scroll pane is laid out with
        // no view.
        additionalInfo = getAdditionalInfo();

        if (additionalInfo != null && additionalInfo.size() > 0)
        {
            int i;

            Object tempObj = additionalInfo.get(0);
            infoList = new JList();

            DefaultListModel listModel = new DefaultListModel();

            // Only String entries are listed, and anything else is skipped. After the loop, i
            // equals additionalInfo.size(), which sets the visible row count below.
            for (i=0; i<additionalInfo.size(); i++)
            {
                tempObj = additionalInfo.get(i);
                if (tempObj instanceof String)
                {
                    listModel.addElement(tempObj);
                }
            }
            try
            {
            	// Any exception while reading the server's properties is printed, and the list
            	// keeps the entries added up to that point.
            	if (server != null)
            	{
            		Properties p = server.getServerProperties();
            		Enumeration e = p.keys();
            		Vector propertyKeys = new Vector();
            		while (e.hasMoreElements())
            		{
            			String key = e.nextElement().toString();
            			propertyKeys.add(key);
            		}
            		// sort the property keys
            		Collections.sort(propertyKeys);
            		// An HTML non-breaking space renders as a blank row in the list's label-based
            		// renderer, setting the server heading apart from the rows around it.
            		listModel.addElement("<html>&nbsp;");
            		// append server properties values
            		listModel.addElement(bundle.getProperty("AboutDialog.ServerProperties.txt"));
            		listModel.addElement("<html>&nbsp;");
            		
            		for (int z=0; z<propertyKeys.size(); z++)
            		{
            			String key = propertyKeys.get(z).toString();
            			// java.util.Properties returns the "" default when a key has no String
            			// value.
            			String v = p.getProperty(key, "");
            			/*
            			 * Hide passwords from display
            			 * These are _some_ properties that
            			 * could contain a password
            			 */
						if ((key.toLowerCase().indexOf("password") != -1) && 
							(!key.equalsIgnoreCase("SaveLastURLPassword")) &&
							!(key.equalsIgnoreCase("ShowPasswordText")))
						{
							// Any key containing "password" in any case is shown with six
							// asterisks, except SaveLastURLPassword and ShowPasswordText. For
							// example, SmtpPassword=secret appears as "SmtpPassword:******".
							v = "******";
						}

            			// retrieve only the first 128 characters of the val
            			if (v.length() > 128) v = v.substring(0, 128);
            			// Values longer than 128 characters were cut to their first 128 before
            			// being joined as key:value.
            			String item = key+":"+v;
            			listModel.addElement(item);
            		}
            	}
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            infoList.setModel(listModel);
            // The visible row count is the number of local entries, for example 10 from
            // getAdditionalInfo, so server rows are reached by scrolling.
            infoList.setVisibleRowCount(i);
            infoScrollPane.getViewport().setView(infoList);
        }
    }

    /** Lay out the widgets.
     */
    protected void _layoutWidgets() {
        int ypos;

        getContentPane().setLayout(new GridBagLayout());

        // panel sits in column 1 of the content pane, right of the icon, and the text widgets
        // stack inside it.
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc;
        
        gbc = new GridBagConstraints();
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
        
        ypos = 0;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(nameLabel, gbc);

        // Text widgets use rows 0, 2, 4, 6 and 8. The odd rows stay empty and take no height, so
        // the spacing comes from the 25-pixel top insets.
        ypos = 2;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(versionLabel, gbc);

        ypos = 4;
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
        // The info list is the only component here with weighty, so it takes any extra height.
        panel.add(infoScrollPane, gbc);
        ypos += 1;

        JSeparator hsep = new JSeparator(JSeparator.HORIZONTAL);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 12, 0, 12);
        // ypos continues from the inner counter, giving 9 here and 10 for OK. In the content pane
        // only their order below row 0 matters, since empty rows collapse.
        getContentPane().add(hsep, gbc);

        ypos += 1;
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(6, 0, 0, 12);
        // OK sits in column 1, anchored east, so it lines up with the right edge.
        getContentPane().add(okBtn, gbc);
    }

    /** Get an image icon.
    */
    public ImageIcon getImage( )
    {
       try
           {
              // Any exception while resolving or loading the image yields null, leaving the icon
              // label empty.
              ImageIcon ic = new ImageIcon(
                  XMLUtility.urlFromFile( "com/ralnoro/email/client/res/email_source_location.gif" )
              );

              return ic;
             }

              catch( Exception e )
             {
          return( null );
           }
    }

    /** Get a copyright string.
    */
    public String getCopyright( )
    {
       return bundle.getProperty("AboutDialog.Copyright.txt");
    }

    /** Get additional system information: selected JVM properties and
     * the application home directory.
    */
    public Vector getAdditionalInfo()
    {
        // Builds ten entries, each a localized prefix followed by a system property value. The
        // last one uses the application home's absolute path, so getAppHome must return a non-null
        // File.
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
        File appHome = BulkEmailUtils.getAppHome();
        info.addElement(new String(bundle.getProperty("AboutDialog.BulkEmailHome.txt") + appHome.getAbsolutePath()));

        return info;
    }

    public String getFormalName() {
        return bundle.getProperty("AboutDialog.FormalName.txt");
   }

    public String getVersion()
    {
    		System.out.println("AboutDialog.getVersion() :::");
    		// Writes a trace line to standard output on each call. Any exception from BuildInfo
    		// gives an empty string, so the version label then shows only its prefix and ": ".
    		try { return BuildInfo.getBuildInfoVersion(); } catch (Exception e) { return ""; }
   }

    /**
     * Adds KeyAdapter to all components in the dialog.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        // Recurses through every nested container, giving each component the same handler, so ESC
        // works whichever component has focus.
        Component[] aComps = container.getComponents();
        int         nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; iComp++)
        {
        	aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
            {
                addKeyListeners((Container)aComps[iComp], keyHandler);
            }
        }
    }
    
    /**
     * The returned text fills the wrapped description area above the info list.
     */
    public String getDescription() {
       return bundle.getProperty("AboutDialog.SystemInformation.txt");
    }
}
