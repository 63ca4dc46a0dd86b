package com.ralnoro.jdbc.explorer;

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

/**
 * A splash screen that is shown until the owning frame becomes active.
 */
public class JDBCSplashScreen extends JWindow {

  private static final long serialVersionUID = 1L;

  private Frame owningFrame = null;
  private cWindowListener windowListener = new cWindowListener();

  public JDBCSplashScreen(Frame f)	{	//	The parent of	the frame
    super(f);

    boolean usingFrame = false;

    // With no owner frame, a background thread polls for the workspace frame and attaches the
    // close listener once it exists.
    if (f != null) {
      owningFrame = f;
      usingFrame = true;
    } else {
      /*
        we now start a thread that waits for the frame to be established
       */
      cStartedFrame frameStarter = new cStartedFrame();
      frameStarter.start();
    }

    String ipath = "com/ralnoro/jdbc/explorer/res/splash_SDM.gif";

    try {
       ImageIcon ic = new ImageIcon(com.ralnoro.visuals.util.XMLUtility.urlFromFile(ipath));
       JLabel l = new JLabel(ic);
    
       getContentPane().add(l, BorderLayout.CENTER);
       pack();
       Dimension screenSize =
       Toolkit.getDefaultToolkit().getScreenSize();
    
       Dimension labelSize = l.getPreferredSize();
       // Centers the image, e.g. a 1920x1080 screen and a 400x300 image gives (760, 390).
       setLocation(screenSize.width/2 - labelSize.width/2,
       screenSize.height/2 - labelSize.height/2);

       // The listener is attached here only when a frame was given; otherwise cStartedFrame
       // attaches it.
       if (usingFrame) {
         owningFrame.addWindowListener(windowListener);
       }
       setVisible(true);
       }	catch (Exception e)	{

       // If the image fails to load, the window is never made visible.
       e.printStackTrace();
    }
  }

  /*
    wait for the owning frame to populate and become active before trying to close the splash screen
   */
  public class cStartedFrame extends Thread implements Runnable {
    boolean bpopulated = false;

    public cStartedFrame () {
      super ();
    }

    public void run () {
      // The loop ends only when a workspace exists. An interrupt is reported but does not stop
      // polling.
      while (!bpopulated) {
        try {
          sleep (100);
        } catch (InterruptedException ie) {
          MessageUtil.displayMessage (ie.getLocalizedMessage());
          ie.printStackTrace();
        }

        // if the frame has populated, use it, stop the thread
        if (Workspace.getWorkspace() != null) {
          owningFrame = Workspace.getWorkspace();
          owningFrame.addWindowListener(windowListener);
          bpopulated = true;
        }
      }
    }
  }

  public class cCloseSplash implements Runnable {
    public cCloseSplash () {
      super();
    }

    public void run () {
      setVisible(false);
      dispose();
    }
  }

  public class cWindowListener extends WindowAdapter {
    public cWindowListener () {
      super();
    }

    public void windowActivated (WindowEvent e) {
      // The splash closes on the event thread after the first activation, and the listener is
      // removed so it runs only once.
      SwingUtilities.invokeLater (new cCloseSplash ());
      owningFrame.removeWindowListener (windowListener);
    }
  }
}
