// Stand-in for the maker's workspace library (not available): the status bar of the workspace frame, with a text and a progress bar.
package com.ralnoro.workspace;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A text on the left and a progress bar on the right. The bar shows only while progress is
 * counted; clear() hides it and empties the text.
 */
public class WsStatusBar extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The bar runs to this many steps and then starts again. */
	protected static final int PROGRESS_STEPS = 20;

	protected JLabel m_text = new JLabel(" ");
	protected JProgressBar m_progress = new JProgressBar(0, PROGRESS_STEPS);

	public WsStatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEtchedBorder());
		m_progress.setVisible(false);
		add(m_text, BorderLayout.CENTER);
		add(m_progress, BorderLayout.EAST);
	}

	public void setText(String text) {
		m_text.setText(text);
	}

	public boolean isProgressShown() {
		return m_progress.isVisible();
	}

	/**
	 * Shows the bar if hidden and moves it one step, wrapping to the start when full.
	 */
	public void incrementProgress() {
		m_progress.setVisible(true);
		int value = m_progress.getValue() + 1;
		if (value > PROGRESS_STEPS)
			value = 0;
		m_progress.setValue(value);
	}

	public void clear() {
		m_text.setText(" ");
		m_progress.setValue(0);
		m_progress.setVisible(false);
	}
}
