/*
 * Shows a Swing dialog for editing one bounce category through a PropertiesTabber, either for an
 * existing category taken from a tree node or for a new one that the constructor first adds to the
 * config under a unique name. OK asks the tabber to apply its changes, then sends the config to
 * the server or writes it locally, closes the dialog and its parent frame and tells the caller to
 * refresh. Cancel, Escape and closing the window take a new category back out of the config.
 * getCategoryProperties finds an open dialog by category name.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.NewCategoryParentInterface;
import com.ralnoro.email.bouncemgr.NodeInfo;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Category Properties Dialog
 */
public class CategoryProperties extends ClientDialog implements Serializable , ActionListener  
{
	
	private static final long serialVersionUID = 1L;
	
	private PropertiesTabber tabber = null;
	private BounceCategory m_category;
	
	private JButton okBtn = null;
	private JButton cancelBtn = null;
	
	/**
	 * Shared text resources, used here for the button labels under the keys OK.txt and Cancel.txt.
	 */
	Properties m_props = ReplyManagerUtils.getProperties();
	
	private NodeInfo nodeData;
	private JFrame m_parent= null;
	private NewCategoryParentInterface m_caller = null;
	
	/**
	 * Set only by the two new-category constructors; together with m_config it decides whether
	 * leaving without OK must remove the category that was added.
	 */
	private boolean newCategory = false;
	private BulkEmailBounceConfig m_config = null;
	private com.ralnoro.email.rmi.BulkEmailServer m_server = null;
	
	/**
	 * Create a properties dialog for an existing category
	 * @param parent - parent frame
	 * @param userData - the category node user data elem
	 */
	public CategoryProperties(JFrame parent, NodeInfo userData, NewCategoryParentInterface caller) 
	{
		super(parent);
		
		m_caller = caller;
		m_server = caller.getServer();
		m_parent = parent;
		nodeData = userData;
		m_category = nodeData.getCategory();
		
		initWindow();
	}
	
	/**
	 *  constructor for a new category added to the given config
	 */
	public CategoryProperties(JFrame parent, BulkEmailBounceConfig config, NewCategoryParentInterface caller) 
	{
		super(parent);
		
		m_parent = parent;
 		m_caller = caller;
 		
		// The category is added to the config before the user confirms anything, which is why each
		// way of leaving without OK removes it again. If building the NodeInfo fails, the error is
		// printed and the window is still built.
		m_category  = config.addCategory(ReplyManagerUtils.getUniqueCategoryName(config));
		newCategory = true;
		m_config = config;
		m_server = caller.getServer();
		
		try 
		{
			nodeData = new NodeInfo(config, m_category);
		}
		catch(Exception exception) 
		{
			exception.printStackTrace();
		}
			
		initWindow();
	}
	
	/**
	 *  modal constructor for a new category added to the given config
	 */
	public CategoryProperties(Dialog parent, BulkEmailBounceConfig config, NewCategoryParentInterface caller) 
	{
		// This form leaves m_parent null, so closing does not dispose the parent dialog; being
		// modal, it makes post block until the dialog closes.
		super(parent);
		setModal(true);
		m_caller = caller;
		m_server = caller.getServer();
		m_category  = config.addCategory(ReplyManagerUtils.getUniqueCategoryName(config));
		newCategory = true;
		m_config = config;
		
		try 
		{
			nodeData = new NodeInfo(config, m_category);
		}
		catch(Exception exception) 
		{
			exception.printStackTrace();
		}
			
		initWindow();
	}
	
