// Stand-in for the maker's visuals library (not available): a preferences panel for choosing the editor font name and size.
package com.ralnoro.visuals.common;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the font name and size stored under ce.font.name and ce.font.size (defaults "dialog"
 * and 12); doOK() stores the choice back.
 */
public class FontPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The sizes offered, in points. */
	protected static final int[] SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36 };

	protected Preferences m_prefs;
	protected JComboBox m_fontName = new JComboBox();
	protected JComboBox m_fontSize = new JComboBox();

	public FontPanel(Preferences prefs) {
		m_prefs = prefs;

		String font = prefs.get("ce.font.name", "dialog");
		int size = prefs.getInt("ce.font.size", 12);

		// Font families; the stored name is picked ignoring case, else the first family.
		String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		int selpos = 0;
		for (int i = 0; i < names.length; i++) {
			m_fontName.addItem(names[i]);
			if (names[i].equalsIgnoreCase(font))
				selpos = i;
		}
		if (names.length > 0)
			m_fontName.setSelectedIndex(selpos);

		// A stored size missing from the list is added, so it stays selected.
		boolean found = false;
		for (int i = 0; i < SIZES.length; i++) {
			m_fontSize.addItem(Integer.toString(SIZES[i]));
			if (SIZES[i] == size)
				found = true;
		}
		if (!found)
			m_fontSize.addItem(Integer.toString(size));
		m_fontSize.setSelectedItem(Integer.toString(size));

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(10, 10, 5, 10);
		c.gridx = 0;
		c.gridy = 0;
		add(new JLabel("Font:"), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(m_fontName, c);
		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.NONE;
		add(new JLabel("Size:"), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(m_fontSize, c);
		// Keeps the controls at the top left.
		c.gridx = 2;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		add(new JLabel(), c);
	}

	/**
	 * Stores the chosen font name and size in the preferences.
	 */
	public void doOK() {
		if (m_fontName.getSelectedItem() != null)
			m_prefs.put("ce.font.name", m_fontName.getSelectedItem().toString());
		m_prefs.putInt("ce.font.size", Integer.parseInt(m_fontSize.getSelectedItem().toString()));
	}
}
