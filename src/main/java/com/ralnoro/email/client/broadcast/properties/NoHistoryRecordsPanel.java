package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown in the history tab in place of the history table when a broadcast has no history records.
 */
public class NoHistoryRecordsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JLabel noHistoryLabel = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	private BulkEmailBroadcast broadcast = null;


	public NoHistoryRecordsPanel(BulkEmailBroadcast broadcast)
	{
		this.broadcast = broadcast;
		initWindow();
	}

	private void initWindow()
	{
	    // A null broadcast, or a version below 2.0, gets the plain no-history text.
	    if(broadcast!=null &&  (broadcast.getVersion()) >= 2.0){
	    	noHistoryLabel = new JLabel(m_props.getProperty("NoHistoryNoExe.txt"));
        }
        else{
//          Set the value of the label to no History exists for this email broadcast.
        	noHistoryLabel = new JLabel(m_props.getProperty("NoHistory.txt"));
        }

//        Create and add the label to the panel.
        GridBagConstraints c = new GridBagConstraints();
        int row = 0;

        setLayout(new GridBagLayout());

        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST ;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,40,0,20);
        // The label has to be added before the key listeners are attached below, because
        // addKeyListeners only reaches components already in the panel.
        add(noHistoryLabel, c);

        //set the keylisteners for the whole dialog
		this.addKeyListeners(this, new cKeyHandler());
		//explicitly set the look and feel on this component
        EmailServerClientUtils.setLookAndFeel(this);
	}

	//**********************   KEYLISTENER  *****************************

		protected class cKeyHandler extends KeyAdapter {
			@Override
			public void keyPressed(KeyEvent e) {
				int eKeyCode= e.getKeyCode();
				switch (eKeyCode) {
					default:
						break;
				} // switch (eKeyCode)
			} // keyPressed()
		} // class cKeyHandler


		//Adds A KeyListener To A Container( Usually A Whole Dialog Panel )
		protected void addKeyListeners(Container container, cKeyHandler keyHandler )
		{
		// Recurses into nested containers so every descendant gets the same handler.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp=0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if( aComps[iComp] instanceof Container )
			addKeyListeners( (Container)aComps[iComp], keyHandler );
		}
		} // addKeyListeners()

}
