// Stand-in for the maker's workspace library (not available): finds the component of a page that should get the focus first.
package com.ralnoro.workspace;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;

public class CustomLayoutFocusTraversalPolicy extends LayoutFocusTraversalPolicy {

	private static final long serialVersionUID = 1L;

	/**
	 * The first component of the tab, in layout order, that can take the focus; null when the
	 * tab is not showing or has none.
	 */
	public static Component getDefaultFocusComponent(WAPropertyTab tab) {
		return new CustomLayoutFocusTraversalPolicy().getFirstComponent(tab);
	}
}
