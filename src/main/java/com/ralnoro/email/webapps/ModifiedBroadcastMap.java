package com.ralnoro.email.webapps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assigns each moniker one generated table name for the life of this object.
 */
public class ModifiedBroadcastMap {
	
	private Map<String, String> monikerTableMap = new HashMap<String, String>(); 
	
	/**
	 * Constructor for ModifiedBroadcastMap
	 */
	public ModifiedBroadcastMap() {
		super();
	}

	/**
	 * Look up table name for this moniker.
	 * If one hasn't been assigned yet, assign a unique
	 * name.
	 * @param moniker
	 * @return String
	 */
	public synchronized String getTableName(String moniker) {
		String tableName = monikerTableMap.get(moniker);
		if (tableName == null) {
			// The name is "_" followed by the nano time, e.g. "_83412907712345". synchronized
			// ensures that two callers asking for the same moniker get the same name.
			tableName = "_"+System.nanoTime();
			monikerTableMap.put(moniker, tableName);
		}
		return tableName;
	}
	
	/**
	 * Return all table names.
	 * @return List
	 */
	public synchronized List<String> getAllTableNames() {
		// Returns a copy, so callers can't change the mapping.
		return new ArrayList<String>(monikerTableMap.values());
	}

}
