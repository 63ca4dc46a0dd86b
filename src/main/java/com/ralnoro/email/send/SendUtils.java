/*
 * Loads and caches the sending code's properties and builds messages from them by key, decides
 * whether an outgoing item needs a multipart body, points a JavaMail session at one SMTP transport
 * class, and turns HTML named entities into characters. Two static fields hold shared state, each
 * filled lazily on first use: the cached Properties read by every formatMessage overload, and the
 * compiled entity pattern that hasEntities uses and resolveEntities calls after each replacement
 * to stop early. Errors are mostly swallowed rather than thrown: they are printed, or turned into
 * "", false, or the input string, so callers get a value even when something failed.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.text.Message;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Provider;
import javax.mail.Session;

/**
 * Holds only static members; the one instance ever created, in getProperties, exists just to reach
 * its class object.
 */
public class SendUtils {

	/**
	 * Null until a load succeeds; if loading throws, it stays null and the next getProperties call
	 * tries again.
	 */
	private static Properties m_sendprops=null;

	/**
	 * Gets the properties.
	 * @return the properties
	 */
    public static Properties getProperties() { 
    		try {
        		if (m_sendprops==null) {
            		// The instance is used for nothing but getClass(), which yields
            		// SendUtils.class for the lookup below.
            		SendUtils send = new SendUtils();
        			m_sendprops = BulkEmailUtils.getProperties(send.getClass());
        		}
        		  		
    		} catch (Exception e) { 
    			// The exception is printed and dropped, so on a first failed load this returns
    			// null; formatMessage copes with that only because its own catch turns the
    			// resulting NullPointerException into "".
    			e.printStackTrace();
    		}
        return m_sendprops;
    }
    
    // format a message taken from the properties; returns "" on failure
    public static String formatMessage(String key, String val1) { 
    	
    		try { 
    		// A null cache makes getProperty throw, which the catch below maps to ""; a key that
    		// is absent gives null text, which is handed on to Message.format as is.
    		String text = SendUtils.getProperties().getProperty(key);
    		String outmsg = Message.format(text,val1);
    		return outmsg;
    		} catch (Exception e) { 
    			// Any failure, in the lookup or in formatting, becomes the empty string, so a
    			// caller cannot tell a failure apart from a template that formats to nothing.
    			return "";
    		}
    }
    
    /**
     * Same lookup and error handling as the one-value overload, with two values passed to
     * Message.format.
     */
    public static String formatMessage(String key, String val1, String val2) { 
    	
		try { 
		String text = SendUtils.getProperties().getProperty(key);
		String outmsg = Message.format(text,val1,val2);
		return outmsg;
		} catch (Exception e) { 
			return "";
		}
    }
    
    /**
     * Same again with three values; all overloads read the same cached Properties.
     */
    public static String formatMessage(String key, String val1, String val2, String val3) { 
    	
		try { 
		String text = SendUtils.getProperties().getProperty(key);
		String outmsg = Message.format(text,val1,val2,val3);
		return outmsg;
		} catch (Exception e) { 
			return "";
		}
    }
    

    /**
     * Tells whether a multipart message is needed: true when an
     * attachment list is present or more than one content part is set.
     * 
     * @param dsi the item to check  
     * @return boolean
     */
    public static boolean needMultiPartMessage(DynamicSendItem dsi) { 
    	// Counts how many of the four content fields hold something other than whitespace.
    	int parts = 0;

        // The null test comes first so the later calls cannot throw; the trim test means content
        // such as "  \n" is not counted, and it also covers the empty-string case.
        if(dsi.getTextContent() != null && !dsi.getTextContent().equals("") && dsi.getTextContent().trim().length() > 0) { 
        	parts++;
        }	  
        if(dsi.getHtmlContent() != null && !dsi.getHtmlContent().equals("") && dsi.getHtmlContent().trim().length() > 0) {
        	parts++;
        }
        if(dsi.getAolContent() != null && !dsi.getAolContent().equals("") && dsi.getAolContent().trim().length() > 0) {
        	parts++;
        }
        if(dsi.getMobileContent() != null && !dsi.getMobileContent().equals("") && dsi.getMobileContent().trim().length() > 0) {
        	parts++;
        }
        // Any non-null attachment list, even an empty one, makes the answer true whatever the part
        // count is.
        if(dsi.getAttachmentList()!=null) { 
        	return true;
        }
        // Example: text and HTML set, no attachment list, gives 2 parts and true; HTML alone gives
        // 1 and false; nothing set gives 0 and false.
        if(parts>1) { 
        	return true;
        } else return false;	
    }	
    
