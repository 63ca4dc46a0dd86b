package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseChannel;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is a utility for accumulating a list of responses from the BulkEmailServer
 * into a temporary xml file that is returned as a remote stream.
 *
 * This class is NOT fault tolerant: all instances share one static writer.
 */
public class XMLTestResponseChannel implements BulkEmailResponseChannel
{
  
  /** holder for temp file */
  protected static File m_temp_file = null;
  
  /**
   * Static state shared by all instances. It is set by startXMLResponseProcessing and cleared by
   * stopXMLREsponseProcessing.
   */
  private static OutputStream m_stream = null;
  private static BufferedWriter m_bwriter = null;
  private static OutputStreamWriter m_writer = null;
  
  /**
   * Called to start the XML response processing; returns the temp file being written.
   * The content is returned after stopXMLREsponseProcessing() is called.
   */
  public static File startXMLResponseProcessing() throws Exception
  {
      // Each call replaces the static file and writers. A writer from an earlier start is not
      // closed here.
      m_temp_file = File.createTempFile("xmlresponse",".xml");
      m_stream = new FileOutputStream(m_temp_file);
      m_writer = new OutputStreamWriter(m_stream,"UTF8");
      m_bwriter = new BufferedWriter(m_writer);
      m_bwriter.write("<?xml version=\"1.0\"?>\n");
      m_bwriter.write("<response>\n");
	  return m_temp_file;
	  
  }
  
   /**
    * Called to stop the XML response processing; returns a stream over the written file.
    */
  public static BulkEmailServerRemoteStream stopXMLREsponseProcessing() throws Exception
  {
     // Only valid after startXMLResponseProcessing. Otherwise the writer is null and this throws.
     m_bwriter.write("</response>\n");
	 m_bwriter.close();
	 m_writer.close();
	 m_stream.close();
	 
	 // The file is read only after the writers are closed, so all buffered output is on disk.
	 BulkEmailServerRemoteStream rstream = new BulkEmailServerRemoteStreamImpl(new FileInputStream(m_temp_file));
	 m_temp_file = null;
	 m_stream = null;
	 m_writer = null;
	 m_bwriter = null;
	 return (rstream);
	 
  }  
  
  /**
   * Called when a response record must be posted; writes it as a data element.
   */
  public void postResponseRecord(BulkEmailResponseRecord r)
  {
  	try
	{
	  // Records posted outside a start/stop pair are dropped. Write errors are ignored.
	  if (m_bwriter!=null)
	  {
	      m_bwriter.write("<data>\n");
		  Timestamp ts = new Timestamp(r.getTime());
		  m_bwriter.write("<event>\n");
		  m_bwriter.write(escape(r.getEvent()));
		  m_bwriter.write("</event>\n");
		  m_bwriter.write("<time>\n");
		  m_bwriter.write(escape(ts.toString()));
		  m_bwriter.write("</time>\n");
		  
		  Enumeration e = r.getProperties().propertyNames();
		  while (e.hasMoreElements())
		  {
		     String name = (String)e.nextElement();
			 // Property names become element names as they are. Only the values are escaped.
			 m_bwriter.write("<"+name+">\n");
			 m_bwriter.write(escape(r.getProperties().getProperty(name,"")));
			 m_bwriter.write("</"+name+">\n");
		  }
		  m_bwriter.write("</data>\n");
	  }
	}
	catch (Exception ignore)
	{
	}
  }
		
  public void flush()
  {
	  try
	  {
	    if (m_bwriter!=null)
		   m_bwriter.flush();
	   }
	   catch (Exception ignore){}
		 
  }
  
  /**
   * this is not used
   */
  public void setDebug(boolean debug) 
  {
  }


  /**
   * this is not used
   */
   public Vector[] getOpenChannels()
   {
   	// Always returns null.
   	return null;
   }

   public void close() throws RemoteException
   {
   }
   
   private String escape(String in)
   {
   	  // "&" is replaced first so the entities added afterwards are not escaped again. For example,
   	  // "a<b&c" becomes "a&lt;b&amp;c".
   	  String out = in.replaceAll("&","&amp;");
	  out = out.replaceAll("<","&lt;");
	  out = out.replaceAll(">","&gt;");
	  return out;
   }

}
