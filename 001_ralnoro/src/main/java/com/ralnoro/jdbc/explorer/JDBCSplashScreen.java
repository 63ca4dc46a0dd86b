package com.ralnoro.jdbc.explorer;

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

/**
 * An instance of the Explorer splash screen that is opened on startup prior to
 * the Workspace being created.
 * 
 */
public class JDBCSplashScreen extends JWindow {
	private static final long serialVersionUID = 1L;

	private Frame owningFrame = null;

	private cWindowListener windowListener = new cWindowListener();

	/**
	 * Construct an instance of the splash screen. If a frame is available at
	 * the time of creation, it is used and a listener created. If the frame is
	 * not yet available, a thread is started that waits for the Workspace and
	 * then listens on it.
	 * 
	 * @param f
	 *            the Frame to use as the owner
	 */
	public JDBCSplashScreen(Frame f) {
		// With a null frame the window is created without a known owner, and the helper thread
		// below finds one later.
		super(f);
		boolean usingFrame = false;
		if (f != null) {
			owningFrame = f;
			usingFrame = true;
		} else {
			// no frame passed, so start a thread and wait for workspace
			cStartedFrame frameStarter = new cStartedFrame();
			// windowListener is created with the field, before this thread is started.
			frameStarter.start();
		}
		String ipath = "com/ralnoro/jdbc/explorer/res/splash.gif";
		try {
			// If the image cannot be loaded, the catch below skips the rest, so the splash is
			// never shown.
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile(ipath));
			JLabel l = new JLabel(ic);
			getContentPane().add(l, BorderLayout.CENTER);
			pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension labelSize = l.getPreferredSize();
			// Centres the image on screen. For example, a 1920x1080 screen and a 400x300 image
			// give a location of (760, 390).
			setLocation(screenSize.width / 2 - (labelSize.width / 2),
					screenSize.height / 2 - (labelSize.height / 2));
			// Without a frame, cStartedFrame attaches this listener once the Workspace exists.
			if (usingFrame)
				owningFrame.addWindowListener(windowListener);
			setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A class to close the splash screen from within the event queue. This is
	 * used by the SwingUtilities invokeLater method.
	 * 
	 */
	public class cCloseSplash implements Runnable {
		public void run() {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * A WindowAdapter that listens for the frame to be activated by the user
	 * and, once this happens, posts an event to close the splash screen.
	 * 
	 */
	public class cWindowListener extends WindowAdapter {
		@Override
		public void windowActivated(WindowEvent e) {
			// Closing is queued so that setVisible and dispose run on the event dispatch thread.
			SwingUtilities.invokeLater(new cCloseSplash());
			// Removing the listener means only the first activation closes the splash.
			owningFrame.removeWindowListener(windowListener);
		}
	}

	/**
	 * A thread that waits for the Workspace to come up and then adds the
	 * listener to it and goes away.
	 * 
	 */
	public class cStartedFrame extends Thread implements Runnable {
		boolean bpopulated = false;

		@Override
		public void run() {
			// Polls every 100 ms with no time limit until a Workspace appears.
			while (!bpopulated) {
				try {
					sleep(100);
				} catch (InterruptedException ie) {
					// An interrupt does not end the loop. It is reported and polling continues.
					MessageUtil.displayMessage(ie.getLocalizedMessage());
					ie.printStackTrace();
				}
				if (Workspace.getWorkspace() != null) {
					owningFrame = Workspace.getWorkspace();
					owningFrame.addWindowListener(windowListener);
					bpopulated = true;
				}
			}
		}
	}
}
