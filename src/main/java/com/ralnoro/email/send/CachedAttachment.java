package com.ralnoro.email.send;

import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * The CachedAttachment object is used to compile an entire attachment into a
 * Cache. When repeated copies of this attachment are needed, the content
 * already compiled is re-used.
 * 
 * @see AttachmentManager
 */
public class CachedAttachment
{
	/**
	 * This is the URL to the attachment data
	 */
	private URL m_url = null;

	/**
	 * Key used by <code>AttachmentManager</code> to identify the cached
	 * content
	 */
	private String m_key = "";

	/**
	 * Content type of the Attachment when it is sent
	 */
	private String m_mime_type = "";

	/**
	 * The compiled content of the attachment as cached
	 */
	private ByteArrayOutputStream m_cached_data = new ByteArrayOutputStream();

	/**
	 * Constructor that takes a URL to an attachment and loads its data into
	 * this CachedAttachment object
	 * 
	 * @param urlSpec
	 *            URL Specification for the attachment
	 */
	public CachedAttachment(String urlSpec) throws Exception
	{
		// The whole body is read here. A slow or failing URL throws from the constructor, and
		// AttachmentManager then caches nothing.
		m_url = new URL(urlSpec);
		// getURL returns the spec exactly as passed rather than the URL's form, because
		// AttachmentManager compares it with equals.
		m_key = urlSpec;

		DataHandler handler = new DataHandler(m_url);

		m_mime_type = handler.getContentType();

		InputStream inputStream = m_url.openStream();

		BulkEmailUtils.copyStream(inputStream, m_cached_data);
	}

	/**
	 * Return the URL of the Cached Attachment. This value is used by the
	 * <code>AttachmentManager</code>
	 * 
	 * @return String containing the URL that was originally specified as the
	 *         source for this attachment
	 * 
	 * @see AttachmentManager
	 */
	public String getURL()
	{
		return m_key;
	}

	/**
	 * Return a <code>DataHandler</code> object that can be attached to an
	 * <code>Attachment</code> so it can be sent via email
	 * 
	 * @return DataHandler object with the cached attachment data
	 */
	public DataHandler getDataHandler() throws Exception
	{
		return new DataHandler(new CachedDataSource());
	}

	/**
	 * Internal class that fulfills the Sun API requirements to provide a
	 * <code>DataSource</code> object that gets the data from the private
	 * variables in the CachedAttachment
	 */
	private class CachedDataSource implements DataSource
	{
		public String getContentType()
		{
			return m_mime_type;
		}

		public String getName()
		{
			File file = new File(m_url.getFile());

			return file.getName();
		}

		public InputStream getInputStream() throws IOException
		{
			// Each call returns a fresh stream over a copy, so every message reads the data from
			// byte 0.
			return new ByteArrayInputStream(m_cached_data.toByteArray());
		}

		public OutputStream getOutputStream() throws IOException
		{
			throw new IOException("output not supported");
		}
	}
}
