/*
 * Holds a snapshot of one server thread's status. It keeps the id, description, controller, start
 * and stop times, block size and group given to the constructor, and the canonical name of the
 * host it was built on. It also holds a total that stays at -1 until setTotal is called. All
 * values are read back through the BulkEmailServerThread getters.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServerThread;

import java.net.InetAddress;

/**
 * The ServerThreadImpl class represents the current status of a server thread.
 *
 */
public class ServerThreadImpl implements BulkEmailServerThread {
   
   private static final long serialVersionUID=1;
   
   private String m_id;
   private String m_desc;
   private String m_controller;
   private long m_start;
   private long m_stop;
   private String m_host;
   private int m_block_size;
   private String m_group;
   private long m_total = -1L;
   
   public ServerThreadImpl(String id, String desc, String controller, long start, long stop, int block_size, String group) {
      m_id = id;
      m_desc = desc;
      m_controller = controller;
      m_start = start;
      m_stop = stop;
      m_block_size = block_size;
      m_group = group;
      try {
	      // The host is looked up once, at construction; if resolution fails, getHost returns
	      // null.
	      InetAddress localhost = InetAddress.getLocalHost();
	      m_host = localhost.getCanonicalHostName();
      } catch (Exception ie) {
	      // the host stays unset if the local host cannot be resolved
      }
   }
   
   @Override
   public String getId() {
      return m_id;
   }

   @Override
   public String getController() {
      return m_controller;
   }

   @Override
   public long getStartTime() {
      return m_start;
   }

   @Override
   public long getStopTime() {
      return m_stop;
   }

   @Override
   public String getDesc() {
      return m_desc;
   }
   
   @Override
   public String getHost() {
      return m_host;
   }

   @Override
   public int getBlockSize() {
      return m_block_size;
   }

   @Override
   public String getGroup() {
      return m_group;
   }

	@Override
	public long getTotal() {
		return m_total;
	}

	/**
	 * The only setter here; every other field is fixed once the constructor returns.
	 */
	public void setTotal(long total) {
		m_total = total;
	}

}
