/*
 * Holds per-link hit counts for previews and views, plus a unique count and a unique table that
 * are simply stored and returned. The counter tables are Properties whose values are Integer
 * objects rather than strings, so they are read with get, not getProperty. The class is
 * Serializable so a whole counter set can be stored or sent as one object.
 */
package com.ralnoro.email.client.ebtool;

import java.io.Serializable;
import java.util.Properties;

public class LinkCounterObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public int unique = 0;
	public Properties uniqueTable = new Properties();
	public Properties preview = new Properties(); // linkid:count Integer
	// hits.
	public Properties view = new Properties(); // linkid:count Integer hits.

	public LinkCounterObject() {
		super();
	}

	public void
	incrementPreviewCount(
		String linkid ) {

		// A link with no entry starts at 1; otherwise the stored Integer is replaced by one that
		// is one higher.
		Integer count = (Integer) this.preview.get( linkid );
		if ( null == count )
			this.preview.put( linkid, new Integer( 1 ) );
		else { 
			int newcount = count.intValue();
			newcount++;
			this.preview.put( linkid, new Integer( newcount ) );
		}
	}

	public void
	incrementViewCount(
		String linkid ) {

		// Same scheme as the preview counter, applied to the view table.
		Integer count = (Integer) this.view.get( linkid );
		if ( null == count )
			this.view.put( linkid, new Integer( 1 ) );
		else {
			int newcount = count.intValue();
			newcount++;
			this.view.put( linkid, new Integer( newcount ) );
		}
	}

	public int
	getPreviewCount(
		String linkid ) {
		
		// An unknown link reports 0 instead of null.
		Integer count = (Integer) this.preview.get( linkid );
		if ( null == count )
			return( 0 );
		else
			return( count.intValue() );
	}

	public int
	getViewCount(
		String linkid ) {
		
		Integer count = (Integer) this.view.get( linkid );
		if ( null == count )
			return( 0 );
		else
			return( count.intValue() );
	}

	public int
	getUnique() {
		return( this.unique );
	}

	public Properties
	getUniqueTable() {
		return( this.uniqueTable );
	}

	public void
	setUnique(
		int i ) {
		this.unique = i;
	}

	public void
	setUniqueTable(
		Properties properties ) {
		// The given table is stored as it is, not copied.
		this.uniqueTable = properties;
	}
}
