package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Wraps the <code>Vector</code> returned by a SAS adapter call. The Vector holds
 * remote streams, each of which may be null:
 * <OL>
 *   <LI>The log output of the SAS program</LI>
 *   <LI>The print output of the SAS program</LI>
 *   <LI>A properties file filled with 'metadata', such as the extension
 *   to use for the results file</LI>
 *   <LI>The results</LI>
 * </OL>
 * This class copies each stream into a local temporary File object and hides
 * this complexity from the BulkEmailServer client.
 */
public class SASOOBAdapterResults
{
	private File m_results = null;
	private File m_log = null;
	private File m_print = null;
	private Properties m_props = new Properties();

	/**
	 * The Constructor takes the vector received from the adapter call and
	 * internally transforms each object in the Vector into the corresponding
	 * local File object. 
	 */
	public SASOOBAdapterResults(Vector sas_payload) throws Exception
	{
		if (sas_payload.get(0)!=null)
		{
		    BulkEmailServerStreamAdapter adapter;
			adapter = new BulkEmailServerStreamAdapter((BulkEmailServerRemoteStream)sas_payload.get(0));
			// createTempFile adds unique characters after the base-36 time prefix, so files
			// created in the same millisecond still get distinct names.
			m_log = File.createTempFile("bes_sas_" + Long.toString(System.currentTimeMillis(),36),".log");
			// The caller owns the log, print and results temp files. Only the metadata file is
			// removed here.
			BulkEmailUtils.copyStream(adapter,new FileOutputStream(m_log));
		}
		if (sas_payload.get(1)!=null)
		{
		    BulkEmailServerStreamAdapter adapter;
			adapter = new BulkEmailServerStreamAdapter((BulkEmailServerRemoteStream)sas_payload.get(1));
			m_print = File.createTempFile("bes_sas_" + Long.toString(System.currentTimeMillis(),36),".lst");
			BulkEmailUtils.copyStream(adapter,new FileOutputStream(m_print));
		}
		// The metadata must be read before the results stream, because its "Extension" property
		// supplies the results file suffix. ".txt" is used when the property is absent.
		if (sas_payload.get(2)!=null)
		{
		    File metaFile;
		    BulkEmailServerStreamAdapter adapter;
			adapter = new BulkEmailServerStreamAdapter((BulkEmailServerRemoteStream)sas_payload.get(2));
			metaFile = File.createTempFile("bes_sas_" + Long.toString(System.currentTimeMillis(),36),".meta");
			BulkEmailUtils.copyStream(adapter,new FileOutputStream(metaFile));
			FileInputStream metaIn = new FileInputStream(metaFile);
			try
			{
				m_props.load(metaIn);
			}
			finally
			{
				metaIn.close();
			}
			metaFile.delete();
		}
		if (sas_payload.get(3)!=null)
		{
			BulkEmailServerStreamAdapter adapter;
			adapter = new BulkEmailServerStreamAdapter((BulkEmailServerRemoteStream)sas_payload.get(3));
			// The Extension value is used as-is as the file suffix, so it needs its leading dot,
			// e.g. ".csv".
			m_results = File.createTempFile("bes_sas_" + Long.toString(System.currentTimeMillis(),36) ,m_props.getProperty("Extension",".txt"));
			BulkEmailUtils.copyStream(adapter,new FileOutputStream(m_results));
		}
	}
	
	/**
	 * Returns the File containing the results (to be emailed back to the requester).
	 */
	public File getResultFile()
	{
		return m_results;
	}
	
	/**
	 * Returns the temporary File containing the print output from the SAS program. 
	 * <br>You can discard this if you don't need it (you probably don't)
	 */
	public File getPrintFile()
	{
		return m_print;
	}
	
	/**
	 * Returns the temporary File containing the log output from the SAS program. 
	 * <br>You can discard this if you don't need it (you probably don't)
	 */
	public File getLogFile()
	{
		return m_log;
	}

	/**
	 * Returns a Properties object retrieved from passing back a small file
	 * with the meta information describing the results file (often the default
	 * .txt extension isn't very descriptive).
	 */
	public Properties getMetaProperties()
	{
		return m_props;
	}
}
