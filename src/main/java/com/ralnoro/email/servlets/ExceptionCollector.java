package com.ralnoro.email.servlets;

import java.util.Vector;

/**
 * Keeps the most recent exceptions of the tracking servlets, each as a
 * CollectedException stamped with the time it was collected. Once the
 * collector holds its size, the oldest one is dropped for each new one.
 */
public class ExceptionCollector {

	private int m_size;

	private Vector m_exceptions = new Vector();

	public ExceptionCollector(int size) {
		m_size = size;
	}

	public synchronized void collectException(Exception e) {
		m_exceptions.add(new CollectedException(e));
		while (m_exceptions.size() > m_size) {
			m_exceptions.remove(0);
		}
	}

	/**
	 * @return the collected exceptions, oldest first.
	 */
	public Vector getExceptions() {
		return m_exceptions;
	}
}
