/*
 * Groups broadcasts whose responses go to one response collector. The constructor stores the
 * collector and the first broadcast, and addBroadcast appends more broadcasts. match decides
 * whether another collector belongs to this group by comparing its data provider URI and its
 * table. getMonikerList and getTrackedVariables rebuild their lists from the broadcasts, in
 * insertion order, on every call.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.server.history.ResponseCollector;

import java.util.Vector;

/**
 * This class groups the broadcasts whose responses are gathered by
 * the same response collector.
 * 
 */
public class ResponseGroup {

	private ResponseCollector responseCollector = null;
	/**
	 * Raw Vector of BulkEmailBroadcast objects, seeded with the constructor's broadcast.
	 * getBroadcasts returns this same Vector, so changes a caller makes to it change the group.
	 */
	private Vector broadcasts = new Vector();

	public ResponseGroup (	ResponseCollector responseCollector,
							BulkEmailBroadcast broadcast) {
		this.responseCollector = responseCollector;
		broadcasts.add( broadcast );
	}
	
	public void addBroadcast(BulkEmailBroadcast broadcast) {
		broadcasts.add( broadcast );
	}
	
	public ResponseCollector getResponseCollector() { return responseCollector; }
	public Vector getBroadcasts() { return broadcasts; }
	public Vector getMonikerList() {
		Vector monikers = new Vector();
		for (int i = 0; i < broadcasts.size(); i++) {
			BulkEmailBroadcast b = (BulkEmailBroadcast) broadcasts.get( i );
			monikers.add( b.getMoniker() );
		}
		return monikers;
	}
	
	/**
	 * Merges each broadcast's tracked variables. The first non-empty list is copied whole,
	 * including any duplicates within it. Names from later lists are added only if no existing
	 * entry matches ignoring case and surrounding spaces. Example: [Age, City] then [ city , Zip]
	 * gives [Age, City, Zip].
	 */
	public Vector getTrackedVariables() {
		Vector trackedVars = new Vector();
		for (int i = 0; i < broadcasts.size(); i++) {
			BulkEmailBroadcast broadcast = (BulkEmailBroadcast) broadcasts.get( i );
			Vector vars = broadcast.getTrackedVariables();
			if ( trackedVars.size() == 0 )
				trackedVars.addAll( vars );
			else {
				// add the variables not yet collected (case-insensitive)
				for (int j = 0; j < vars.size(); j++) {
					String var = (String) vars.get( j );
					if ( !inVarList( var, trackedVars ) )
						trackedVars.add( var );
				}
			}
		}
		return trackedVars;
	}
	
	private boolean inVarList(String var, Vector varList) {
		for (int i = 0; i < varList.size(); i++) {
			if ( var.trim().equalsIgnoreCase( ((String) varList.get( i )).trim() ) ) {
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when the candidate has no data provider or a blank URI or table. Otherwise
	 * both trimmed values must equal this group's exactly, and the comparison is case-sensitive,
	 * unlike the variable merge.
	 */
	public boolean match( ResponseCollector rc ) {
		if ( rc.getDataProvider() == null ) return false;
		String uri = rc.getDataProvider().getURI().trim();
		if ( uri.equals("") ) return false;
		String table = rc.getTable().trim();
		if ( table.equals("") ) return false;
		if ( responseCollector.getDataProvider().getURI().trim().equals( uri ) &&
			 responseCollector.getTable().trim().equals( table ) ) {
				return true;
		}
		return false;
	}
}