    public static void setSessionSMTPDriver(Session s, boolean not_spooling) throws Exception {
	    // When the session's properties have no "sem.provider" entry, this class name is the one
	    // searched for.
	    String defProvider = s.getProperties().getProperty("sem.provider", "com.sun.mail.smtp.SMTPTransport");
	    // Writes into the session's own Properties; passing false does not clear a "true" set by
	    // an earlier call.
	    if(not_spooling)  
	    	s.getProperties().setProperty("sem.nospool", "true");
	    
	    Provider[] plist = s.getProviders();
	    // Every provider whose protocol is smtp and whose class name equals the wanted one,
	    // ignoring case, is set in turn, so with several matches the last one wins; with no match
	    // the session's provider choice is left untouched, and any exception from setProvider
	    // reaches the caller.
	    for(int i=0; i< plist.length; i++) {
	      Provider p = plist[i];
	      if (p.getProtocol().equalsIgnoreCase("smtp") &&
	          p.getClassName().equalsIgnoreCase(defProvider)) {
	        s.setProvider(p);
	      }
	    }
	  }

    

	/**
	 * Compiled on the first hasEntities call and reused for all later calls.
	 */
	private static Pattern m_pattern=null;

	/**
	 * Tells whether the text contains an entity reference such as &amp;name;.
	 * @param s the text
	 * @return true, if an entity is found
	 */
	public static boolean hasEntities(String s) { 
		// The pattern is '&', then 2 to 10 word characters (letters, digits or underscore), then
		// ';'; so "&sup2;" matches, "&x_1;" matches though it names no entity, and a name longer
		// than ten characters does not.
		try { 
			if(m_pattern==null)  
				m_pattern = Pattern.compile("&\\w{2,10};");
			// Example: "AT&amp;T" matches. "&a;" (only one letter) and "&#x0a;" ('#' is not a word
			// character) do not.
			Matcher m = m_pattern.matcher(s);
		    // find() looks for the pattern anywhere in the string, so one match in a long text is
		    // enough for true.
		    if (m.find()==true) 
		    	return true;
		    else return false;
		} catch (Exception e) {
			// A null argument makes matcher() throw; the exception is printed and the method
			// answers false.
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * Each replaceAll takes a literal entity name as its pattern, since none of them holds a regex
	 * metacharacter, and no replacement holds '$' or a backslash; matching is case-sensitive, so
	 * "&eacute;" and "&Eacute;" map to different letters and "&AMP;" is never decoded.
	 */
	public static String resolveEntities(String in) { 
		try { 
		
		// just covering the most common cases here
		in = in.replaceAll("&reg;","®");
		in = in.replaceAll("&#x0a;","\n");
		// The first check comes only after "&#x0a;" is replaced: '#' is not a word character, so
		// that form never trips hasEntities, and a text whose only entity it was would otherwise
		// return here with it still in place.
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&copy;","©");
		// After every replacement, the method returns as soon as no entity-shaped text is left;
		// "caf&eacute;" returns right after the &eacute; step and skips the rest, while text
		// holding an unlisted token such as "&foo;" keeps the check true and runs every
		// replacement.
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&euro;","€");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&pound;","£");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&curren;","¤");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&agrave;","à");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&aacute;","á");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&acirc;","â");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&atilde;","ã");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&auml;","ä");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&aring;","å");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&aelig;","æ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ccedil;","ç");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&egrave;","è");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&eacute;","é");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ecirc;","ê");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&igrave;","ì");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&iacute;","í");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&icirc;","î");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&iuml;","ï");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&eth;","ð");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ntilde;","ñ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ograve;","ò");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&oacute;","ó");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ocirc;","ô");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ouml;","ö");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&otilde;","õ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&divide;","÷");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&oslash;","ø");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ugrave;","ù");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&uacute;","ú");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ucirc;","û");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&uuml;","ü");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&yacute;","ý");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&thorn;","þ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Agrave;","À");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Aacute;","Á");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Acirc;","Â");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Atilde;","Ã");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Auml;","Ä");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Aring;","Å");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ccedil;","Ç");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Egrave;","È");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Eacute;","É");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ecirc;","Ê");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Euml;","Ë");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Igrave;","Ì");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Iacute;","Í");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Icirc;","Î");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Iuml;","Ï");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ETH;","Ð");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ntilde;","Ñ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ograve;","Ò");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Oacute;","Ó");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ocirc;","Ô");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Otilde;","Õ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ouml;","Ö");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Oslash;","Ø");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ugrave;","Ù");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Uacute;","Ú");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Ucirc;","Û");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Uuml;","Ü");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Yacute;","Ý");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&THORN;","Þ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&szlig;","ß");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&quot;","\"");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&apos;","'");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lt;","<");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&gt;",">");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&OElig;","Œ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&oelig;","œ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Scaron;","Š");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&scaron;","š");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Yuml;","Ÿ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&circ;","ˆ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&tilde;","˜");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ensp;","\u2002");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&emsp;","\u2003");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&thinsp;","\u2009");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&zwnj;","\u200c");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&zwj;","\u200d");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lrm;","\u200e");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rlm;", "\u200f");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ndash;", "–");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&mdash;", "—");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lsquo;", "‘");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rsquo;", "’");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sbquo;", "‚");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ldquo;", "“");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rdquo;", "”");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&bdquo;", "„");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&dagger;", "†");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Dagger;", "‡");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&permil;", "‰");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lsaquo;", "‹");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rsaquo;", "›");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&iexcl;", "¡");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&cent;", "¢");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&brvbar;", "¦");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sect;", "§");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&uml;", "¨");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ordf;", "ª");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&laquo;", "«");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&not;", "¬");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&macr;", "¯");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&deg;", "°");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&plusmn;", "±");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sup2;", "²");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sup3;", "³");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&acute;", "´");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&micro;", "µ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&para;", "¶");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&middot;", "·");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&cedil;", "¸");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sup1;", "¹");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ordm;", "º");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&raquo;", "»");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&frac14;", "¼");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&frac12;", "½");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&frac34;", "¾");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&iquest;", "¿");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&yuml;", "ÿ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&fnof;", "ƒ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Alpha;", "Α");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Beta;", "Β");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Gamma;", "Γ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Delta;", "Δ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Epsilon;", "Ε");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Zeta;", "Ζ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Eta;", "Η");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Theta;", "Θ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Iota;", "Ι");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Kappa;", "Κ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Lambda;", "Λ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Mu;", "Μ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Nu;", "Ν");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Xi;", "Ξ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Omicron;", "Ο");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Pi;", "Π");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Rho;", "Ρ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Sigma;", "Σ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Tau;", "Τ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Upsilon;", "Υ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Phi;", "Φ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Chi;", "Χ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Psi;", "Ψ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Omega;", "\u03a9");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&alpha;", "α");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&beta;", "β");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&gamma;", "γ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&delta;", "δ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&epsilon;", "ε");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&zeta;", "ζ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&eta;", "η");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&theta;", "θ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&iota;", "ι");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&kappa;", "κ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lambda;", "λ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&mu;", "μ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&nu;", "ν");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&xi;", "ξ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&omicron;", "ο");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&pi;", "π");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rho;", "ρ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sigmaf;", "ς");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sigma;", "σ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&tau;", "τ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&upsilon;", "υ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&phi;", "φ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&chi;", "χ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&psi;", "ψ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&omega;", "ω");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&thetasym;", "ϑ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&upsih;", "ϒ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&piv;", "ϖ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&bull;", "•");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&hellip;", "…");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&prime;", "′");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&Prime;", "″");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&oline;", "‾");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&frasl;", "⁄");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&weierp;", "℘");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&image;", "ℑ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&real;", "ℜ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&trade;", "™");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&alefsym;", "ℵ");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&larr;", "←");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&uarr;", "↑");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rarr;", "→");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&darr;", "↓");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&harr;", "↔");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&crarr;", "↵");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lArr;", "⇐");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&uArr;", "⇑");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rArr;", "⇒");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&dArr;", "⇓");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&hArr;", "⇔");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&forall;", "∀");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&part;", "∂");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&exist;", "∃");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&empty;", "∅");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&nabla;", "∇");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&isin;", "∈");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&notin;", "∉");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ni;", "∋");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&prod;", "∏");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sum;", "∑");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&minus;", "−");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lowast;", "∗");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&radic;", "√");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&prop;", "∝");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&infin;", "∞");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ang;", "∠");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&and;", "∧");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&or;", "∨");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&cap;", "∩");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&cup;", "∪");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&int;", "∫");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&there4;", "∴");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sim;", "∼");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&cong;", "≅");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&asymp;", "≈");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ne;", "≠");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&equiv;", "≡");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&le;", "≤");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&ge;", "≥");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sub;", "⊂");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sup;", "⊃");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&nsub;", "⊄");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sube;", "⊆");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&supe;", "⊇");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&oplus;", "⊕");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&otimes;", "⊗");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&perp;", "⊥");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&sdot;", "⋅");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lceil;", "⌈");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rceil;", "⌉");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lfloor;", "⌊");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rfloor;", "⌋");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&lang;", "\u2329");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&rang;", "\u232a");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&loz;", "◊");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&spades;", "♠");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&clubs;", "♣");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&hearts;", "♥");
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&diams;", "♦");
		// This check is the last early exit; only text still holding "&amp;" or some other
		// entity-shaped token goes past it.
		if(!hasEntities(in)) return in;	
		in = in.replaceAll("&amp;", "&");  // leave this last
		// Both branches return the same value, so any entity-shaped text still present, whether
		// made by the "&amp;" step or never listed, is left in the result.
		if(hasEntities(in)) return in;	
		
		return in;
		} catch (Exception e) { 
			// A null input throws at the first replaceAll and null is returned; a failure part way
			// through returns the text as decoded so far, because in is reassigned after each
			// step.
			e.printStackTrace();
			return in;
		}
		
		
	}

	

	
	
} // end sendutils
