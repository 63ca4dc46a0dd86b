package com.ralnoro.email.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Reads an error stream and an output stream on two threads, line by line, into one PrintStream.
 * When the streams come from a Process, draining both keeps the child from blocking on a full
 * pipe.
 */
public class VirtualConsole {
	
	PrintStream m_sysOut = System.out;
	InputStream m_errStream = null;
	InputStream m_outStream = null;

	/**
	 * 
	 * This constructor accepts an stdErr and stdOut InputStream and a reference
	 * to the system console.  You can use the default System.out for that reference.<p>
	 * 
	 * It currently sends multiline text by line;
	 * 
	 * 
	 * @param errStream
	 * @param outStream
	 * @param sysOut
	 */
	public VirtualConsole(InputStream errStream, InputStream outStream, PrintStream sysOut) {
		
		m_errStream = errStream;
		m_outStream = outStream;
		m_sysOut = sysOut;
		
		// Both threads write to the same PrintStream, so lines from the two streams interleave in
		// arrival order. Each println still writes a whole line.
		VCThread errThread = new VCThread(m_errStream, m_sysOut); 
		VCThread outThread = new VCThread(m_outStream, m_sysOut);

		errThread.start();
		outThread.start();
	}
	
	/**
	 * This constructor has no system console and simply gets the output.
	 * By default it has a pointer m_sysOut to the system's default stdout.
	 * 
	 * @param errStream
	 * @param outStream
	 */
	public VirtualConsole(InputStream errStream, InputStream outStream) {
		
		m_errStream = errStream;
		m_outStream = outStream;
		
		VCThread errThread = new VCThread(m_errStream, m_sysOut); 
		VCThread outThread = new VCThread(m_outStream, m_sysOut);

		errThread.start();
		outThread.start();
	}
	
	
	public class VCThread extends Thread {
		
		InputStream m_in;
		PrintStream m_out;
		
		public VCThread(InputStream in, PrintStream out) {
			
			super("Bulk Email Server Virtual Console Thread for " + in);
			m_in = in;
			m_out = out;
		}
		
		public void run() {
			
			// Bytes are decoded with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(m_in));
			
			String input;
			// A read error ends the thread quietly, and the stream is not closed here.
			try {
				while ((input = reader.readLine()) != null) {
					
					// With a null target the stream is still read to the end, but its lines are
					// discarded.
					if (m_out != null)
						m_out.println(input);
				}
			} catch (Exception e) {
				// fail silently
			}
		}
	}
}
