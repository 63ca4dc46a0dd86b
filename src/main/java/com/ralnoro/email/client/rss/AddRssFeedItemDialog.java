package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.SmartComboBox;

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
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * This dialog lets the user add or update an RSS feed item in the selected RssFeedDefinitions.
 */
public class AddRssFeedItemDialog extends ClientDialog implements
	ActionListener
{
	private static final long serialVersionUID = 1L;

	Properties m_props = EmailServerClientUtils.getProperties();
	
  private JLabel parentFeedDefLabel = null;
  private JTable parentFeedTable = new JTable();
  private RssFeedModel m_model = null;
  private JScrollPane m_scroll_table = new JScrollPane(parentFeedTable);

  private JLabel titleLabel = null;
  private JTextField titleEntry = null;
  private JLabel descLabel = null;
  private JTextArea descEntry = null;
  private JLabel linkLabel = null;
  private SmartComboBox linkCombo = null;

  //Buttons
  private JButton okButton = null;
  private JButton cancelButton = null;
  private JPanel buttonPanel = null;

  //Flag for telling if OK was pressed
  boolean okPressed = false;
  
  private BulkEmailServer m_server = null;
  JDialog parent = null;
  
  /**
   *  The selected RssFeedDefinitions
   */
  private Vector feeds = null;
  
  /**
   * The RssItem to update, if we're in update mode, otherwise
   * it's null;
   */
  private RssItem feedItem = null;
  
  /**
   *  @param feedItem - if set to null, then the dialog enters add-mode,
   *                    otherwise we enter update mode.
   */
  public AddRssFeedItemDialog(JFrame parent_frame, BulkEmailServer server, Vector feeds, RssItem feedItem)
  {
   	super(parent_frame,true);
    this.m_server = server;
    this.feeds = feeds;
    this.feedItem = feedItem;
    
   	initComponents();
   	//make the OK button the default
    getRootPane().setDefaultButton(okButton);
    setResizable(false);
    // Must follow initComponents: the walk only reaches components that already exist, so anything
    // added later gets no ESC handling.
    addKeyListeners(this, new cKeyHandler());
   	pack();
   	Point start = parent_frame.getLocation();
   	Dimension screenSize = parent_frame.getSize(), size = getSize();
   	// Centres the dialog over the parent frame: a parent at x=100, 800 wide, and a dialog 300 wide
   	// gives x = 100 + 400 - 150 = 350. Must run after pack() so getSize() is the packed size.
   	setLocation(start.x + screenSize.width / 2 - size.width / 2, start.y + screenSize.height / 2 - size.height / 2);
   	
    // Runs after initComponents so the fields exist; update mode fills title, description and link
    // from feedItem.
    if (feedItem != null)
      populateComponents();
  }
    
  private void initComponents()
  {
    GridBagConstraints gbc = new GridBagConstraints();
    
    if (feedItem == null)
      setTitle (m_props.getProperty ("AddFeedItem.txt"));
    else
      setTitle (m_props.getProperty ("FeedItemProps.txt"));
    
    //Get or create the listeners
    addWindowListener(new WindowAdapter() {
      @Override
		public void windowClosing(WindowEvent event)
      {
        dispose();
      }
    });
    
    // parent feedDefinition label
    parentFeedDefLabel = new JLabel(m_props.getProperty ("AddFeedTo.txt"));
    // rss feed table
    m_scroll_table.setPreferredSize( new Dimension(250,90));
    
    //  Feed link label and Combo Box
    linkLabel = new JLabel(m_props.getProperty ("FeedLink.txt"));
    linkCombo = new SmartComboBox("addfeeddeflink",25);
    linkCombo.setMaxWidth(350);
    linkCombo.setPreferredSize(new Dimension(350,linkCombo.getPreferredSize().height));
    
    // create title label and entry box
    titleLabel = new JLabel(m_props.getProperty ("FeedTitle.txt"));
    titleEntry = new JTextField(35);
    
    // create description label and entry box
    descLabel = new JLabel(m_props.getProperty ("FeedDesc.txt"));
    descEntry = new JTextArea();
    descEntry.setLineWrap(true);
    descEntry.setWrapStyleWord(true);
    
    JScrollPane scrollPane = new JScrollPane(descEntry);
    scrollPane.setPreferredSize(new Dimension(200, 100));

    // Buttons and button panel
    okButton = new JButton(EmailServerClientUtils.okString());
    cancelButton = new JButton(EmailServerClientUtils.cancelString());
    buttonPanel = new JPanel();

    //Force the Ok and Cancel buttons to be the same sizes
    Dimension ok_dim = okButton.getPreferredSize();
    Dimension cancel_dim = cancelButton.getPreferredSize();
    // Both buttons get the wider preferred size, height included. With OK at 60 wide and Cancel at
    // 75, OK becomes 75.
    if (ok_dim.getWidth() > cancel_dim.getWidth())
    { cancelButton.setPreferredSize(ok_dim); }
    else
    { okButton.setPreferredSize(cancel_dim); }

    buttonPanel.setLayout(new FlowLayout (FlowLayout.RIGHT));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    
    // Add everything to the content pane using GridBagLayout
    getContentPane().setLayout(new GridBagLayout());
    int row = 0;
    
  //Add the parent feed label at position 0,0
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    // This anchor is never reset, so every later cell is anchored NORTHWEST too.
    gbc.gridx = 0; gbc.gridy = row; gbc.anchor = GridBagConstraints.NORTHWEST;
    getContentPane().add(parentFeedDefLabel, gbc);
    
    // rss feed table
	gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 1; gbc.gridy = row;
    getContentPane().add(m_scroll_table, gbc);
    
    ++row;

    // Add the title label at position 0,1
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 0; gbc.gridy = row; gbc.anchor = GridBagConstraints.NORTHWEST;
    getContentPane().add(titleLabel, gbc);
    
    // Add the title entry at position 1,1
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 1; gbc.gridy = row;
    getContentPane().add(titleEntry, gbc);
    
    ++row;
    
    // Add the description label at position 0,2
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 0; 
    gbc.gridy = row; 
    getContentPane().add(descLabel, gbc);
    
    // Add the description entry at position 1,2
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 1; 
    gbc.gridy = row; 
    getContentPane().add(scrollPane, gbc);
    
    ++row;

    // Feed link label and entry box
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 0; 
    gbc.gridy = row; 
    getContentPane().add(linkLabel, gbc);
    
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1; 
    gbc.gridheight = 1;
    // No top inset on the combo, unlike the other cells.
    gbc.insets = new Insets (0, 5, 5, 5);
    gbc.gridx = 1; 
    gbc.gridy = row;
    getContentPane().add(linkCombo, gbc);
    
    ++row;
    
    // add the button panel
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 2; 
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 0; 
    gbc.gridy = row; 
    getContentPane().add(buttonPanel, gbc);

    // Add Listeners to buttons
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    // Populate the Link's Combo  Box
    populateCombo();
    
    // Populate the RSS Feed Definition Table
    try
    {
        // On failure the error is shown and OK is disabled; the dialog still opens with an empty table.
        populateTable();
    }
    catch (Exception e)
    {
        e.printStackTrace();
        okButton.setEnabled(false);
        EmailServerClientUtils.postExceptionDialog(this, e);
    }
  }
  private void populateTable() throws Exception
  {
    if ( m_server != null )
    {
        Vector locfeeds    = m_server.getRssFeedDefinitions();
        m_model        = new RssFeedModel(locfeeds);
        parentFeedTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        parentFeedTable.setModel(m_model);
        // Selecting by index i relies on row i of the table showing locfeeds element i.
        for (int i=0;i<locfeeds.size();i++)
        {
          if (selectFeed(feeds, (RssFeedDefinition) locfeeds.get(i)))
            parentFeedTable.getSelectionModel().addSelectionInterval(i,i);
        }
        parentFeedTable.getColumnModel().getColumn(0).setCellRenderer(new RssFeedCellRenderer());

    }
  }
  
  /**
   * True when any definition in feedvec has the same moniker as thisfeed, ignoring case. An empty
   * feedvec gives false, and feedvec must not be null.
   */
  public static boolean selectFeed (Vector feedvec, RssFeedDefinition thisfeed)
  {
    String mon;
    for (int i=0;i<feedvec.size();i++)
    {
      mon     = ( (RssFeedDefinition) feedvec.get(i)).getMoniker();
      if (thisfeed.getMoniker().equalsIgnoreCase(mon))
        return true;
    }
    return false;
  }

  private void populateComponents()
  {
    try
    {
      titleEntry.setText (feedItem.getTitle());
      descEntry.setText (feedItem.getDescription());
      String linkVal;
      String linkText;
      boolean found;
      linkText  = feedItem.getLink();
      found     = false;
      for (int i=0; i< linkCombo.getItemCount();i++)
      {
        linkVal = (String) linkCombo.getItemAt(i);
        // Links are matched ignoring case. A null link matches nothing and is not added below, so
        // the combo is left as it was.
        if (linkVal.equalsIgnoreCase(linkText))
        {
          found = true;
          linkCombo.setSelectedIndex(i);
          break;
        }
      }
      // The item's link is not in the list yet, so add and select it
      if (!found && linkText != null)
      {
        linkCombo.addItem(linkText);
        linkCombo.setSelectedIndex(linkCombo.getItemCount()-1);
      }
    }
    catch (Exception e)
    {
    	EmailServerClientUtils.postExceptionDialog(this, e);
    }
  }
  
  private void populateCombo()
  {
    if (m_server != null)
    {
      //   Populate the Link Combo field
    }
    linkCombo.setEditable(true);
  }

  /**
   * Returns true only when OK validated and every server call succeeded. Cancel, ESC and window
   * close leave okPressed false.
   */
  public boolean post() 
  {
    show();
    return(okPressed);
  }

  public void actionPerformed(ActionEvent e) 
  {
    if (e.getSource() == okButton) 
    {
      okPressed = doOK();
      if (okPressed) 
      {        
        setVisible(false);
        dispose();
      }
    } 
    else if (e.getSource() == cancelButton) 
    {
      okPressed = false;
      setVisible(false);
      dispose();
    }
  }
  //----------------------------------------------------------------------
  // Class: cKeyHandler
  // ------------------
  // This class defines a Key Listener to handle the ESC key.
  //----------------------------------------------------------------------
  protected class cKeyHandler extends KeyAdapter
  {
  	/** This method is called on key presses of a component to which it is registered */
  	@Override
	public void keyPressed(KeyEvent e)
  	{
  		int	eKeyCode	= e.getKeyCode();
  		
  		switch (eKeyCode)
  		{
  		// ESC closes without touching okPressed.
  		case KeyEvent.VK_ESCAPE:
  			{
  				dispose();
  				break;
  			}
  		}
  	}   		
  }
  
  //  Method called to recursively add a Key Listeners to a specific Container
  //
  protected void addKeyListeners(Container container, cKeyHandler keyHandler)
  {
      Component[] aComps = container.getComponents();
      int nComps = aComps.length;

      for (int iComp = 0; iComp < nComps; iComp++)
      {
          aComps[iComp].addKeyListener(keyHandler);
          if (aComps[iComp] instanceof Container)
              addKeyListeners((Container)aComps[iComp], keyHandler);
      }
  }
  
  public boolean doOK() 
  {
    String link = linkCombo.getText();
    String title = titleEntry.getText();
    String desc  = descEntry.getText();
    // Checks run in the order title, description, link and stop at the first failure.
    // Whitespace-only text is rejected, but the untrimmed text is what gets stored.
    if ((title == null) || (title.trim().length() == 0))
    {
      JOptionPane.showMessageDialog (this,
                                     m_props.getProperty ("TitleRequired.txt"),
                                     m_props.getProperty ("TitleReq.txt"),
                                     JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if ((desc == null) || (desc.trim().length() == 0))
    {
      JOptionPane.showMessageDialog (this,
                                     m_props.getProperty ("DescRequired.txt"),
                                     m_props.getProperty ("DescReq.txt"),
                                     JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else if ((link == null) || (link.trim().length() == 0))
    {
      JOptionPane.showMessageDialog (this,
                                     m_props.getProperty ("LinkRequired.txt"),
                                     m_props.getProperty ("LinkReq.txt"),
                                     JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // Add or update the RSS item in each selected feed
    try
    {
        RssFeedDefinition rfd;
        RssItem ri;
        // With no rows selected the loop does nothing and the method still returns true. If a
        // server call fails partway, feeds handled earlier keep their change, and returning false
        // keeps the dialog open.
        int[] rows = parentFeedTable.getSelectedRows();
        String moniker;
        for (int i=0;i<rows.length;i++)
        {
          rfd = (RssFeedDefinition) ((RssFeedModel) parentFeedTable.getModel()).getObjectAt(rows[i]);
		  moniker = rfd.getMoniker();
		  ri = null;
          //Check if we're in add or update mode
          if (feedItem == null)
            ri = m_server.newRssFeedItem (moniker, null);
          else
            ri = feedItem;
          
          ri.setTitle (title);
          ri.setDescription (desc);
          ri.setLink (link);
          
          try
          {
            if (feedItem == null)
              m_server.addRssFeedItem (moniker, ri);
            else
              m_server.updateRssFeedItem (moniker, ri);
          }
          catch (Exception e)
          {
          	EmailServerClientUtils.postExceptionDialog(this, e);
              return false;
          }
        }
        // Reached only when every selected feed was handled without an exception.
        linkCombo.saveText();
        return true;
    }
    catch (Exception e)
    {
    	EmailServerClientUtils.postExceptionDialog(this, e);
        return false;
    }

  }
   
}
