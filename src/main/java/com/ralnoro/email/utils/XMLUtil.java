/*
 * Provides static helpers for parsing XML from strings, streams, input sources or URLs, for
 * building and serializing DOM documents, and for reading simple element content. Parsing and
 * document creation all go through one namespace-aware builder factory with external general
 * entities turned off. Checked failures from the XML and I/O libraries are rethrown as the nested
 * XMLException, with the cause attached in most cases.
 */
package com.ralnoro.email.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * app-independent xml convenience functions.
 * 
 */
public class XMLUtil {

	/**
	 * Maps each child element's name to the value of that element's first child node. The value is
	 * the text for text content and null for an empty element or one whose first child is an
	 * element. A null or non-element node gives an empty map. Keys keep document order, and a
	 * repeated name keeps its first position but takes its last value. With trim, <a><b> x
	 * </b><c/></a> gives {b=x, c=null}.
	 */
	public static Map<String, String> convertNodeToMap(Node node, boolean trim) {
		Map<String, String> retMap = new LinkedHashMap<String, String>();
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null) {
				int l = childNodes.getLength();
				for (int j = 0; j < l; j++) {
					Node item = node.getChildNodes().item(j);
					if (item != null && item.getNodeType() == Node.ELEMENT_NODE) {
						String key = item.getNodeName();
						if (trim && key != null) {
							key = key.trim();
						}
						String value = null;
						if (item.getChildNodes() != null && item.getChildNodes().item(0) != null) {
							value = item.getChildNodes().item(0).getNodeValue();
							if (trim && value != null) {
								value = value.trim();
							}
						}
						retMap.put(key, value);
					}
				}
			}
		}
		return retMap;
	}

	/**
	 * The single checked exception type that the parse, fetch and serialize helpers here throw in
	 * place of library exceptions.
	 */
	public static class XMLException extends Exception {
		private static final long serialVersionUID = 1L;

		public XMLException(String msg) {
			super(msg);
		}

		public XMLException(String msg, Throwable t) {
			super(msg, t);
		}
	}

	// parse the specified xml string, returning the document object
	public static Document parse(String xml) throws XMLUtil.XMLException, UnsupportedEncodingException {
		if (xml == null) {
			throw new XMLException("xml string is null");
		}
		// Encodes the string as UTF-8 and passes it on through the stream and InputSource
		// overloads, which do the remaining null checks and the actual parse.
		return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	// parse the specified xml stream, returning the document object
	public static Document parse(InputStream istream) throws XMLUtil.XMLException {
		if (istream == null) {
			throw new XMLException("xml stream is null");
		}
		return parse(new InputSource(istream));
	}

	// parse the specified xml source, returning the document object
	public static Document parse(InputSource inputSource) throws XMLUtil.XMLException {
		if (inputSource == null) {
			throw new XMLException("xml input source is null");
		}
		try {
			// validate only when a system id is given
			DocumentBuilder db = newDocumentBuilder(inputSource.getSystemId() != null);
			if (db.isValidating()) {
				// Errors and fatal errors are rethrown, so a validation failure stops the parse
				// and comes out as an XMLException. Warnings are only logged.
				db.setErrorHandler(new ErrorHandler() {
					@Override
					public void fatalError(SAXParseException e) throws SAXException {
						throw new SAXException(e);
					}

					@Override
					public void error(SAXParseException e) throws SAXException {
						throw new SAXException(e);
					}

					@Override
					public void warning(SAXParseException e) throws SAXException {
						log("parse warning", e);
					}
				});
			}
			return db.parse(inputSource);
		} catch (SAXException se) {
			log("parse error", se);
			throw new XMLException("parse error", se);
		} catch (IOException ioe) {
			log("io error", ioe);
			throw new XMLException("io error", ioe);
		}
	}

	// grab xml content from the specified url
	public static String xmlFromUrl(URL url) throws XMLUtil.XMLException {
		try {
			// The cast succeeds only if the URL's content handler returns an InputStream.
			InputStream in = (InputStream) url.getContent();
			// read until end of stream; available() may report only part of the content
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			try {
				while ((n = in.read(b)) != -1) {
					bos.write(b, 0, n);
				}
			} finally {
				in.close();
			}
			// Decoded with the platform default charset, whatever encoding the XML declares.
			return new String(bos.toByteArray());
		} catch (IOException ioe) {
			log("io error", ioe);
			throw new XMLException("io error", ioe);
		}
	}

	// grab xml content from the specified url string
	public static String xmlFromUrl(String url) throws XMLUtil.XMLException {
		try {
			return xmlFromUrl(new URL(url));
		} catch (MalformedURLException mue) {
			log("bad url", mue);
			throw new XMLException("bad url", mue);
		}
	}

	// get rid of child elements of the specified node
	public static void removeAllChildElements(Node node) {
		NodeList childList = node.getChildNodes();
		int childLength = childList.getLength() - 1;
		// Goes from last to first because the NodeList is live: removing a child shifts the later
		// indexes, and a backward walk only visits indexes that have not moved. Text, comments and
		// other non-element children stay in place.
		for (int i = childLength; i >= 0; i--) {
			Node childNode = childList.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				node.removeChild(childNode);
			}
		}
	}

	// generate a string version of the specified node
	public static String nodeToString(Node node, boolean indent) throws XMLUtil.XMLException {
		try {
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			StringWriter sw = new StringWriter();
			// Keeps the XML declaration in the output. Indentation is added only when indent is
			// true.
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			serializer.setOutputProperty(OutputKeys.METHOD, "xml");
			if (indent) {
				serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			}
			serializer.transform(new DOMSource(node), new StreamResult(sw));
			serializer = null;
			return sw.toString();
		} catch (TransformerException te) {
			log("conversion error", te);
			throw new XMLException("conversion error", te);
		}
	}
	
    public static Node newTextElement(Document doc, String name, String value) {
        Node newElement = doc.createElement(name);
        // A null value leaves the new element empty. The element is created but not attached
        // anywhere in the document.
        if (value != null) {
            Text newTextNode = doc.createTextNode(value);
            newElement.appendChild(newTextNode);
        }
        return newElement;
    }
    
    // create new empty document
    public static Document newDocument() throws XMLUtil.XMLException {
        return newDocumentBuilder(false).newDocument();
    }

	public static Document newDocument(String xml) throws XMLUtil.XMLException {
		try {
			// Reads the string as UTF-8 without validation. Any failure, including a null xml,
			// becomes an XMLException that carries only the message, not the cause.
			return newDocumentBuilder(false).parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
		} catch (Exception e) {
			throw new XMLException("Could not parse XML. Error : " + e.getMessage());
		}
	}

	// get ourselves a document builder for parsing/generating xml
	private static DocumentBuilder newDocumentBuilder(boolean validate) throws XMLUtil.XMLException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Validation is switched on only for inputs that have a system id, as decided in the
			// InputSource overload of parse.
			dbf.setValidating(validate);
			dbf.setNamespaceAware(true);
			// do not resolve external entities; the external DTD is only needed when validating
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			if (!validate) {
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db;
		} catch (ParserConfigurationException pce) {
			// This is also reached when the factory rejects one of the entity features set above.
			log("configuration error", pce);
			throw new XMLException("configuration error", pce);
		}
	}
	
	private static void log(String msg, Throwable t) {
	}
}
