// Stand-in for the maker's workspace library (not available): one page of a wizard or property dialog, with the hooks the dialog calls.
package com.ralnoro.workspace;

/**
 * A page shown by a wizard or property dialog. The dialog asks the page to validate, exchange
 * its data, say which way the wizard goes next, and clean up. Every hook has a harmless default,
 * so a page overrides only what it needs.
 */
public class WAPropertyTab extends WAPanel {

	private static final long serialVersionUID = 1L;

	public WAPropertyTab() {
		super();
	}

	/**
	 * Called before the wizard leaves the page forward; false keeps the page showing.
	 */
	public boolean validateData() {
		return true;
	}

	/**
	 * Moves data between the page and its model: bSaveToModel true saves, false loads.
	 */
	public boolean doDataExchange(boolean bSaveToModel) {
		return true;
	}

	/** Called as the wizard leaves the page forward, after validateData. */
	public void onNext() {
	}

	/** Called as the wizard leaves the page backward. */
	public void onBack() {
	}

	/**
	 * The condition a transition wizard model matches against its rows to pick the next page.
	 */
	public String getConditionState() {
		return "NEXT";
	}

	/** The page's part of the text shown when the wizard finishes; null adds nothing. */
	public String createFinishString() {
		return null;
	}

	/** Called once for every visited page when the dialog closes. */
	public void saveSettingsAndCleanUp() {
	}

	/** The help topic of the page, or null for none. */
	public String getHelpTopic() {
		return null;
	}

	/** The help set the topic belongs to, or null for the default. */
	public String getHelpProduct() {
		return null;
	}
}