	/**
	 * Core method for creating the dialog
	 *
	 */
	private void initWindow()
	{
		
		ReplyManagerUtils.setLookAndFeel(this);
		
		JPanel buttonPanel = new JPanel();
		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));

		// Both buttons take the larger preferred size so they match: with OK at 40 pixels wide and
		// Cancel at 70, OK is given Cancel's whole Dimension.
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		if (ok_dim.getWidth() > cancel_dim.getWidth())
		{
			cancelBtn.setPreferredSize(ok_dim);
		}
		else
		{
			okBtn.setPreferredSize(cancel_dim);
		}
		
		buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		
		tabber = new PropertiesTabber(nodeData, m_server);			
		
		Container contentPane = getContentPane();
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		
		setWindowTitle();
	
		setSize(550,500);
		ReplyManagerUtils.centerDialog(this);
		// Runs after the tabber and buttons are in place, because addKeyListeners attaches only to
		// components present at this moment.
		addKeyListeners(this, new cKeyHandler());
		getRootPane().setDefaultButton(okBtn);
			
		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					if (newCategory && m_config != null) m_config.removeCategory(m_category);
					if (m_parent != null)
					{
						m_parent.setVisible(false);
						m_parent.dispose();
					}
					EmailServerClientUtils.exitCheck();
				}
		} );
	}
	
	private void setWindowTitle() {
		try 
		{
			// the label lookup may fail; the title is then left unset
			setTitle(ReplyManagerUtils.formatMessage("PropertiesFor.txt",m_category.getLabel()));
		}
		catch(Exception e) 
		{
			
		}
		
	}
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		 if (source == okBtn) 
		 {
			 doOK();
			 EmailServerClientUtils.exitCheck();		
		 } 
		 else if (source == cancelBtn)
		 {
			 if (newCategory && m_config != null) m_config.removeCategory(m_category);
 
			 this.setVisible(false);
			 this.dispose();
			 // instanceof is false for a null parent, so the modal form skips this step.
			 if (m_parent instanceof JFrame)
			 {
				 m_parent.setVisible(false);
				 m_parent.dispose();
			 }
			 EmailServerClientUtils.exitCheck();
		 }
	 }


    
    /**
    * Key listener that closes the dialog and its parent on Escape
    */
    protected class cKeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();

            switch (eKeyCode)
            {
            case KeyEvent.VK_ESCAPE:
                if (newCategory && m_config != null) m_config.removeCategory(m_category);

                setVisible(false);
                dispose();
                if (m_parent != null) 
                {
                	m_parent.setVisible(false);
                	m_parent.dispose();
                }
                
                EmailServerClientUtils.exitCheck();
                break;
            }
        }
    }
    
    /**
     * Walks the whole component tree below the given container, adding the handler to each
     * component so Escape works wherever focus is; every Swing component is a Container, so the
     * recursion reaches nested panels.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{

		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container) aComps[iComp], keyHandler);
		}
	}

	private void doOK() 
	{
		// When the tabber returns false, nothing is saved and the dialog stays open.
		boolean dismiss = tabber.doOK();
		
		if (dismiss)
		{
			try
			{				
				// The config is sent to the server when connected, and otherwise written locally.
				// A failure is shown, and the dialog stays open.
				if (m_caller.getServer() != null)
					m_caller.getServer().setBounceConfigObject(nodeData.getBounceConfig());
				else
		            ReplyMgrConfigImpl.write(nodeData.getBounceConfig());
			}
			catch(Exception e)
			{
				EmailServerClientUtils.postExceptionDialog(this, e);
				return;
			}
			
			this.setVisible(false);
			this.dispose();
			 if (m_parent instanceof JFrame)
			 {
				 m_parent.setVisible(false);
				 m_parent.dispose();
			 }

			// A new category passes its NodeInfo to the caller; an edited one passes null.
			if (m_caller != null)
			{
				if (newCategory)
				{
					m_caller.newCategoryRefresh(nodeData);
				}
				else
				{
					m_caller.newCategoryRefresh(null);
				}
			}

			
			EmailServerClientUtils.exitCheck();
		}
	}
	
	/**
	 * Uses the deprecated show, so for the modal constructor the call returns only after the
	 * dialog closes. Returns true in every case.
	 */
	public boolean post() {
	    this.show();
	    return true;
	}
	
	/**
	 * Returns the empty string when the remote lookup fails, so getCategoryProperties never calls
	 * equalsIgnoreCase on null.
	 */
	public String getCategory()
	{
		try
		{
			return m_category.getCategory();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Returns the first visible CategoryProperties whose category equals the name ignoring case,
	 * or null if none matches or the dialog list cannot be read; hidden dialogs are passed over.
	 */
	public static CategoryProperties getCategoryProperties(String category)
	{
		Vector list = com.ralnoro.visuals.common.Utils.getAllDialogs();
		try
		{
			for(int i = 0; i < list.size(); i++)
			{
				Object o = list.get(i);
				if (o instanceof CategoryProperties)
				{
					CategoryProperties cp = (CategoryProperties) o;
					if (cp.isVisible())
					{
						if (cp.getCategory().equalsIgnoreCase(category))
						{
							return cp;
						}
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
}
