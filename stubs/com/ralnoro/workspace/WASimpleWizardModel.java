// Stand-in for the maker's workspace library (not available): a wizard model that steps through the pages in the order they were added.
package com.ralnoro.workspace;

import java.util.Vector;

/**
 * Steps through the pages in the order they were added. Back returns along the way taken, so
 * the pages on that way are the visited ones.
 */
public class WASimpleWizardModel implements WAWizardModel {

	/** Every page, in the order added. */
	protected Vector m_panels = new Vector();

	/** The way taken from the first page; the last element is the current page. */
	protected Vector m_visited = new Vector();

	public WASimpleWizardModel() {
	}

	public void addPanel(WizardTabInfo info) {
		m_panels.addElement(info);
		if (m_visited.isEmpty())
			m_visited.addElement(info);
	}

	public Object getCurrent() {
		if (m_visited.isEmpty())
			return null;
		return m_visited.lastElement();
	}

	/**
	 * The page that follows the current one, or null at the end.
	 */
	protected WizardTabInfo findNext() {
		int index = m_panels.indexOf(getCurrent());
		if (index < 0 || index + 1 >= m_panels.size())
			return null;
		return (WizardTabInfo) m_panels.elementAt(index + 1);
	}

	/**
	 * Moves to the following page. At the end the current page stays and is returned.
	 */
	public Object next() {
		WizardTabInfo info = findNext();
		if (info != null)
			m_visited.addElement(info);
		return getCurrent();
	}

	/**
	 * Moves back one step along the way taken. On the first page it stays there.
	 */
	public Object prev() {
		if (m_visited.size() > 1)
			m_visited.removeElementAt(m_visited.size() - 1);
		return getCurrent();
	}

	public boolean hasNext() {
		return findNext() != null;
	}

	public boolean hasPrev() {
		return m_visited.size() > 1;
	}

	/**
	 * A page added with the finish flag may finish, and so may the last page of the way.
	 */
	public boolean canBeFinish() {
		WizardTabInfo info = (WizardTabInfo) getCurrent();
		if (info == null)
			return false;
		return info.isFinish() || !hasNext();
	}

	public Object getVisitedPanels() {
		WizardTabInfo[] infos = new WizardTabInfo[m_visited.size()];
		m_visited.copyInto(infos);
		return infos;
	}
}
