package com.ralnoro.email.webapps;

import java.io.PushbackReader;
import java.io.Reader;
import java.io.Writer;

public class AolEncoder {
	// Escapes markup for output through XSL, passing xsl tags and <? tags through unchanged
	public static void encode(Reader reader, Writer writer) throws Exception{
		int in, in2, in3, in4, xslCount=0;
		boolean intag=false;
		reader = new PushbackReader(reader, 4);
		in = reader.read();
		while (in != -1) {   
			// non-ASCII characters are written without output escaping
			if(in>=127){
				char[] c = new char[1];
				c[0]=(char)in;
				writer.write("<xsl:text disable-output-escaping='yes'>"+new String(c)+"</xsl:text>");    		
			}
			else
				switch(in){		
				case '&':
					writer.write("<xsl:text disable-output-escaping='yes'>&amp;</xsl:text>");
					break;		
				case '<':
					// Reads up to four characters ahead. A '>' among them means a short tag such
					// as "<br>", which is written with both brackets escaped.
					in2 = reader.read();
					if(in2=='>'){
						writer.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
						writer.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
						break;
					}

					in3 = reader.read();
					if(in3=='>'){
						writer.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
						writer.write(in2);
						writer.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
						break;
					}

					in4 = reader.read();
					if(in4=='>'){
						writer.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
						writer.write(in2);
						writer.write(in3);
						writer.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
						break;
					}
					int in5 = reader.read();
					if(in5=='>'){
						writer.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
						writer.write(in2);
						writer.write(in3);
						writer.write(in4);
						writer.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
						break;
					}
	
					// check if this is xsl tag or a tag beginning with a ?
					if(in2=='?' || (in2=='x' && in3=='s' && in4=='l') || (in2=='/' && in3=='x' && in4=='s' && in5=='l')){
						writer.write("<");
						writer.write(in2);
						if(in3!=-1) writer.write(in3);
						if(in4!=-1) writer.write(in4);
						if(in5!=-1) writer.write(in5);
						in = reader.read();
						// adjust the xsl nesting count
						if(in2=='/' && in3=='x' && in4=='s' && in5=='l'){
							xslCount--;
						}
						else if(in2!='?') xslCount++;
						char last='\0';
						// Starting from the fifth character lets a tag with an empty body, such as
						// "<xsl/>", still be seen as self-closing.
						last = (char)in5;
						while(in!=-1 && in!='>'){
							writer.write(in);
							last = (char)in;
							in = reader.read();					
						}
						if(in=='>')	writer.write(in);
						// this is a self closing tag so don't adjust the tag count
						if(last=='/' && in2!='?')	xslCount--;
					}
					else
					{
						// Only the '<' is escaped here; the characters read ahead go back to the
						// reader, and the '>' ending this tag is escaped later by the '>' case.
						intag=true;
						writer.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
						int[] ahead = { in2, in3, in4, in5 };
						for (int k = ahead.length - 1; k >= 0; k--) {
							if (ahead[k] != -1) {
								((PushbackReader) reader).unread(ahead[k]);
							}
						}
					}
					break;
				case '>':
					intag=false;
					writer.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				case '\n':
					// need to wrap line breaks with <xsl:text disable-output-escaping='yes'> if text is outside of an existing xsl tag
					if(!intag && xslCount==0)
						writer.write("<xsl:text disable-output-escaping='yes'>&lt;br&gt;</xsl:text>");    
					else if(intag)
						writer.write(in);
					break;
				default:
					writer.write(in);
				}
			
			in = reader.read();
		}  

	}
	
	/**
	 * Escapes &, < and >, but copies <a ...>, </a> and <font ...> tags through their closing '>'
	 * unchanged.
	 */
	public static StringBuffer encodeAolPreview(StringBuffer inBuffer) throws Exception{
		char c;
		StringBuffer outBuffer = new StringBuffer();
		for(int i=0;i<inBuffer.length();i++){
			c=inBuffer.charAt(i);
			switch(c){
			case '&':  outBuffer.append("&amp;");
					break;
			case '<':  // pad near the end of the buffer so the prefix checks below stay in range
					   String p = inBuffer.substring(i,Math.min(i+6,inBuffer.length())) + "\0\0\0\0\0";
			
					   if(p.substring(0,3).equalsIgnoreCase("<a ") ||
							   p.substring(0,3).equalsIgnoreCase("<a\n") ||
							   p.substring(0,3).equalsIgnoreCase("<a\r") ||
							   p.substring(0,3).equalsIgnoreCase("<a\t") ||
							   p.substring(0,4).equalsIgnoreCase("</a>") ||
							   p.substring(0,6).equalsIgnoreCase("<font ") ||
							   p.substring(0,6).equalsIgnoreCase("<font\n") ||
							   p.substring(0,6).equalsIgnoreCase("<font\t") ||
							   p.substring(0,6).equalsIgnoreCase("<font\r")
					   ){
						   outBuffer.append('<');						   
						   i++;
						   // Stops once the character just copied is '>', so the '>' is included.
						   // For "<a href=x>y" this copies "<a href=x>" and leaves i on 'y'.
						   while(i<inBuffer.length() && inBuffer.charAt(i-1)!='>'){
							   outBuffer.append(inBuffer.charAt(i));
							   i++;
						   }
						   // Undoes the last increment so the for loop's i++ lands on the
						   // character after '>'.
						   i--;
					   }
					   else outBuffer.append("&lt;");
					   break;
			case '>':  outBuffer.append("&gt;");
					break;
			default: outBuffer.append(c);
			}
		}		
		return outBuffer;
	} 

}
