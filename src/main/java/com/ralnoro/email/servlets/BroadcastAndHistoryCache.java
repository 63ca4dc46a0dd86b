package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This caches the broadcast and history information in EJML from the PUBLISH
 */
public class BroadcastAndHistoryCache {
    private static ConcurrentMap<String, TimeWrapper<BulkEmailBroadcast>> broadcastMap = new ConcurrentHashMap<String, TimeWrapper<BulkEmailBroadcast>>();
    private static ConcurrentMap<String, TimeWrapper<List>> historyMap = new ConcurrentHashMap<String, TimeWrapper<List>>();
    
    /* Default to 10 minutes */
    private static long cachingPeriod = 10L * 60L * 1000L;
    
    static {
    	cachingPeriod = Long.getLong("BroadcastCachingPeriod", cachingPeriod);
    	
    	System.out.println("PUBLISH: Caching period for broadcast and hisotry cache is " + cachingPeriod + " milliseconds.");
    }
    
    /**
     * Wraps cacheable date with a timestamp.
     * @param <T> The type of object to be cached.
     */
    private static class TimeWrapper<T> {
    	private T value;
    	private long time;
    	
    	public TimeWrapper(T wrappedValue) {
    		value = wrappedValue;
    		time = System.currentTimeMillis();
    	}
    	
    	/**
    	 * Reports whether cached data has expired or not with respect to the given caching duration.
    	 * @param duration The duration, in milliseconds for the cached data.
    	 * @return boolean Whether the cached data is older than the given duration.
    	 */
    	public boolean isExpired(long duration) {
    		return System.currentTimeMillis() - time > duration;
    	}
    	
    	/**
    	 * @return <T> Gets the cached data.
    	 */
    	public T get() {
    		return value;
    	}
    }
    
    /**
     * Returns a broadcast object from cache if it's available. or calls the EJML and put the retrieved broadcast into
     * cache.
     * @param sdmServer The server instance. 
     * @param moniker The moniker of the broadcast to retrieve.
     * @return BulkEmailBroadcast
     * @throws RemoteException
     */
    public static BulkEmailBroadcast getBroadcast(BulkEmailServer sdmServer, String moniker) throws RemoteException {
        TimeWrapper<BulkEmailBroadcast> wrapper = broadcastMap.get(moniker);
        if (wrapper == null) {
            BulkEmailBroadcast sdmBroadcast = sdmServer.getBroadcast(moniker);
            TimeWrapper<BulkEmailBroadcast> timeWrapper = new TimeWrapper<BulkEmailBroadcast>(sdmBroadcast);
            wrapper = broadcastMap.putIfAbsent(moniker, timeWrapper);
            
            /* 
             * In case an old broadcast object with same moniker has been registered in the cache already.
             */
            if (wrapper == null) {
            	wrapper = timeWrapper;
            }
        }
        else if (wrapper.isExpired(cachingPeriod)) {
        	broadcastMap.remove(moniker);
        	System.out.println("PUBLISH: Removed an expired entry for moniker " + moniker + " from broadcast cache.");
        	return getBroadcast(sdmServer, moniker);
        }
        return wrapper.get();
    }
    
    /**
     * Returns a history record object from cache if it's available, or calls the EJML and put the retrieved history record into
     * cache.
     * @param sdmServer The server instance.
     * @param moniker The moniker of the broadcast for which to retrieve the history records.
     * @return List The list of retrieved history recods.
     * @throws RemoteException
     */
    public static List getHistoryRecords(BulkEmailServer sdmServer, String moniker) throws RemoteException {
        TimeWrapper<List> wrapper = historyMap.get(moniker);
        if (wrapper == null) {
            List records = sdmServer.getHistoryRecords(moniker);
            TimeWrapper<List> timeWrapper = new TimeWrapper<List>(records);
            wrapper = historyMap.putIfAbsent(moniker, timeWrapper);
            
            /* 
             * In case an old list with same moniker has been registered in the cache already.
             */
            if (wrapper == null) {
            	wrapper = timeWrapper;
            }
        }
        else if (wrapper.isExpired(cachingPeriod)) {
        	historyMap.remove(moniker);
        	System.out.println("PUBLISH: Removed an expired entry for moniker " + moniker + " from history cache.");
        	return getHistoryRecords(sdmServer, moniker);
        }
        return wrapper.get();
    }
    
    /**
     * Sets the caching period for the broadcast and history cache.
     * @param period In milliseconds.
     */
    public static void setCachingPeriod(long period) {
    	cachingPeriod = period;
    }
 
    /**
     * Removes the broadcast and history record for the given moniker from the cache
     * @param moniker the broadcast moniker
     */
    public static void clean(String moniker) {
        try {
            System.out.println("PUBLISH: Removing entries for moniker " + moniker + " from the broadcast and history cache.");
            broadcastMap.remove(moniker);
            historyMap.remove(moniker);
         } 
        catch(Exception exp) {
            
           exp.printStackTrace();
         }
     }    
}
