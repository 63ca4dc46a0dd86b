// Stand-in for the maker's Swing library (not available): a modal dialog around a CalendarPanel with OK and Cancel.
package com.ralnoro.swing.visuals;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Shows the calendar until OK or Cancel. Cancel, or closing the window, clears the pick, so
 * the panel's getSelectedDate() is null afterwards.
 */
public class CalendarDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	protected CalendarPanel m_panel;
	protected JButton m_ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
	protected JButton m_cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));

	public CalendarDialog(JFrame parent, String title, CalendarPanel panel) {
		super(parent, title, true);
		m_panel = panel;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_ok);
		buttons.add(m_cancel);
		m_ok.addActionListener(this);
		m_cancel.addActionListener(this);
		getRootPane().setDefaultButton(m_ok);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				m_panel.m_selected = null;
			}
		});
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_cancel)
			m_panel.m_selected = null;
		dispose();
	}
}
