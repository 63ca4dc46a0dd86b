/*
 * Counts hits per link id on six separate channels: text, mobile, web, RSS, preview and view. Each
 * channel is a Properties table that maps a link id to an Integer count, and each increment method
 * reads that count and writes back one more. Getters give 0 for an id never counted. The unique
 * count and its table are only set and read here, never derived from the channel counts.
 */
package com.ralnoro.email.webapps;

import java.io.Serializable;
import java.util.Properties;

public class LinkCounterObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The first hit on an id stores 1, and each later hit replaces the stored Integer with a new
	 * one a single step higher, so three calls leave 3.
	 */
	public void incrementTextCount (String linkid) {
		Integer count = (Integer) txt.get(linkid);
		if (count == null) {
			txt.put(linkid, new Integer(1));
		} else {
			int newcount=count.intValue();
			newcount++;
			txt.put(linkid, new Integer( newcount));
		}
	}

	public void incrementMobileCount (String linkid) {
		Integer count = (Integer) mobile.get(linkid);
		if (count == null) {
			mobile.put(linkid, new Integer(1));
		} else {
			int newcount=count.intValue();
			newcount++;
			mobile.put(linkid, new Integer( newcount));
		}
		
	}
	
	public void incrementWebCount (String linkid) {
		Integer count = (Integer) web.get(linkid);
		if (count == null) {
			web.put(linkid, new Integer(1));
		} else {
			int newcount=count.intValue();
			newcount++;
			web.put(linkid, new Integer( newcount));
		}
		
	}

	public void incrementRSSCount (String linkid) {
		Integer count = (Integer) rss.get(linkid);
		if (count == null) {
			rss.put(linkid, new Integer(1));
		} else {
			int newcount=count.intValue();
			newcount++;
			rss.put(linkid, new Integer( newcount));
		}	
	}

	public void incrementPreviewCount (String linkid) {
		Integer count = (Integer) preview.get(linkid);
		if (count == null) {
			preview.put(linkid, new Integer(1));
		} else {
			int newcount=count.intValue();
			newcount++;
			preview.put(linkid, new Integer( newcount));
		}
		
	}
	
	public void incrementViewCount (String linkid) {
		Integer count = (Integer) view.get(linkid);
		if (count == null) {
			view.put(linkid, new Integer(1));
		} else {
			int newcount=count.intValue();
			newcount++;
			view.put(linkid, new Integer( newcount));
		}
		
	}

	/**
	 * An id that was never incremented on this channel reads as 0, not as an error.
	 */
	public int getPreviewCount (String linkid) {
		Integer count = (Integer) preview.get(linkid);
		if (count == null) {
			return 0;
		} else {
			return count.intValue();
		}
		
	}

	public int getViewCount (String linkid) {
	
	Integer count = (Integer) view.get(linkid);
	if (count == null) {
		return 0;
	} else {
		return count.intValue();
	}
	
	}

	public int getMobileCount (String linkid) {
		Integer count = (Integer) mobile.get(linkid);
		if (count == null) {
			return 0;
		} else {
			return count.intValue();
		}
		
	}

	public int getTextCount (String linkid) {
		Integer count = (Integer) txt.get(linkid);
		if (count == null) {
			return 0;
		} else {
			return count.intValue();
		}
		
	}

	public int getWebCount (String linkid) {
		Integer count = (Integer) web.get(linkid);
		if (count == null) {
			return 0;
		} else {
			return count.intValue();
		}
		
	}
	
	public int getRSSCount (String linkid) {
		Integer count = (Integer) rss.get(linkid);
		if (count == null) {
			return 0;
		} else {
			return count.intValue();
		}
		
	}

	
	
	public int getUnique() {
		return unique;
	}
	public Properties getUniqueTable() {
		return uniqueTable;
	}

	public void setUnique(int i) {
		unique = i;
	}

	public void setUniqueTable(Properties properties) {
		uniqueTable = properties;
	}
	/**
	 * These fields are public, so callers can also change them without going through the setters.
	 */
	public int unique=0;
	public Properties uniqueTable = new Properties();
	
	/**
	 * One table per channel keyed by link id; values are Integers stored with put, not string
	 * properties.
	 */
	public Properties preview = new Properties();
	public Properties mobile = new Properties();
	public Properties web = new Properties();
	public Properties rss = new Properties();
	public Properties view = new Properties();
	public Properties txt = new Properties();
	
	

}
