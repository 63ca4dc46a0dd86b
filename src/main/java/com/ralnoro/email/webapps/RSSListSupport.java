/*
 * Adds a read-only sort URL for each of nine columns of an RSS list, and a plain rm property, to
 * the inherited web list support.
 */
package com.ralnoro.email.webapps;

public class RSSListSupport  extends WebListSupport {
	
	private String rm;
	    
	public String getRm() {
		return rm;
	}
	
	public void setRm(String rm) {
		this.rm = rm;
	}
	
	private String titleURL;

	private String descriptionURL;

	private String startURL;

	private String endURL;

	private String clickCountURL;

	private String lastModifiedByURL;

	private String lastModifiedDateURL;

	private String rssPartOfFeedURL;

	private String statusURL;

	public String getTitleURL() {
		return titleURL;
	}

	public String getDescriptionURL() {
		return descriptionURL;
	}

	public String getStartURL() {
		
		return startURL;
	}

	public String getEndURL() {
		return endURL;
	}

	public String getClickCountURL() {
		return clickCountURL;
	}

	public String getLastModifiedByURL() {
		return lastModifiedByURL;
	}

	public String getLastModifiedDateURL() {
		return lastModifiedDateURL;
	}

	public String getRssPartOfFeedURL() {
		return rssPartOfFeedURL;
	}

	public String getStatusURL() {
		return statusURL;
	}

	@Override
	public void initColumnURLs(String selfURL) {
		
		// Any sort column already in the URL is stripped first, so each column URL carries only
		// its own index, with title as column 1 and status as column 9.
		String self = selfURLWithoutSortColumn(selfURL);
		
		titleURL = createColumnURL(self, 1);
		descriptionURL = createColumnURL(self, 2);
		startURL = createColumnURL(self, 3);
		endURL = createColumnURL(self, 4);
		clickCountURL = createColumnURL(self, 5);
		lastModifiedByURL = createColumnURL(self, 6);
		lastModifiedDateURL = createColumnURL(self, 7);
		rssPartOfFeedURL = createColumnURL(self, 8);
		statusURL = createColumnURL(self, 9);
		
	}

}
