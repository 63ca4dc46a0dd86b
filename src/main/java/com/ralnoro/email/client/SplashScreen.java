/*
 * Shows a centered splash image in a JWindow until the owning frame is first activated, then
 * closes it on the event thread. Given no frame, a background thread polls every 100 ms for the
 * workspace frame and attaches the same window listener once it appears. Mode 2 selects a second
 * image.
 */
package com.ralnoro.email.client;

import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.Workspace;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class SplashScreen  extends JWindow {	
    private static final long serialVersionUID = 1L;
	private Frame owningFrame = null;
	private cWindowListener windowListener = null;
	
    public SplashScreen(Frame f, int mode) throws Exception {
        super(f);
        // Made before the thread below starts, so the thread never attaches a null listener.
        this.windowListener = new cWindowListener();
        
    	boolean usingFrame = false;
    	if(f != null) {
    		owningFrame = f;
    		usingFrame = true;
    	}
    	else {
    		// The polling thread starts before the window is shown and sets owningFrame from its
    		// own thread.
    		cStartedFrame frameStarter = new cStartedFrame();
    		frameStarter.start();
    	}
    	
    	String ipath = "com/ralnoro/email/client/res/splash.gif";
    	// Any mode other than 2 keeps the default image.
    	if(mode == 2) {
    		ipath = "com/ralnoro/email/client/res/StudioSplash.gif";
    	}
        ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile(ipath));
        JLabel l = new JLabel(ic);
        getContentPane().add(l, BorderLayout.CENTER);
        pack();
        Dimension screenSize =
            Toolkit.getDefaultToolkit().getScreenSize();
        Dimension labelSize = l.getPreferredSize();
        // Centers the window; a 1920x1080 screen and a 400x300 label give (760, 390).
        setLocation(screenSize.width/2 - (labelSize.width/2),
                    screenSize.height/2 - (labelSize.height/2));
        
        if(usingFrame)
        	this.owningFrame.addWindowListener(this.windowListener );
        
        setVisible(true);    	
    }

    
    public class cStartedFrame extends Thread implements Runnable
    {
    	boolean bpopulated = false;
    	public void run()
    	{
    		// Sleeps first, then checks; an interrupt shows a message and polling continues.
    		while(!this.bpopulated)
    		{
    			try {
    				// sleep is static, so this pauses the thread running the loop.
    				this.sleep(100);
				}
    			catch (InterruptedException ie) {
    				MessageUtil.displayMessage(ie.getLocalizedMessage());
    				ie.printStackTrace();
				}
    			
    			if(Workspace.getWorkspace() != null)
    			{
    				owningFrame = Workspace.getWorkspace();
    				owningFrame.addWindowListener(windowListener );
    				this.bpopulated = true;
    			}
    		}
    	}
    	
    }
    
    public class cCloseSplash implements Runnable 
    {
    	public void run()
    	{
            setVisible(false);
            dispose();    		
    	}
    }
    
    public class cWindowListener extends WindowAdapter 
    {
    	public  cWindowListener()
    	{
    		super();
    	}
    	
    	
    	public void windowActivated(WindowEvent e) 
    	{
    		// The listener removes itself, so only the first activation schedules the close.
    		SwingUtilities.invokeLater(new cCloseSplash());
    		owningFrame.removeWindowListener(windowListener );
    	}
    }
    

}
