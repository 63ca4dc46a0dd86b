/*
 * Caches broadcast objects and history record lists fetched from a remote bulk email server, keyed
 * by moniker, so repeated lookups within the caching period reuse the earlier result instead of
 * calling the server. Each entry is wrapped with the time it was created. A lookup that finds no
 * entry fetches from the server and inserts the result with putIfAbsent. A lookup that finds an
 * expired entry removes it and looks up again. The period defaults to one hour and can be changed
 * by the BroadcastCachingPeriod system property at class load or by setCachingPeriod, while clean
 * drops both entries for a moniker.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BroadcastAndHistoryCache 
{
	
	
	/**
	 * Pairs a cached value with the millisecond clock reading taken when it was wrapped; an entry
	 * exactly life milliseconds old still counts as live, since the check is strictly greater.
	 */
	private static class TimeWrapper <T>
	{
		private T t;
		private long time;
		public TimeWrapper(T t)
		{
			this.t = t;
			this.time = System.currentTimeMillis();
		}
		
		public boolean isExpired(long life)
		{
			return (System.currentTimeMillis()-this.time > life);
		}
		
		public T get()
		{
			return this.t;
		}
	}
	

	private static ConcurrentMap<String, TimeWrapper<BulkEmailBroadcast>> broadcastMap = new ConcurrentHashMap<String,TimeWrapper<BulkEmailBroadcast>>();
	private static ConcurrentMap<String, TimeWrapper<List>> historyMap = new ConcurrentHashMap<String, TimeWrapper<List>>();
	//one hour 
	private static long cachingPeriod = 1000*60*60;

	static
	{
		// Long.getLong falls back to the default when the property is absent or not a parseable
		// long; for example, -DBroadcastCachingPeriod=60000 gives one minute.
		cachingPeriod = Long.getLong("BroadcastCachingPeriod", cachingPeriod);
    System.out.println("PUBLISH: Caching period for broadcast and hisotry cache is "+cachingPeriod+" milliseconds.");
	}
	
	
	public static BulkEmailBroadcast  getBroadcast(BulkEmailServer sdmServer, String moniker) throws RemoteException
	{
		TimeWrapper<BulkEmailBroadcast> wrapper = broadcastMap.get(moniker);
		if (wrapper == null)
		{
			BulkEmailBroadcast sdmBroadcast = sdmServer.getBroadcast(moniker);
			TimeWrapper<BulkEmailBroadcast> timeWrapper = new TimeWrapper<BulkEmailBroadcast>(sdmBroadcast);
			// When another thread inserted first, putIfAbsent returns its entry, which is used,
			// and the value fetched here is discarded.
			wrapper = broadcastMap.putIfAbsent(moniker, timeWrapper);
			if (wrapper == null)
				wrapper = timeWrapper;
		}
		else if (wrapper.isExpired(cachingPeriod))
		{
			broadcastMap.remove(moniker);		
			System.out.println("PUBLISH: Removed an expired entry for moniker "+moniker+" from broadcast cache.");
			// With the expired entry removed, the repeated lookup normally takes the null branch
			// and refetches from the server.
			return getBroadcast(sdmServer, moniker);
		}

		return wrapper.get();
	}
	

	
	/**
	 * Works like getBroadcast but for history lists; the cached list reference itself is returned,
	 * so every caller within the period gets the same instance.
	 */
	public static List  getHistoryRecords(BulkEmailServer sdmServer, String moniker) throws RemoteException
	{
		TimeWrapper<List> wrapper = historyMap.get(moniker);
		if (wrapper == null)
		{
			List records = sdmServer.getHistoryRecords(moniker); 
			TimeWrapper<List> timeWrapper = new TimeWrapper<List>(records);
			wrapper = historyMap.putIfAbsent(moniker, timeWrapper);
			if (wrapper == null)
				wrapper = timeWrapper;
		}
		else if (wrapper.isExpired(cachingPeriod))
		{
			historyMap.remove(moniker);
			System.out.println("PUBLISH: Removed an expired entry for moniker "+moniker+" from history cache.");
			return getHistoryRecords(sdmServer, moniker);
		}
		
		 return wrapper.get();
	}
	
	
	/**
	 * Expiry is checked against the current period at lookup time, so a new value also applies to
	 * entries already cached.
	 */
	public static void setCachingPeriod(long period)
	{
		cachingPeriod = period;
	}
	
	/**
	 * After this, the next lookup for the moniker refetches from the server.
	 */
	public static void clean(String moniker)
	{
		try {
			System.out.println("PUBLISH: Removing entries for moniker "+moniker+" from the broadcast and history cache.");
			broadcastMap.remove(moniker);
			historyMap.remove(moniker);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	

}
