/*
 * Builds and shows a modal About dialog whose text comes from a localized property set and whose
 * list shows Java, OS and user system properties. The constructor loads the shared properties
 * first, then `_initialize` creates every widget, then `_layoutWidgets` places them, then the
 * window is packed and centred. The `get...` methods supply the text, icon and list contents that
 * `_initialize` reads, and the subclass-overridable protected fields hold the widgets between the
 * two setup steps.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATextArea;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.SwingConstants;

public class AboutDialog extends ClientDialog {

    private static final long serialVersionUID = 1L;
    protected JLabel                    nameLabel;
    protected JLabel                    versionLabel;
    protected WATextArea                copyrightTextArea;
    protected JLabel                    iconLabel;
    protected WATextArea                descriptionTextArea;
    protected JScrollPane               infoScrollPane;
    protected JList                     infoList;
    protected Vector                    additionalInfo;
    protected JButton                   okBtn;
    protected JLabel                    versionLabel2;

    /**
     * Static, so every instance shares it, and each constructor reassigns it. The getters read it,
     * so they depend on a dialog having been constructed first; a null bundle would make
     * `getProperty` throw NullPointerException.
     */
    private static Properties           bundle = null;
    
    /**
     * Constructor
     * 
     * @param parent parent in the hierarchy 
     */
    public AboutDialog(Frame parent)
    {
        // The `true` makes the dialog modal, so showing it blocks input to the parent frame until
        // OK or close.
        super(parent, true);
        
        // Retrieve the localized resources
        this.bundle = Utils.getProperties();
        
        // Runs after the bundle is loaded and before `_initialize`, whose getters read the same
        // bundle.
        this.setTitle(bundle.getProperty("AboutDialog.Title.txt"));
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // `_initialize` must run before `_layoutWidgets`, because layout adds the fields created
        // here; in the other order they would still be null.
        _initialize();
        _layoutWidgets();
        // Packing sets the size from the preferred sizes, and the centring below reads that size.
        // For a 1920x1080 screen and a 400x300 dialog, the location is (760, 390).
        pack();
        setResizable(false);
        
        Dimension screenSize = parent.getToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }
    
    /**
     * Initialize the controls
     */
    protected void _initialize()
    {
        // Get information from the product as part of this process
        
        iconLabel = new JLabel();
        // `getImage` returns null when loading fails, and a label with a null icon simply shows no
        // image.
        iconLabel.setIcon(getImage());
        iconLabel.setMaximumSize(new Dimension(32, 32));

        nameLabel = new JLabel(this.getFormalName());

        // The label shows the bundle's version text; `getVersion` is not consulted here.
        versionLabel = new JLabel(bundle.getProperty("AboutDialog.Version.txt"));
        
        copyrightTextArea = new WATextArea(this.getCopyright());
        copyrightTextArea.setBehavior(1);
        copyrightTextArea.setLineWrap(false);
        copyrightTextArea.setWrapStyleWord(true);
        copyrightTextArea.setFont(nameLabel.getFont());
        
        descriptionTextArea = new WATextArea(this.getDescription());
        descriptionTextArea.setBehavior(1);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        
        okBtn = new JButton(Utils.okString());
        // Making OK the default button lets Enter close the dialog.
        this.getRootPane().setDefaultButton(okBtn);
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Disposing here matches the DISPOSE_ON_CLOSE behaviour of the window close box.
                AboutDialog.this.dispose();
            }
        });
        
        // Setup the scrollpane to reflect a list
        //
        infoScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The white viewport background shows even when no list is set, for example when
        // `getAdditionalInfo` returns null or an empty Vector.
        infoScrollPane.getViewport().setBackground(Color.white); //$NON-NLS-1$
        infoScrollPane.setBorder(BorderFactory.createEtchedBorder());

        // Set the information for the list
        if ((additionalInfo = this.getAdditionalInfo()) != null && additionalInfo.size() > 0)
        {
            Object tempObj = additionalInfo.get(0);
            
            infoList = new JList();
            DefaultListModel listModel = new DefaultListModel();
            int i;
            for (i = 0; i < additionalInfo.size(); i++)
            {
                tempObj = additionalInfo.get(i);
                // Only String entries reach the list; any other element type is skipped.
                if (tempObj instanceof String) listModel.addElement(tempObj);
                
                // The model is installed once it holds at least one entry, and is reassigned on
                // each later pass.
                if (listModel.getSize() > 0)
                    infoList.setModel(listModel);
            }
            
            // The loop ends with `i` equal to the Vector size, so all entries are requested as
            // visible rows; the nine entries from `getAdditionalInfo` give nine rows.
            infoList.setVisibleRowCount(i);
            infoScrollPane.getViewport().setView(infoList);
        }
    }
    
    /**
     * Layout the widgets in the dialog
     */
    protected void _layoutWidgets()
    {
        // Content pane grid: column 0 holds the icon, column 1 holds the data panel, and the
        // separator and OK button sit in rows below.
        getContentPane().setLayout(new GridBagLayout());

        JPanel panel = new JPanel(new GridBagLayout());
        
        // Add in the icon
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(12, 12, 6, 12);
        getContentPane().add(iconLabel, gbc);

        // Add in the panel which will contain most of the data
        // as well as put down a border for the dialog
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Horizontal weight sends spare width to the data panel rather than the icon column.
        gbc.weightx = 2;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(12, 12, 6, 12);
        getContentPane().add(panel, gbc);
        
        // Add in the name label
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(nameLabel, gbc);

        // Add in the version label
        //
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // Rows 0, 2, 4, 6 and 8 are used and the odd rows stay empty. GridBagLayout gives empty
        // rows no height, so the gaps come only from the insets.
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(versionLabel, gbc);
        
        
        // Add in the copyright label
        int ypos = 4;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(copyrightTextArea, gbc);
        ypos += 2;
        
        // Add in the description label
        //
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 12, 0, 0);
        panel.add(this.descriptionTextArea, gbc);
        ypos += 2;
        
        // Add in the info's scroll pane
        //
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        // Filling both ways with `weighty` 1 lets the info list take any spare vertical space
        // inside the panel.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(5, 12, 0, 0);
        panel.add(this.infoScrollPane, gbc);
        ypos++;
        
        // Add in a separator
        JSeparator hsep = new JSeparator(SwingConstants.HORIZONTAL);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // `ypos` has reached 9 here (4, then 6, 8, 9), so the separator sits in content-pane row
        // 9. Rows 1 to 8 are empty there, so it lies directly under row 0 and spans three columns.
        gbc.gridy = ypos;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 12, 0, 12);
        getContentPane().add(hsep, gbc);
        ypos++;
        
        // Add in the ok button 
        //
        gbc = new GridBagConstraints();
        gbc.gridx = 1; 
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        // The OK button goes in row 10, spans columns 1 and 2, and is pushed to the right edge.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(6, 0, 0, 12);
        getContentPane().add(okBtn, gbc);
    }
    
    /**
     * Retrieve the icon image
     * 
     * @return the image
     */
    public ImageIcon getImage()
    {
        try 
        {
            // Create the image icon based on the passed in resource
            //
            return new ImageIcon( XMLUtility.urlFromFile ( "com/ralnoro/xsl/editor/res/AboutImage.gif" ));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Retrieve the copyright text
     * @return the copyright text
     */
    public String getCopyright()
    {
        return bundle.getProperty("AboutDialog.Copyright.txt");
    }
    
    /**
     * Retrieve a list of additional information to display in the secondary list
     * @return the list of information
     */
    public Vector getAdditionalInfo()
    {
        // Capacity 10 covers the nine entries added below.
        Vector info = new Vector(10);

        // Add in some information - system information
        //
        info.addElement(new String(bundle.getProperty("AboutDialog.JavaHome.txt") + System.getProperty("java.home")));
        info.addElement(new String(bundle.getProperty("AboutDialog.JavaVersion.txt") + System.getProperty("java.version")));        
        info.addElement(new String(bundle.getProperty("AboutDialog.JavaVendor.txt") + System.getProperty("java.vendor")));
        info.addElement(new String(bundle.getProperty("AboutDialog.OSName.txt") + System.getProperty("os.name")));
        info.addElement(new String(bundle.getProperty("AboutDialog.OSVersion.txt") + System.getProperty("os.version")));
        info.addElement(new String(bundle.getProperty("AboutDialog.OSAchitecture.txt") + System.getProperty("os.arch")));
        info.addElement(new String(bundle.getProperty("AboutDialog.UserName.txt") + System.getProperty("user.name")));
        info.addElement(new String(bundle.getProperty("AboutDialog.UserHome.txt") + System.getProperty("user.home")));
        info.addElement(new String(bundle.getProperty("AboutDialog.UserWorkingDir.txt") + System.getProperty("user.dir")));
        
        return info;
    }

    /**
     * Return the formalName
     * @return the name of the product
     */
    public String getFormalName()
    {
        return bundle.getProperty("AboutDialog.FormalName.txt");
    }

    /**
     * Retrieve the version of the product
     * @return the version
     */
    public String getVersion()
    {
        // Fixed value that does not come from the bundle.
        return "2.1";
    }

    /**
     * Retrieve the description of the product or system status
     * @return the description
     */
    public String getDescription()
    {
        // The description area shows the bundle's system-information text.
        return bundle.getProperty("AboutDialog.SystemInformation.txt");
    }
    
}
