package com.ralnoro.email.client;

import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;

/**
 * Stores profile information about a particular SAS broadcast job.
 */
public class SASOOBAdapterJob implements Comparable, Serializable
{
	private static final long serialVersionUID = 1L;
	private String m_job = "";
	private String m_job_path = "";
	private String m_job_desc = "";
	private String m_type = "Broadcast";

	/**
	 * The name and the description are read from the same property, falling back to the raw job
	 * name. Path and type must be non-null.
	 */
	public SASOOBAdapterJob(String job, String path, String type)
	{
		Properties m_props = EmailServerClientUtils.getProperties();
		String key = job + ".txt";
		// spaces and parentheses in the properties key are replaced by underscores
		key = key.replace(' ','_');
		key = key.replace('(','_');
		key = key.replace(')','_');
		m_job = m_props.getProperty(key,job).trim();
		m_job_path = path.trim();
		m_job_desc = m_props.getProperty(key,job).trim();
		m_type = type.trim();
	}

	/**
	 * Constructor that uses passed locale to obtain proper translations of the job description(s).
	 */
	public SASOOBAdapterJob(String job, String path, String type, Locale locale)
	{
		m_job_path = path.trim();
		String key = job + ".txt";
		key = key.replace(' ','_');
		key = key.replace('(','_');
		key = key.replace(')','_');
		Properties m_props = EmailServerClientUtils.getProperties(locale);
		m_job = m_props.getProperty(key,job).trim();
		m_job_desc = m_props.getProperty(key,job).trim();
		m_type = type.trim();
	}
	
	/**
	 * Gets the name of this job, translated when a matching property exists.
	 * 
	 * @return The name of the job.
	 */
	public String getJob()
	{
		return m_job;
	}
	
	/**
	 * Retrieve the type of job.
	 */
	public String getJobType()
	{
		return m_type;
	}
	
	/**
	 * Gets the full path to the actual SAS program to run. 
	 * <br>(For example: '/etc/dev/DailyRoof.sas' or 'C:\Program Files\SAS\DailyRoof.sas'.)
	 * 
	 * @return The full path to the program.
	 */
	public String getJobPath()
	{
		return m_job_path;
	}
	
	/**
	 * Gets the human readable description of this job. 
	 * <br>(For example: 'Roof Rejects Analysis').
	 * @return The description of the job.
	 */
	public String getJobDesc()
	{
		return m_job_desc;
	}

	/**
	 * Returns the description - the way this object will be displayed in a list of jobs.
	 */
	public String toString()
	{
		return m_job_desc;
	}
	
	/**
	 * <code>compareTo()</code> orders jobs by their description so that
	 * lists of jobs can be sorted.
	 * @param o
	 * @return int, negative, zero or positive denoting placement of this object
	 * relative to the passed item, <code>o</code>.
	 */
	public int compareTo(Object o)
	{
	    // Throws ClassCastException for any argument of another type. Ordering is case-sensitive,
	    // and equal descriptions compare as 0 even when their paths differ.
	    SASOOBAdapterJob other = (SASOOBAdapterJob)o;
	    return m_job_desc.compareTo(other.getJobDesc());
	}

}
