// Stand-in for the maker's workspace library (not available): the order in which a wizard steps through its pages.
package com.ralnoro.workspace;

/**
 * Steps a wizard through its pages. Pages are WizardTabInfo objects; the first one added is
 * the current page until the wizard moves.
 */
public interface WAWizardModel {

	public void addPanel(WizardTabInfo info);

	/** The page showing now, or null before any page is added. */
	public Object getCurrent();

	/** Moves forward and returns the new current page. */
	public Object next();

	/** Moves back to the page shown before the current one and returns it. */
	public Object prev();

	public boolean hasNext();

	public boolean hasPrev();

	/** True when the wizard may finish on the current page. */
	public boolean canBeFinish();

	/** The pages on the way from the first page to the current one, as a WizardTabInfo[]. */
	public Object getVisitedPanels();
}
