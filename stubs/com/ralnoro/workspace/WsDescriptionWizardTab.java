// Stand-in for the maker's workspace library (not available): a wizard page that wraps another panel; the wizard shows the wrapped panel.
package com.ralnoro.workspace;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Wraps the panel a wizard really shows. The wizard unwraps it with getRealPanel().
 */
public class WsDescriptionWizardTab extends WAPropertyTab {

	private static final long serialVersionUID = 1L;

	protected JComponent m_realPanel;

	public WsDescriptionWizardTab(JComponent realPanel) {
		super();
		m_realPanel = realPanel;
		setLayout(new BorderLayout());
		add(realPanel, BorderLayout.CENTER);
	}

	public JComponent getRealPanel() {
		return m_realPanel;
	}
}
