package com.ralnoro.email.text;

import java.util.Vector;

/**
 * Turns {{...}} constructs in template text into XSL fragments. Constructs are collected in the
 * order they appear, then replaced by getCompiledString.
 */
public class AltSyntaxParser {

	// An array to hold the constructs we are parsing
	private Vector m_constructs = new Vector();

	// String buffer to hold our final results
	private StringBuffer m_buffer = null;

	public AltSyntaxParser(String content) throws Exception {
		
		m_buffer = new StringBuffer(content);
		// When the DisableAltSyntax system property is true, no constructs are collected, so
		// getCompiledString returns the content unchanged.
		if (Boolean.getBoolean("DisableAltSyntax")) {
			return;
		}

		int endpos = -1;
		String construct = "";

		// Populate an array of alternative syntax constructs in the order in which
		// they appear in the content
		for (int pos = m_buffer.indexOf("{{"); pos != -1;) {
			// Each construct runs to the first "}}" after its "{{", so a nested "{{" stays inside
			// it. A "{{" with no later "}}" fails the whole parse.
			endpos = m_buffer.indexOf("}}", pos);
			if (endpos == -1) {
				throw new Exception("Compile error in {{VAR}} expression");
			}
			construct = m_buffer.substring(pos, endpos + 2);
			m_constructs.add(construct);
			// The next search starts after the closing braces, so collected constructs never
			// overlap.
			pos = m_buffer.indexOf("{{", endpos + 2);
		}
	}

	String getCompiledString() throws Exception {
		String construct = "";
		String compiled = m_buffer.toString();

		// Loop backwards through the alternative syntax constructs found
		// and replace them with their XSL equivalent
		for (int i = m_constructs.size() - 1; i >= 0; i--) {
			construct = m_constructs.get(i).toString();
			
			// Remove the delimiters
			construct = construct.substring(2, construct.length()-2);

			// Buld a regular expression that can be used to perform a replacement
			// based on a java regular expression
			construct = construct.replaceAll("([\\[\\]{}+*?|.^])", "\\\\$1");
			construct = "\\{\\{" + construct + "\\}\\}";
			// Parentheses, dollar signs and other regex metacharacters are escaped so they match literally.
			construct = construct.replaceAll("\\(", "\\\\(");
			construct = construct.replaceAll("\\)", "\\\\)");
			construct = construct.replaceAll("\\$", "\\\\\\$");

			// Replace the construct with its XSL equivalent
			compiled = compiled.replaceAll(construct, getXSL(construct));
 		}
		return compiled;
	}

	private String getXSL(String construct) throws Exception {
		
		// Strips the escaped delimiters, four characters each side. For example, "\{\{#endif\}\}"
		// gives "#endif".
		String v = construct.substring(4, construct.length()-4);		
		v = v.trim();
		
		// Handle the #ENDIF to supply a </xsl:if>
		if ( v.equalsIgnoreCase("#ENDIF") )
			return "</xsl:if>";

		// Handle the #ELSE to supply a </xsl:when><xsl:otherwise>
		if ( v.equalsIgnoreCase("#ELSE") )
			return "</xsl:when><xsl:otherwise>";
		
		// Handle the #ENDIFELSE to supply a </xsl:otherwise></xsl:choose>
		if ( v.equalsIgnoreCase("#ENDIFELSE") )
			return "</xsl:otherwise></xsl:choose>";
		
		// Handle the IF/ELSE
		// <xsl:choose><xsl:when test=\"<expression>\">
		if ( v.startsWith("#ifelse") || v.startsWith("#IFELSE") ) {		
			// ignore case on the #IFELSE and remove
			v = v.replaceAll("\\#[Ii][Ff][Ee][Ll][Ss][Ee]", "");
			v = v.trim();
			int l = v.length();
			// After the keyword is removed, v looks like "\(expr\)", and the two characters at
			// each end are the escaped parentheses.
			v = v.substring(2, l-2);
			// Entities are decoded first and then re-encoded, so pre-escaped and raw input give
			// the same result. Ampersands are re-encoded before the other characters so new
			// entities are not escaped twice.
			v = v.replaceAll("&lt;", "<");
			v = v.replaceAll("&gt;", ">");
			v = v.replaceAll("&quot;", "\"");
			v = v.replaceAll("&#39;", "'");
			v = v.replaceAll("&amp;", "&");
			v = v.replaceAll("&", "&amp;");
			v = v.replaceAll("<", "&lt;");
			v = v.replaceAll(">", "&gt;");
			v = v.replaceAll("\"", "&quot;");
			return "<xsl:choose><xsl:when test=\"" + v + "\">";
		}
		// IF
		// <xsl:if test=\"<expression>\">		
		if ( v.startsWith("#if") || v.startsWith("#IF") || v.startsWith("\\(")) {		
			// ignore case on the #IF and remove
			v = v.replaceAll("\\#[Ii][Ff]", "");
			v = v.trim();
			int l = v.length();
			v = v.substring(2, l-2);
			v = v.replaceAll("&lt;", "<");
			v = v.replaceAll("&gt;", ">");
			v = v.replaceAll("&quot;", "\"");
			v = v.replaceAll("&#39;", "'");
			v = v.replaceAll("&amp;", "&");
			v = v.replaceAll("&", "&amp;");
			v = v.replaceAll("<", "&lt;");
			v = v.replaceAll(">", "&gt;");
			v = v.replaceAll("\"", "&quot;");
			return "<xsl:if test=\"" + v + "\">";
		}
		else {
			// One element means a plain value. Otherwise the text before "(" is the variable and
			// the rest, minus its last character, is the default. Names without "$" are
			// upper-cased.
			String[] splitArray = v.split("\\(");
			if ( splitArray.length == 1 ) {
				if (v.indexOf('$') == -1) {
					v = v.toUpperCase();
				}
				return "<xsl:value-of select='" + v + "'/>";
			}
			else {
				String var = splitArray[0];
				if (var.indexOf('$') == -1) {
					var = var.toUpperCase();
				}
				String value = splitArray[1].substring(0,splitArray[1].length()-1);
				return "<xsl:choose><xsl:when test=\"" + var + "!=''\"><xsl:value-of select=\"" + var + "\"/></xsl:when><xsl:otherwise>" + value + "</xsl:otherwise></xsl:choose>";
			}
		}
	}

	public static String compileAlternateSyntax(String in) throws Exception {
		AltSyntaxParser p = new AltSyntaxParser(in);
		return p.getCompiledString();
	}
	
	public static void main(String[] args) {
		try {
			String stream = "{{#if($web!='true')}} x {{#endif}}";
			AltSyntaxParser p = new AltSyntaxParser(stream);
			System.out.println(p.getCompiledString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
