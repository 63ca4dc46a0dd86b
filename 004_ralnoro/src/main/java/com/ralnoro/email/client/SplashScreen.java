/*
 * Shows a borderless, centered window holding a splash image and closes it the first time its
 * owning frame is activated. With a frame passed in, the listener is attached to that frame
 * directly; with null, a background thread polls until the workspace frame exists and attaches the
 * listener there. The constructor, the polling thread and the listener all share owningFrame,
 * which the listener uses to detach itself.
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

public class SplashScreen extends JWindow {

	private static final long serialVersionUID = 1L;
	private Frame owningFrame = null;
	private cWindowListener windowListener = null;

	public SplashScreen(Frame frame, int mode) throws Exception {
		super(frame);
		// made before the thread below starts, so the thread never attaches a null listener
		windowListener = new cWindowListener();
		boolean usingFrame = false;
		if (frame != null) {
			owningFrame = frame;
			usingFrame = true;
		} else {
			// wait in the background for the workspace frame to appear
			cStartedFrame frameStarter = new cStartedFrame();
			frameStarter.start();
		}
		String ipath;
		ImageIcon icon;
		JLabel label;
		ipath = "com/ralnoro/email/client/res/splash_SDM.gif";
		java.net.URL url = XMLUtility.urlFromFile(ipath);
		icon = new ImageIcon(url);
		label = new JLabel(icon);
		getContentPane().add(label, BorderLayout.CENTER);

		// Packing first gives the label its preferred size, which the centering below relies on.
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = label.getPreferredSize();
		// For example, a 1920x1080 screen and a 400x300 image put the window at (760, 390).
		setLocation(screenSize.width / 2 - (labelSize.width / 2),
				screenSize.height / 2 - (labelSize.height / 2));
		if (usingFrame == true) {
			owningFrame.addWindowListener(windowListener);
		}
		setVisible(true);
	}

	public class cCloseSplash implements Runnable {
		public void run() {
			setVisible(false);
			dispose();
		}
	}

	public class cWindowListener extends WindowAdapter {

		public void windowActivated(WindowEvent e) {
			// Hiding and disposing are queued on the Swing event thread instead of running inside
			// the listener callback.
			SwingUtilities.invokeLater(new cCloseSplash());
			// Detaching makes later activations of the frame do nothing, so the splash closes only
			// once.
			owningFrame.removeWindowListener(windowListener);
		}
	}

	public class cStartedFrame extends Thread implements Runnable {
		boolean bpopulated = false;

		public void run() {
			while (bpopulated == false) {
				try {
					// Polls every 100 ms; an interruption is reported and the loop carries on
					// polling.
					sleep(100);
				} catch (InterruptedException ie) {
					MessageUtil.displayMessage(ie
							.getLocalizedMessage());
					ie.printStackTrace();
				}
				// The loop ends only once the workspace returns a frame.
				if (Workspace.getWorkspace() != null) {
					owningFrame = Workspace.getWorkspace();
					owningFrame.addWindowListener(windowListener);
					bpopulated = true;
				}
			}
		}
	}
}
