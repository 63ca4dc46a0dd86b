/*
 * Builds a list of SMS gateways, each a trimmed name and domain pair, from an XML stream.
 * getGateways parses the stream into a DOM, and parse finds the gateways element at the document
 * root. parseGateway then turns each gateway child into one SMSGateway. No state is shared between
 * calls, and each call returns a new Vector.
 */
package com.ralnoro.email.rmi;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SMSGateway implements Serializable
{
  private String m_name = "";
  private String m_domain = "";
  
  public String getName() { return m_name; }
  public String toString() { return m_name + " (" + m_domain + ")"; }
  public String getDomain() { return m_domain; }
  /**
   * Both arguments must be non-null, because trim is called on them directly.
   */
  public SMSGateway(String name, String domain)
  {
	m_name = name.trim();
    m_domain = domain.trim();
  }
  /**
   * Returns one SMSGateway per gateway element in stream order; a parse failure or a missing
   * gateways root element surfaces as an exception.
   */
  public static Vector getGateways(InputStream stream) throws Exception
  {
  	Vector list = new Vector();  	
	Document doc = null;
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	// Keep external entities out of the parsed document
	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	dbf.setXIncludeAware(false);
	dbf.setExpandEntityReferences(false);
    DocumentBuilder docBuilder = null;
	docBuilder = dbf.newDocumentBuilder();
	doc = docBuilder.parse(stream);
	SMSGateway.parse(list, doc);
	return list;
  }
  /**
   * Scans only the document's direct children, so a gateways element nested deeper is not found;
   * if several match, the last one wins.
   */
  private static void parse(Vector list, Document doc) throws Exception
  {
	NodeList myNodeList = null;
	NodeList pNodeList = doc.getChildNodes();
	for (int i=0; i < pNodeList.getLength(); i++)
	{
  	  org.w3c.dom.Node n = pNodeList.item(i);
	  switch (n.getNodeType())
	  {
		case Node.ELEMENT_NODE:
		  // Element names are matched case-insensitively, so "Gateways" and "GATEWAYS" are
		  // accepted as well.
		  if (n.getNodeName().equalsIgnoreCase("gateways"))
		  {
			myNodeList = n.getChildNodes();
		  }
		  break;
		default:
		  break;
	  }
    }
    // An empty gateways element does not throw here; it simply yields an empty list.
    if (myNodeList == null) 
    	throw new Exception("No gateways found.");
    for (int i=0; i < myNodeList.getLength(); i++)
    {
	  org.w3c.dom.Node n = myNodeList.item(i);
	  switch (n.getNodeType())
	  {
		case Node.ELEMENT_NODE:
		  if (n.getNodeName().equalsIgnoreCase("gateway"))
		  {
			parseGateway(list, n);
		  }
		  break;
		default:
		  break;
	  }
    }
  }
  /**
   * Reads the text of the name and domain children of one gateway element; a child that is absent
   * or empty leaves its value as an empty string. For example, a name element holding " Alpha "
   * with no domain becomes an SMSGateway named "Alpha" whose toString is "Alpha ()".
   */
  private static void parseGateway(Vector list, org.w3c.dom.Node n)
  {
  	String name = "";
  	String domain = "";
  	NodeList myNodeList = n.getChildNodes();
  	for (int i=0; i < myNodeList.getLength(); i++)
  	{
  	  org.w3c.dom.Node cn = myNodeList.item(i);	
  	  switch (cn.getNodeType())
  	  {
  	  	case Node.ELEMENT_NODE:
  	  	  // Skips elements with no child nodes, such as an empty name element, which would
  	  	  // otherwise give a null first child.
  	  	  if (cn.getChildNodes().item(0) == null) break;  	  	  
  	  	  if (cn.getNodeName().equalsIgnoreCase("name"))
  	  	  {
  	  	    name = cn.getChildNodes().item(0).getNodeValue();
  	  	  }
  	  	  else if (cn.getNodeName().equalsIgnoreCase("domain"))
  	  	  {
  	  	  	domain = cn.getChildNodes().item(0).getNodeValue();
  	  	  }
          break;
        default:
          break;
      } 
  	}
  	// A gateway element is still added even if neither name nor domain was found.
  	SMSGateway g = new SMSGateway(name, domain);
  	list.add(g);
  }
  private static final long serialVersionUID = 1L;    
}
