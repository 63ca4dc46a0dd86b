/*
 * Rejects an HTML file larger than the HTMLMaximumSize server property (bytes, default 65535) by
 * throwing an exception with a formatted message.
 */
package com.ralnoro.email.server;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;

public class HTMLSizeValidation
{

	public static void validateHTML( File htmlFile, String encoding ) throws Exception
	{
		String maxSize = ServerCore.m_server_properties.getProperty( "HTMLMaximumSize", "65535" );			
		long size = Long.parseLong( maxSize );
		
		long streamSize = BulkEmailUtils.getStreamSize( new FileInputStream( htmlFile ) ); 
				
		if ( streamSize > size )
		{
			NumberFormat f = NumberFormat.getInstance();
			f.setMaximumFractionDigits( 1 );
			
			// Sizes are shown in kilobytes with at most one decimal: 70000 bytes gives 68.4
			// against 64 for the default limit.
			String s1 = f.format( streamSize / 1024.0 );
			String s2 = f.format( size / 1024.0 );
			  			  			  			
			String exString = BulkEmailUtils.formatMessage( "HTMLSizeError.txt", s1, s2 );
			throw new Exception( exString );
		}				
	}
}
