package com.ralnoro.email.rmi.asp;

import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the ASP provider definitions in aspproviders.xml in the server's config folder:
 *
 * <pre>
 * &lt;aspproviders&gt;
 *   &lt;provider name="" desc="" url="" decoder="" batching="false" batchsize="0" authentication="1"&gt;
 *     &lt;parm name="" label="" default="" required="false" password="false" addressvar="false" wapurl="false"/&gt;
 *     &lt;adminparm .../&gt;
 *   &lt;/provider&gt;
 * &lt;/aspproviders&gt;
 * </pre>
 *
 * Every call reads the file anew, so all manager instances see the same list.
 */
public class AspProviderManagerImpl extends UnicastRemoteObject implements AspProviderManager {

	private static final long serialVersionUID = 1L;

	/**
	 * One lock for every instance: each user session makes its own manager over the same file.
	 */
	private static final Object m_lock = new Object();

	public AspProviderManagerImpl() throws RemoteException {
		super();
	}

	protected File getProviderFile() {
		return new File(BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(),
				"aspproviders.xml"));
	}

	public boolean addAspProvider(AspProvider provider) throws RemoteException {
		synchronized (m_lock) {
			Vector providers = readProviders();
			if (indexOf(providers, provider.getName()) != -1)
				return false;
			providers.add(provider);
			writeProviders(providers);
			return true;
		}
	}

	public AspProvider getAspProvider(String name) throws RemoteException {
		synchronized (m_lock) {
			Vector providers = readProviders();
			int i = indexOf(providers, name);
			return (i == -1) ? null : (AspProvider) providers.get(i);
		}
	}

	public String getAspProviderDecoder(String name) throws RemoteException {
		AspProvider p = getAspProvider(name);
		return (p == null) ? null : p.getDecoderClass();
	}

	public Vector getAspProviders() throws RemoteException {
		synchronized (m_lock) {
			return readProviders();
		}
	}

	public boolean nameExists(String name) throws RemoteException {
		return getAspProvider(name) != null;
	}

	public AspProvider newAspProvider() throws RemoteException {
		return new AspProviderImpl();
	}

	public boolean removeAspProvider(AspProvider provider) throws RemoteException {
		synchronized (m_lock) {
			Vector providers = readProviders();
			int i = indexOf(providers, provider.getName());
			if (i == -1)
				return false;
			providers.remove(i);
			writeProviders(providers);
			return true;
		}
	}

	public boolean updateAspProvider(AspProvider provider) throws RemoteException {
		synchronized (m_lock) {
			Vector providers = readProviders();
			int i = indexOf(providers, provider.getName());
			if (i == -1)
				return false;
			providers.set(i, provider);
			writeProviders(providers);
			return true;
		}
	}

	private int indexOf(Vector providers, String name) {
		if (name == null)
			return -1;
		for (int i = 0; i < providers.size(); i++) {
			if (name.equals(((AspProvider) providers.get(i)).getName()))
				return i;
		}
		return -1;
	}

	/**
	 * No file means no providers yet.
	 */
	private Vector readProviders() throws RemoteException {
		Vector providers = new Vector();
		File f = getProviderFile();
		if (!f.exists())
			return providers;
		try {
			FileInputStream in = new FileInputStream(f);
			Document doc;
			try {
				doc = BulkEmailUtils.parseXML(in);
			} finally {
				in.close();
			}
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equalsIgnoreCase("provider"))
					continue;
				Element e = (Element) n;
				AspProviderImpl p = new AspProviderImpl();
				p.setName(e.getAttribute("name"));
				p.setDesc(e.getAttribute("desc"));
				p.setUrl(e.getAttribute("url"));
				p.setDecoderClass(e.getAttribute("decoder"));
				p.setBatchingSupported(Boolean.valueOf(e.getAttribute("batching")).booleanValue());
				p.setBatchSize(parseInt(e.getAttribute("batchsize"), 0));
				p.setAuthenticationMethod(parseInt(e.getAttribute("authentication"), 1));
				Vector parms = new Vector();
				Vector adminParms = new Vector();
				NodeList children = e.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node c = children.item(j);
					if (c.getNodeType() != Node.ELEMENT_NODE)
						continue;
					if (c.getNodeName().equalsIgnoreCase("parm"))
						parms.add(readParameter((Element) c));
					else if (c.getNodeName().equalsIgnoreCase("adminparm"))
						adminParms.add(readParameter((Element) c));
				}
				p.setParms(parms);
				p.setAdminParms(adminParms);
				providers.add(p);
			}
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
		return providers;
	}

	private AspParameter readParameter(Element e) {
		AspParameterImpl p = new AspParameterImpl();
		p.setName(e.getAttribute("name"));
		p.setLabel(e.getAttribute("label"));
		p.setDefaultValue(e.getAttribute("default"));
		p.setIsRequired(Boolean.valueOf(e.getAttribute("required")).booleanValue());
		p.setIsPassword(Boolean.valueOf(e.getAttribute("password")).booleanValue());
		p.setIsAddressVar(Boolean.valueOf(e.getAttribute("addressvar")).booleanValue());
		p.setIsWapUrl(Boolean.valueOf(e.getAttribute("wapurl")).booleanValue());
		return p;
	}

	private int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private void writeProviders(Vector providers) throws RemoteException {
		try {
			File f = getProviderFile();
			File tmp = new File(f.getAbsolutePath() + ".tmp");
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(tmp), "UTF-8"));
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<aspproviders>");
			for (int i = 0; i < providers.size(); i++) {
				AspProvider p = (AspProvider) providers.get(i);
				out.println("  <provider name=\"" + esc(p.getName()) + "\" desc=\"" + esc(p.getDesc())
						+ "\" url=\"" + esc(p.getUrl()) + "\" decoder=\"" + esc(p.getDecoderClass())
						+ "\" batching=\"" + p.isBatchingSupported() + "\" batchsize=\"" + p.getBatchSize()
						+ "\" authentication=\"" + p.getAuthenticationMethod() + "\">");
				writeParameters(out, "parm", p.getParms());
				writeParameters(out, "adminparm", p.getAdminParms());
				out.println("  </provider>");
			}
			out.println("</aspproviders>");
			out.close();
			if (out.checkError()) {
				tmp.delete();
				throw new RemoteException("Could not write " + f.getAbsolutePath());
			}
			if ((f.exists() && !f.delete()) || !tmp.renameTo(f))
				throw new RemoteException("Could not replace " + f.getAbsolutePath());
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private void writeParameters(PrintWriter out, String tag, Vector parms) {
		if (parms == null)
			return;
		for (int i = 0; i < parms.size(); i++) {
			AspParameter p = (AspParameter) parms.get(i);
			out.println("    <" + tag + " name=\"" + esc(p.getName()) + "\" label=\"" + esc(p.getLabel())
					+ "\" default=\"" + esc(p.getDefaultValue()) + "\" required=\"" + p.isRequired()
					+ "\" password=\"" + p.isPassword() + "\" addressvar=\"" + p.isAddressVar()
					+ "\" wapurl=\"" + p.isWapUrl() + "\"/>");
		}
	}

	private String esc(String s) {
		return (s == null) ? "" : BulkEmailUtils.escape(s);
	}
}
