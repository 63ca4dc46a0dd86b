package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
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
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Modal dialog that edits one AspProvider through a tabbed panel. On OK the provider is added to
 * or updated in the manager, depending on isNewAsp.
 */
public class PropertiesDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private AspPropertiesTabber tabber = null;

	private JButton okBtn     = null;
	private JButton cancelBtn = null;

	/**
	 * The properties object that has all the strings.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();

	AspProviderManager m_aspMgr = null;
	AspProvider m_asp = null;
	boolean m_isNewAsp = false;
	
    /**
     * Creates the PropertiesDialog
     *
     * @param parent Frame that originated this dialog.
     */
    public PropertiesDialog(JFrame parent, AspProviderManager aspMgr, AspProvider ap, boolean isNewAsp)
    {
        super(parent);
        this.m_asp = ap;
        m_aspMgr = aspMgr;
        this.m_isNewAsp = isNewAsp;

        setResizable(false);
        setModal(true);
        initWindow();
        // This runs after initWindow so that centering uses the 600x550 size set there rather than
        // an unsized window.
        setLocationRelativeTo(parent);
    } // end PropertiesDialog()

    /**
     * Creates the PropertiesDialog
     *
     * @param parent Dialog that originated this dialog.
     */
    public PropertiesDialog(Dialog parent, AspProviderManager aspMgr, AspProvider ap, boolean isNewAsp)
    {
        super(parent);
        this.m_asp = ap;
        this.m_isNewAsp = isNewAsp;
        m_aspMgr = aspMgr;
        
        setResizable(false);
        setModal(true);
        initWindow();
        setLocationRelativeTo(parent);
    } // end PropertiesDialog()
    
    /**
     * This method initializes itself.
     */
    private void initWindow()
    {
      EmailServerClientUtils.setLookAndFeel(this);

      JPanel buttonPanel = new JPanel();

      // We create the buttons here.
      okBtn    = new JButton(m_props.getProperty("OK.txt"));
      cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));

      Dimension ok_dim = okBtn.getPreferredSize();
      Dimension cancel_dim = cancelBtn.getPreferredSize();
      
      // The narrower button takes the wider one's preferred size so both buttons match. On a tie,
      // OK takes Cancel's size, which changes nothing.
      if(ok_dim.getWidth() > cancel_dim.getWidth())
      {
        cancelBtn.setPreferredSize(ok_dim);
      }
      else
      {
        okBtn.setPreferredSize(cancel_dim);
      }

      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.add(okBtn);
      buttonPanel.add(cancelBtn);

      okBtn.addActionListener(this);
      cancelBtn.addActionListener(this);
    		  
        try
		{
			tabber = new AspPropertiesTabber(m_asp);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		      Container contentPane = getContentPane();
		
		      contentPane.add(tabber, BorderLayout.CENTER);
		      contentPane.add(buttonPanel, BorderLayout.SOUTH);
		
		      setWindowTitle();
		
		      setSize(600, 550);
		
		      // This must stay after all components are added. The walk only reaches components
		      // present at this point, and it lets Escape close the dialog from any focused child.
		      addKeyListeners(this, new cKeyHandler());
		      
		      getRootPane().setDefaultButton(okBtn);
    } // end initWindow()

    /**
     * This method sets the Window title from the string properties.
     */
     private void setWindowTitle()
     {
         String title;
         try 
 		{
 			title = m_props.getProperty("AspProviderProperties.txt");
 			 setTitle(title);
 		} catch (Exception e) 
 		{
 			e.printStackTrace();
 		}
     } // end setWindowTitle()

    /**
     * Implementation of the ActionListener.actionPeformed() method
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if (source == okBtn)
        {
          doOK();
        } // end if okBtn is source
        else if (source == cancelBtn)
        {
          setVisible(false);
          dispose();
        } // end if cancelBtn is source
    } // end actionPerformed()

    /**
     * Instance of KeyAdapter to listen for certain keys.
     */
    protected class cKeyHandler extends KeyAdapter
    {
        /**
         * @see KeyAdapter#keyPressed(KeyEvent)
         */
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();
            switch (eKeyCode)
            {
                case KeyEvent.VK_ESCAPE:
                    setVisible(false);
                    dispose();
                    break;
                default:
                    // do nothing is the default
                    break;
            } // end switch of the key code
        } // end keyPressed()
    } // end cKeyHandler class

    /**
     * Recursively adds the KeyListener for the specified Container
     *
     * @param container  The current Container to add listeners to.
     * @param keyHandler The KeyListener to add to this Container's child Components.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        // This descends into every child that is a Container, so nested panels inside the tabber
        // also get the handler.
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
            {
                addKeyListeners((Container) aComps[iComp], keyHandler);
            }
        } // end for each child component
    } // end addKeyListeners()

    /**
     * Indicates that user pressed OK, check values and set them if values are good.
     */
	private void doOK()
	{
	  // A false result leaves the dialog open so the user can correct values. The manager is only
	  // called once the tabber accepts them.
	  boolean done = tabber.doOK();
	  if (done)
	  {
		  try {
				// The flag given at construction decides between adding a new provider and
				// updating the existing one.
				if (m_isNewAsp)
				{
					m_aspMgr.addAspProvider(m_asp);
				}
				else
				{
					m_aspMgr.updateAspProvider(m_asp);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, e.toString(), m_props.getProperty("AspProviderProperties.txt"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
	
	      // We now close dialog
	      setVisible(false);
	      // The dialog closes once the tabber accepted the values and the manager call succeeded.
	      dispose();
	  }
	}

} // end class PropertiesDialog
