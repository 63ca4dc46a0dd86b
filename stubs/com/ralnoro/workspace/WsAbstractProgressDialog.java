// Stand-in for the maker's workspace library (not available): the modal "operation in progress" dialog, which closes itself once its subclass reports the work complete.
package com.ralnoro.workspace;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A modal dialog with a message and a running progress bar. While it shows, it asks
 * isComplete() every POLL_PERIOD milliseconds and closes itself once that returns true, so
 * show() returns when the work is done.
 */
public abstract class WsAbstractProgressDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	protected static final int POLL_PERIOD = 100;

	protected JLabel m_text = new JLabel();
	protected JProgressBar m_progress = new JProgressBar();
	protected Timer m_timerComplete;

	public WsAbstractProgressDialog(Frame frmParent, String sTitle, String sText) {
		super(frmParent, sTitle, true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		m_text.setText(sText);
		m_progress.setIndeterminate(true);

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(m_text, BorderLayout.CENTER);
		panel.add(m_progress, BorderLayout.SOUTH);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(frmParent);

		m_timerComplete = new Timer(POLL_PERIOD, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isComplete()) {
					m_timerComplete.stop();
					setVisible(false);
					dispose();
				}
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				m_timerComplete.start();
			}

			public void windowClosed(WindowEvent e) {
				m_timerComplete.stop();
			}
		});
	}

	/** True once the work the dialog stands for has ended. */
	protected abstract boolean isComplete();

	public void setText(String sText) {
		m_text.setText(sText);
		pack();
	}

	public void setTextPreferredSize(Dimension dim) {
		m_text.setPreferredSize(dim);
		pack();
	}
}
