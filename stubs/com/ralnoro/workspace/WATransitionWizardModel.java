// Stand-in for the maker's workspace library (not available): a wizard model that follows {from, condition, to} rows between named pages.
package com.ralnoro.workspace;

import java.util.Vector;

/**
 * Moves between pages by rows of {from page, condition, to page}, where the page names are the
 * tab names the pages were added with. On Next the current page's getConditionState() (by
 * default "NEXT") picks the row to follow.
 */
public class WATransitionWizardModel extends WASimpleWizardModel {

	/** The rows, each a String[3] of from, condition and to. */
	protected Vector m_transitions = new Vector();

	public WATransitionWizardModel() {
		super();
	}

	/**
	 * Adds the rows. Later rows for the same page and condition are never reached: the first one
	 * given wins.
	 */
	public void addTransitions(String[][] saTransitions) {
		for (int i = 0; i < saTransitions.length; i++)
			m_transitions.addElement(saTransitions[i]);
	}

	/**
	 * The page reached from the current one under its current condition, or null when no row
	 * matches.
	 */
	protected WizardTabInfo findNext() {
		WizardTabInfo current = (WizardTabInfo) getCurrent();
		if (current == null)
			return null;
		String condition = current.getTab().getConditionState();
		for (int i = 0; i < m_transitions.size(); i++) {
			String[] row = (String[]) m_transitions.elementAt(i);
			if (row[0].equals(current.getTabName()) && row[1] != null && row[1].equals(condition))
				return findPanel(row[2]);
		}
		return null;
	}

	/**
	 * True when any row leaves the current page. The condition is only asked for when the user
	 * presses Next, since it may change with what the user picks on the page.
	 */
	public boolean hasNext() {
		WizardTabInfo current = (WizardTabInfo) getCurrent();
		if (current == null)
			return false;
		for (int i = 0; i < m_transitions.size(); i++) {
			String[] row = (String[]) m_transitions.elementAt(i);
			if (row[0].equals(current.getTabName()))
				return true;
		}
		return false;
	}

	protected WizardTabInfo findPanel(String sTabName) {
		for (int i = 0; i < m_panels.size(); i++) {
			WizardTabInfo info = (WizardTabInfo) m_panels.elementAt(i);
			if (info.getTabName().equals(sTabName))
				return info;
		}
		return null;
	}
}
