/*
 * Presents a Swing Document's text as an InputStream, filling a Segment in chunks of at most 1024
 * characters and handing them out one at a time. setRange narrows reading to a start and exclusive
 * end offset.
 */
package com.ralnoro.email.client.content;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

class ContentInputStream extends InputStream 
{
	private Segment segment = null;
	private Document document = null;
	private int end = 0;
	private int pos = 0;
	/**
	 * Next position in segment.array, which runs from segment.offset to segment.offset + count.
	 */
	private int index = 0;
	
	public ContentInputStream(Document doc) 
	{
		segment = new Segment();
		document = doc;
		end = document.getLength();
		pos = 0;
		try 
		{
			load();
		} 
		catch (IOException ioe) 
		{
			throw new Error(ioe.getMessage());
		}
	}
	
	public void setRange(int start, int end)
	{
		this.end = end;
		pos = start;
		try 
		{
			load();
		} 
		catch (IOException ioe) 
		{
			throw new Error(ioe.getMessage());
		}
	}
	
	public int read() throws IOException 
	{
		// Current chunk used up; load another unless the range end is reached.
		if (index >= (segment.offset + segment.count)) 
		{
			if (pos >= end) 
			{
				return -1;
			}
			load();
		}

		// Returns the whole char value, so results can exceed 255.
		return segment.array[index++];
	}
	
	private void load() throws IOException 
	{
		try 
		{
			// For a 2500-character document the chunks are 1024, 1024 and 452.
			int n = Math.min(1024, end - pos);
			document.getText(pos, n, segment);
			pos += n;
			index = segment.offset;
		} 
		catch (BadLocationException e) 
		{
			throw new IOException(e.getMessage());
		}
	}
}
