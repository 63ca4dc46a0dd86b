// Stand-in for the maker's Swing library (not available): splits a label text that marks its mnemonic with '&' into the text and the mnemonic key.
package com.ralnoro.swing.visuals.util;

import java.awt.event.KeyEvent;

/**
 * Label texts mark their mnemonic character with a leading '&amp;', as in "&amp;Find next"; "&amp;&amp;"
 * stands for a plain '&amp;'.
 */
public class Util {

	/**
	 * The key code of the marked character, e.g. KeyEvent.VK_F for "&amp;Find"; 0 when none is
	 * marked.
	 */
	public static int getDisplayedMnemonic(String text) {
		if (text == null)
			return 0;
		for (int i = 0; i < text.length() - 1; i++) {
			if (text.charAt(i) == '&') {
				char c = text.charAt(i + 1);
				if (c != '&')
					return KeyEvent.getExtendedKeyCodeForChar(c);
				i++;
			}
		}
		return 0;
	}

	/**
	 * The text without its marks: "&amp;Find" gives "Find", "A &amp;&amp; B" gives "A &amp; B".
	 */
	public static String getLabelWithoutMnemonic(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&' && i + 1 < text.length()) {
				i++;
				c = text.charAt(i);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
