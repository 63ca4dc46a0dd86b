/*
 * Writes each send item's HTML, text, AOL and mobile content as UTF-8 to four files fixed at
 * construction, instead of mailing it.
 */
package com.ralnoro.email.send;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class CompileOutputStream extends SendOutputStream
{
	private File m_html_part = null;

	private File m_text_part = null;

	private File m_aol_part = null;
	
	private File m_mobile_part = null;

	public CompileOutputStream(File html_part, File text_part, File aol_part, File mobile_part)
	{
		// UTF-8 is passed up to match the encoding every file below is written with.
		super(null, "UTF-8", null);

		m_html_part = html_part;
		m_text_part = text_part;
		m_aol_part = aol_part;
		m_mobile_part = mobile_part;
	}

	/**
	 * Each file is truncated and rewritten on every call, so only the last item's content remains.
	 * A null format produces an empty file rather than a missing one. The files are written in the
	 * order HTML, text, AOL, mobile, and an exception opening one leaves the later files
	 * untouched.
	 */
	protected void send(DynamicSendItem email) throws Exception
	{
		OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(m_html_part), "UTF-8");

		PrintWriter out = new PrintWriter(writer);

		if (email.getHtmlContent() != null)
		{
			out.write(email.getHtmlContent());
		}
		else
		{
			out.write("");
		}

		writer.close();
		out.close();

		writer = new OutputStreamWriter(new FileOutputStream(m_text_part),
				"UTF-8");

		out = new PrintWriter(writer);

		if (email.getTextContent() != null)
		{
			out.write(email.getTextContent());
		}
		else
		{
			out.write("");
		}

		writer.close();
		out.close();

		writer = new OutputStreamWriter(
				new FileOutputStream(m_aol_part), 
						"UTF-8");

		out = new PrintWriter(writer);

		if (email.getAolContent() != null)
		{
			out.write(email.getAolContent());
		}
		else
		{
			out.write("");
		}

		writer.close();
		out.close();
		
		writer = new OutputStreamWriter(
				new FileOutputStream(m_mobile_part), 
						"UTF-8");

		out = new PrintWriter(writer);

		if (email.getMobileContent() != null)
		{
			out.write(email.getMobileContent());
		}
		else
		{
			out.write("");
		}


		writer.close();
		out.close();
	}

}
