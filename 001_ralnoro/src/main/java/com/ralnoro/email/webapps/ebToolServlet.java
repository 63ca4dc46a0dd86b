package com.ralnoro.email.webapps;

import com.ralnoro.email.client.ebtool.ebCommandInterface;
import com.ralnoro.email.client.ebtool.ebTool;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ebToolServlet extends HttpServlet {
	private static final long serialVersionUID = 1l;
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		try { 	request.setCharacterEncoding("UTF-8");	} catch(Exception exp) {}
	    String c = request.getParameter("consumer");
	    if(c != null && "SDMWS".equals(c)) {	    	
            HttpSession session = request.getSession(false);
            if(session == null || session.getAttribute("user_display_name") == null) {
        		response.sendRedirect("navigator.jsp?InvalidSession");
        		return;
            }
	    }
		
		boolean help = false;
		boolean debug = false;
		BulkEmailServer besIface = null;
	    Properties cmdLineArguments = new Properties();
	    cmdLineArguments.put("HttpServletRequest", request);
	    cmdLineArguments.put("HttpServletResponse", response);	    
	    PrintWriter out = new PrintWriter(new OutputStreamWriter (response.getOutputStream(), "UTF-8"));;
	    PrintWriter xslout = out;
	    StringWriter xmlout = null; 
	    boolean xslerror = false;
		try {
			Class actionClass = null;
			
			// default to plain text
			response.setContentType("text/plain");	    
			
			
		    for(Enumeration e=request.getParameterNames(); e.hasMoreElements();) {
		    	String name = (String)e.nextElement();
		    	String value = request.getParameter(name);
		    	cmdLineArguments.setProperty(name, value);
		    }
		    
		    
		    if(cmdLineArguments.getProperty("action","").equalsIgnoreCase("magic")) {
		    	doMagic(request,response,cmdLineArguments);
		    	return;
		    }
		    
		    if(cmdLineArguments.containsKey("xsl")) {
		    	//switch to string writer to capture xml for xsl transform
		    	//first check to see if the xsl is in error in which case we can just output the xml with a warning
		    	xslerror = true; 
				URL url = new URL(cmdLineArguments.getProperty("xsl"));			
				InputStream test = url.openStream();
				test.close();
				xslerror = false;
		    	xmlout = new StringWriter();
		    	out = new PrintWriter(xmlout);
		    }
		    
		    if(cmdLineArguments.containsKey("schema")) {	    	
		    	cmdLineArguments.remove("xml");
		    }
		    if(cmdLineArguments.containsKey("xml")) {
		    	out.println("<?xml version='1.0' encoding='utf-8'?>");
		    	out.println("<ebtool action=\"" + escape(cmdLineArguments.getProperty("action","_null_")).replaceAll("\"", "&quot;") + "\">");
		    }
		    

		    
			//infer which java class should handle the action
			String action = cmdLineArguments.getProperty("action", null);
			String cp = action; //copy of action so we can report the correct action in the errors
		    if(action == null || action.trim().length() == 0) {
		    	if(cmdLineArguments.containsKey("xml") && !cmdLineArguments.containsKey("help")) {
		    		out.println("<error>");
		    		out.println("An action must be specified.");
		    		out.println("</error>");
		    	}
		    	//Display common help
		    	ebTool.doCommonHelp(out);
		    	//display action help
		    	ebTool.doActionHelp(out);
		    	out.flush();
		    	return;
		    }else if(action.indexOf(".") == -1) {
		    	action = action.substring(0,1).toUpperCase() + action.substring(1).toLowerCase();
		    	cp = "eb" + action + "Command";
		    	if(cmdLineArguments.containsKey("schema")) {
		    		cp = "com.ralnoro.email.client.ebtool.schema."+cp;
		    	}else {
		    		cp = "com.ralnoro.email.client.ebtool."+cp;
		    	}
		    }
			 
		    ClassLoader loader = this.getClass().getClassLoader();
		    try {
			    //try loading the fully qualified name
		    	actionClass = loader.loadClass(cp);
		    }catch (Exception e) {
		    	//try loading the user supplied name
			    //   if this fails then assume the class does not exist and throw the exception
		    	actionClass = loader.loadClass(action);	    	
		    }
		    boolean hasCommandInterface = false;
		    Class[] ifaces = actionClass.getInterfaces();
		    for(int i = 0; i < ifaces.length; i++) {
		    	if(ifaces[i] == ebCommandInterface.class) {
		    		hasCommandInterface = true;
		    	}
		    }
		    if(!hasCommandInterface) {
		   		throw new Exception(ebTool.formatMessage("NoActionClass1.txt", actionClass.toString()));
		    }
		    
		    if(cmdLineArguments.containsKey("session") && !cmdLineArguments.containsKey("password")) {
		    	cmdLineArguments.setProperty("password", cmdLineArguments.getProperty("session",""));
		    	
		    }
		    
		    String serverList = cmdLineArguments.getProperty("server", "localhost");
		    String user = cmdLineArguments.getProperty("user", "anonymous");
		    String password = cmdLineArguments.getProperty("password", "");
		    help = cmdLineArguments.containsKey("help");
		    debug = cmdLineArguments.containsKey("debug");

			if(!help) {
			    String[] servers = serverList.split(",");
			    for(int i = 0; i < servers.length; i++) {
			    	try {
			    		if(besIface == null) {
			    			String server = servers[i];
			    			besIface = BulkEmailClientConnectionFactory.getServerConnection(server, user, password, false);			    			
			    		}
			    	}catch(Exception se) {
			    		if(i == servers.length -1) {
			    			throw se;
			    		}
			    	}
			    }
			    
			    //pass control to the class designated by action
			    Class[] partypes = new Class[]{BulkEmailServer.class, Properties.class, Boolean.TYPE, PrintWriter.class}; 
			    Method meth = actionClass.getMethod("doCommand", partypes);
			    
			    Object arglist[] = new Object[4];		    
			    arglist[0] = besIface;
			    arglist[1] = cmdLineArguments;
			    arglist[2] = new Boolean(debug);
			    arglist[3] = out;

			    //by default the expected content type for the servlet is plain text
			    // a command may override it with a public static getContentType() method
			    // that returns the desired content type
			    try {
					Method cmeth = actionClass.getMethod("getContentType",null);
					String type = (String)cmeth.invoke(null, null);
					response.setContentType(type);
				} catch (Exception ignore) {
					//CMDs that do not support this feature will not have this method
				}
			    
			    //If the user specifies a content type with the ct param then it overrides the one set above
 			    String ct = cmdLineArguments.getProperty("ct", null);
			    if(ct != null) {
			    	response.setContentType(ct);
			    }
			    
			    //Call the command.
			    meth.invoke(null, arglist);
			    
			    //if a redirect was specified we ignore the content type.
			    String redir = cmdLineArguments.getProperty("redir", null);
			    if(redir != null && isSameHost(request, redir)) {
			    	response.sendRedirect(redir);
			    }else if(cmdLineArguments.containsKey("xsl")) {
				    if(cmdLineArguments.containsKey("xml")) {
				    	out.println("</ebtool>");
				    }
				    xmlout.flush();
				    xmlout.close();
				    Transformer t = null;
				    
					TransformerFactory tFactory = TransformerFactory.newInstance();
					tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				
					URL url = new URL(cmdLineArguments.getProperty("xsl"));			
					InputStream xslStream = url.openStream();
					StringReader xmlr = new StringReader(xmlout.toString());					
					try {
					t = tFactory.newTransformer(new StreamSource(xslStream));
	
					//pass all request arguments to the stylesheet as parameters
					for(Enumeration en = cmdLineArguments.keys(); en.hasMoreElements();) {
						String k = en.nextElement().toString();
						String v = cmdLineArguments.getProperty(k);
						if(v != null) {
							t.setParameter(k, v);
						}
					}
					t.transform(new StreamSource(xmlr), new StreamResult(xslout));
					} finally {
						xslStream.close();
					}
					xmlr.close();
					xslout.flush();
			    }
			}else {
				ebTool.doCommonHelp(out);
				Class[] partypes = new Class[]{PrintWriter.class};
			    Method meth = actionClass.getMethod("doCommandHelp", partypes);
			    Object arglist[] = new Object[1];
			    arglist[0] = out;	
			    meth.invoke(null, arglist);
			}
		}catch(Exception se) {
			
			StringWriter str = new StringWriter();
			PrintWriter err = new PrintWriter(str);
			se.printStackTrace(err);
			if(xmlout != null) {
				out = xslout;
			}
			if(xslerror || xmlout != null) {
				if(cmdLineArguments.containsKey("xml")) {
					out.println("<ebtool>");
				}		    	
			}
			if(se.getMessage() != null) {
				out.println("ERROR: " + escape(se.getMessage()));
			}
			out.println();
			if(cmdLineArguments.containsKey("xml")) {
				out.println("<error>");
			}
			out.println(escape(str.getBuffer().toString()));
			if(cmdLineArguments.containsKey("xml")) {
				out.println("</error>");
			}		    	
		    //fall back to text
		    response.setContentType("text/plain");
		}finally {
			try {
				if(besIface != null) {
					besIface.close();	
				}
			}catch(Exception exp) {
				//the server already returned control to this method without throwing an error so
				//a failure on close can be assumed successful
			}
			
			if(cmdLineArguments.containsKey("xml")) {
				out.println("</ebtool>");
				response.setContentType("text/xml");			
			}
			out.flush();
		}
	}
	
	
	private void doMagic(HttpServletRequest request, HttpServletResponse response, Properties args) throws IOException, ServletException {
		response.setContentType("image/gif");	    
		response.getOutputStream().write(MagicImages.getMagicGIF());
		//store the connection parameters in the session
		if(request.getSession() != null) {
			request.getSession().setAttribute("server", args.getProperty("server", "localhost"));
			request.getSession().setAttribute("user", args.getProperty("user", ""));
			request.getSession().setAttribute("password", args.getProperty("password", ""));
		}
	}

	
    private static boolean isSameHost(HttpServletRequest request, String target) {
    	try {
    		URI uri = new URI(target);
    		if(uri.getHost() == null) {
    			return uri.getScheme() == null;
    		}
    		return uri.getHost().equalsIgnoreCase(request.getServerName());
    	} catch(URISyntaxException e) {
    		return false;
    	}
    }

    protected static String escape(String in) {
    	String out = in.replaceAll("&", "&amp;");
    	out = out.replaceAll("<", "&lt;");
    	out = out.replaceAll(">", "&gt;");
    	return out;
    }
	
}
