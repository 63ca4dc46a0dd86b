/*
 * A wizard page where the user types the SMS text for the broadcast. The text area starts with the
 * last text saved in per-user preferences. onNext stores the text in the shared NewBroadcastInfo
 * and saves it back to those preferences. It also clears the AOL, HTML and text content URLs and
 * announces "DynamicContent3" through whichever wizard built the panel. Each constructor sets one
 * wizard field and leaves the other null.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * SMS specific content panel for the BroadcastWizard
 *
 */
public class SMSContentPanel extends WAPropertyTab {

	private static final long serialVersionUID = 1L;

	// SMS content panel widgets
    private WAPanel m_panel;
    private JLabel m_header;
    private JSeparator m_separator;
    private JTextArea sms_text;
    private JScrollPane scrollpane;
    
    
    
    /** The client properties used for labels */
      private Properties m_props;
    
      /**
       * Set only by the BroadcastWizard constructor. onNext checks it to decide which wizard
       * receives the change notice.
       */
      private BroadcastWizard m_wizard;
      
      private NewBroadcastContentWizard m_ctwizard = null;
    
    /**
    * Represents the broadcast instance currently in creation;
    * passed to each instance of the wizard in the constructor
    */
    private NewBroadcastInfo newBroadcast;
    
    /**
     * A per-user preference node for this class's package; its lastSMSContent entry carries the
     * text from one session to the next.
     */
    private static Preferences m_prefs =
				Preferences.userNodeForPackage(SMSContentPanel.class);
         
    /**
     * Standard constructor
     */
    public SMSContentPanel(BroadcastWizard wizard)
    {           
        m_wizard = wizard;
        m_props = EmailServerClientUtils.getProperties();
        
        newBroadcast = wizard.getNewBroadcast();
                
        initialize();
        layoutWidgets();
    }
    
    
    /**
     * Standard constructor
     */
    public SMSContentPanel(NewBroadcastContentWizard wizard)
    {           
    		m_ctwizard = wizard;
        m_props = EmailServerClientUtils.getProperties();
        
        // This constructor leaves m_wizard null, and onNext relies on that to route the change
        // notice to m_ctwizard.
        newBroadcast = m_ctwizard.getNewBroadcast();
                
        initialize();
        layoutWidgets();
    }
    
    protected void initialize()
    {               
        m_panel = new WAPanel();     
        m_header = new JLabel(m_props.getProperty("SMSContent.txt"));
        m_header.setPreferredSize(new Dimension(500, 60));
        m_separator = new JSeparator();
        sms_text = new JTextArea();
        
        scrollpane = new JScrollPane(sms_text);
        // The scroll pane's preferred size sets the visible area, since no rows or columns are set
        // on the text area.
        scrollpane.setPreferredSize(new Dimension(450, 300));
        
        
        sms_text.setEditable(true);
        // restore the last SMS content entered
        sms_text.setText(m_prefs.get("lastSMSContent", ""));
       

    }
     
    protected void layoutWidgets()
    { 
        GridBagConstraints c = new GridBagConstraints();    
        m_panel.setLayout(new GridBagLayout());
        
        // add header label, left aligned
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_header, c);       
                      
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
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
        c.fill = GridBagConstraints.BOTH;
        // Only the text area fills in both directions. The larger top inset of 25 separates it
        // from the separator line.
        c.insets = new Insets(25, 0, 5, 0); 
       
        m_panel.add(scrollpane, c);  
      
              
        add(m_panel);  
    }
    
  
    /**
     * Does nothing, so text typed before going back is kept in the broadcast and preferences only
     * when onNext has run.
     */
    public void onBack() 
    { 
          }
    
    
    public void Finish()
    { 
    }
    
    
    public void Cancel()
    { 
    }
    
    
    /**
    * the SMS content is always accepted
    */
    public boolean validateData()
    {
		// Any text passes, including an empty one.
		return true;
    }
    
    public String getHelpTopic()
    {
        return getClass().getName();
        
    }
   
    
    
    /**
    * stores the SMS content in the broadcast and notifies the wizard
    */
    public void onNext()
    { 
    		
      newBroadcast.setSMSContent(sms_text.getText());
      // The saved value is read back from the broadcast after it is set, so the preferences hold
      // whatever the broadcast stores.
      m_prefs.put("lastSMSContent", newBroadcast.getSMSContent());
      // clear the other content URLs
      newBroadcast.setAolURL("");
      newBroadcast.setHtmlURL("");
      newBroadcast.setTextURL("");
      // Only the wizard field set by the constructor that was used is non-null, so exactly one
      // wizard gets the notice.
      if( m_wizard!= null){
      m_wizard.fireNewBroadcastChangedListener("DynamicContent3");}else{
    	  m_ctwizard.fireNewBroadcastChangedListener("DynamicContent3");
      }
    }

}
