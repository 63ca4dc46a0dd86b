/*
 * Carries a serializable snapshot of server state: a printable description fixed at construction,
 * plus a numeric state, the current jobs and the job queue, each set afterwards through its
 * setter.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailServerState;

import java.io.Serializable;
import java.util.Vector;

public class StateImpl implements Serializable, BulkEmailServerState {
   
   private static final long serialVersionUID = 1L;
   private String m_printable;
   private int m_state;
   private Vector m_jobs;
   private Vector m_vector;

   /**
    * The int state stays 0 and both vectors stay null until their setters are called.
    */
   StateImpl(String printable) {
      m_printable = printable;
   }
   
   public String getPrintableState() {
      return m_printable;
   }
   
   public int getState() {
      return m_state;
   }
   
   public void setState(int state) {
      m_state = state;
   }
   
   public void setCurrentJobs(Vector jobs) {
      m_jobs = jobs;
   }
   
   public Vector getCurrentJobs() {
      return m_jobs;
   }

   public void setJobQueue(Vector v) {
      m_vector = v;
   }
   
   public Vector getJobQueue() {
      return m_vector;
   }
}
