/*
 * A modal dialog owned by the monitor window that shows a FindBroadcastPanel in a single grid cell
 * with 5-pixel margins. Closing the window, or pressing Escape in any component that exists when
 * the constructor runs, disposes the dialog. post shows it and, because the dialog is modal,
 * blocks until it closes.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JDialog;

public class FindBroadcastDialog
extends JDialog
{
	private static final long serialVersionUID = 1L;
	
	private Properties m_props = null;	
	private FindBroadcastPanel contents = null;

	public FindBroadcastDialog(BulkEmailMonitor monitor){
		super(monitor, true);
		m_props = EmailServerClientUtils.getProperties();
		// The panel is built before initComponents, which places it in the layout.
		contents = new FindBroadcastPanel(this,monitor);
		initComponents();
		setResizable(false);
		pack();
		contents.requestFocus();
		setLocationRelativeTo(monitor);
		
		// Called after pack, so the Escape handler reaches every component present now. Components
		// added later don't get it.
		addKeyListeners(this,new cKeyHandler());
	}
	
	private void initComponents(){
		GridBagConstraints gbc = new GridBagConstraints();		

		setTitle(m_props.getProperty("FindBroadcast.txt"));
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent event){
				dispose();	            
			}
		});

		getAccessibleContext().setAccessibleDescription(m_props.getProperty("FindProdNameAcc.txt"));
		getContentPane().setLayout(new GridBagLayout());
		// The single cell fills in both directions with weight 1, so the panel takes all the
		// content area inside the insets.
		gbc.fill = gbc.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1.0F;
		gbc.weighty = 1.0F;
		gbc.insets = new Insets(5, 5, 5, 5);

		gbc.gridx = 0;
		gbc.gridy = 0;
		getContentPane().add(contents, gbc);
	}
	
	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e){
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
			case KeyEvent.VK_ESCAPE:
				dispose();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * A depth-first walk that adds the handler to every child at every depth. The container passed
	 * in does not get the handler itself.
	 */
	protected void addKeyListeners(Container container,cKeyHandler keyHandler){
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for(int iComp=0; iComp<nComps; iComp++){
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
			{
				addKeyListeners((Container)aComps[iComp], keyHandler);
			}
		}
	}
	
	public void post(){ show(); }
}
