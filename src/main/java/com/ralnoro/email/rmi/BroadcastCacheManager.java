/*
 * Keeps a JVM-wide static cache of objects keyed by a job id and a sub-index, joined as jid + "_"
 * + subindex. It also tells registered listeners when a job's entries are dropped.
 * fireReleaseCache builds a FireReleaseCacheThread whose constructor purges the matching keys on
 * the caller's thread; the thread's run method then calls each listener's releaseExtensionCache
 * with the job id.
 */
package com.ralnoro.email.rmi;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.event.EventListenerList;

public class BroadcastCacheManager
{
    private static EventListenerList listenerList = new EventListenerList();

    public static void addCacheListener(BroadcastCacheListener l)
    {
        listenerList.add(BroadcastCacheListener.class, l);
    }

    public static void removeCacheListener(BroadcastCacheListener l)
    {
        listenerList.remove(BroadcastCacheListener.class, l);
    }

    /**
     * With no listeners registered this clears the entries for jid and returns without starting
     * the notification thread.
     */
    public static void fireReleaseCache(String jid)
    {
        //Guard for no listeners
        if(listenerList.getListenerCount() == 0){ new FireReleaseCacheThread(jid); return; }
        // The purge has already happened inside the constructor, so the cache is clear when this
        // returns, but listener callbacks run later on the new thread.
        FireReleaseCacheThread t = new FireReleaseCacheThread(jid);
        t.start();
    }

    private static class FireReleaseCacheThread extends Thread
    {
        String m_jid = null;

        public FireReleaseCacheThread(String jid)
        {
            m_jid = jid;

            try
            {
                // Remove any cached objects whose key starts with this job id and "_"
                Enumeration e = broadcastJobCache.keys();
                while(e.hasMoreElements())
                {
                    String key = e.nextElement().toString();
                    // This is a prefix match. For example, jid "7" clears "7_a" but not "17_a"
                    // or "27_b".
                    if(key.startsWith(jid + "_"))
                    {
                        broadcastJobCache.remove(key);
                    }
                }

                // A null jid makes Hashtable.remove throw NullPointerException here, after the
                // prefix pass has cleared keys starting with "null_". The catch below prints it.
                broadcastJobCache.remove(jid);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }

        public void run()
        {
            Object[] listeners = listenerList.getListenerList();
            // EventListenerList stores class and listener in alternating slots, so the loop steps
            // by two from the end and calls the most recently added listener first.
            for (int i = listeners.length-2; i>=0; i-=2)
            {
                if (listeners[i]==BroadcastCacheListener.class)
                {
                    // Each callback has its own try, so one failing listener does not stop the
                    // rest.
                    try
                    {
                        ((BroadcastCacheListener)listeners[i+1]).releaseExtensionCache(m_jid);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Hashtable rejects null keys and values, so setCachedObject with a null object throws
     * NullPointerException; a missing key makes getCachedObject return null.
     */
    private static Hashtable broadcastJobCache = new Hashtable();

    public static Object getCachedObject(String jid, String subindex)
    {
        return broadcastJobCache.get(jid + "_" + subindex);
    }

    public static void setCachedObject(String jid, String subindex, Object object)
    {
        broadcastJobCache.put(jid + "_" + subindex, object);
    }
}
