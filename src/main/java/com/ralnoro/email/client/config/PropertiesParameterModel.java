/*
 * Builds a four-column Swing table model of server settings by merging property descriptions, read
 * from an XML file fetched through the server, with the live values the server reports.
 * m_all_props holds every known property in name order, and m_displayed_props holds the rows
 * currently shown: either all groups or one chosen group. Both lists hold the same
 * AdvancedServerProperty objects, so a value set through a row is visible in both. The chosen
 * group is kept in user Preferences and read back on every refresh, which runs in the order reset,
 * clear group list, then populate. The XML must be read before server values are merged, because
 * merging matches server names against the parsed entries.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PropertiesParameterModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
		
	private boolean DEBUG = false;
	/**
	 * Appended to the server's config folder path in readPropertiesFile to name the remote XML
	 * file.
	 */
	private static String server_properties_file = "advproperties.xml";
	private DocumentBuilder docBuilder = null;		
	/**
	 * Every property known to the model, sorted case-insensitively by name; the index-based
	 * accessors near the end of the class index into this list.
	 */
	private Vector m_all_props;
	/**
	 * The subset of m_all_props shown as table rows; row numbers from the JTable index into this
	 * list.
	 */
	private Vector m_displayed_props;
	private BulkEmailServer m_server;		
	/**
	 * Localized text table that supplies column titles, group labels, the "all" and "no group"
	 * labels, and per-property descriptions.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Type tags from the XML <type> element, compared case-insensitively in getType; the four tags
	 * below and the three that follow them (password, emailaddress, choice) serve the same
	 * purpose.
	 */
	private static String stringstring = "string";
	private static String intstring = "integer";
	private static String boolstring = "boolean";
	private static String booloverridestring = "booleanoverride";
	private static String blankstring = "";
	private static String jdbcdriverstr = "jdbcdriver";
	private static String tableuristr = "tableuri";
	private static String password = "password";
	private static String emailaddress = "emailaddress";
	private static String choice = "choice";
	/**
	 * Static, so it is shared by every instance; each constructor reassigns it to the same package
	 * node.
	 */
	private static Preferences m_prefs;
	/**
	 * Group labels offered for selection; it is rebuilt on each refresh and filled while the XML
	 * is parsed.
	 */
	private GroupList m_group_list = new GroupList();
	
	public PropertiesParameterModel (BulkEmailServer server)
	{
		m_server = server;
		// The preference node must exist before refresh, because populateTableModel reads and
		// writes the group preference.
		m_prefs = Preferences.userNodeForPackage(getClass());
		refresh();	
	}
	
	public void refresh()
	{
		resetTableModel();
		m_group_list.resetGroupList();	
		populateTableModel();		
	}
	
	public void resetTableModel()
	{
		if(DEBUG) System.out.println("Enter PropertiesParameterModel.resetTableModel");
		// clear the list before populating
		if (m_displayed_props == null)
		{
			m_displayed_props = new Vector<AdvancedServerProperty>();		
		}
		else
		{
			m_displayed_props.clear();
		}
	}
	
	public void populateTableModel()
	{
		// Both lists are replaced with new vectors, so the vector prepared by resetTableModel is
		// discarded on this path.
		m_displayed_props = new Vector<AdvancedServerProperty>();		
		m_all_props = new Vector<AdvancedServerProperty>();
		Vector temp_vector = new Vector<AdvancedServerProperty>();

		ServerProperties.reset(m_server);
		Properties server_props = ServerProperties.getProperties(m_server);		
		
		//read advproperties.xml file to get information properties
		readPropertiesFile();
		
    	if(DEBUG)
    	{
    		System.out.println("1 m_all_props.size is :" + m_all_props.size());		
    		for (int i=0; i < m_all_props.size(); i++)
    		{
    			AdvancedServerProperty temp = (AdvancedServerProperty)m_all_props.get(i);
    			temp.printMe();
    		}
    	}
		
		// Only the entries that came from the XML are searched. Unknown server properties are
		// collected in temp_vector and appended after the loop, so the search never scans them.
		// For example, with 10 XML entries and 3 unmatched server names, m_all_props ends up with
		// 13 entries.
		int original_size = m_all_props.size();
		// test for existence of info about properties queried from server
	    for(Enumeration e = server_props.propertyNames(); e.hasMoreElements();)
	    {
	    	boolean found = false;
	    	String serverPropName = ((String)e.nextElement()).trim();
	    	if(serverPropName == null || serverPropName.toString().trim().length() == 0)
	    	{
	    		continue;
	    	}
	    	for (int i=0; i < original_size; i++)
	    	{
	    		AdvancedServerProperty advProp = (AdvancedServerProperty)m_all_props.get(i);
	    		// containsKey matches the exact, case-sensitive name, because it looks up the
	    		// property's one-entry Properties table.
	    		if ((advProp).containsKey(serverPropName))
	    		{
	    			(advProp).setValue(server_props.getProperty(serverPropName));
	    			found = true;
	    			
	    			break;
	    		}
	    	}
	    	if (!found)
	    	{	    
	    		if(DEBUG) System.out.println("property x" + serverPropName.trim() + "x" + " is about to be added");
	    		String temp_val = server_props.getProperty(serverPropName);
	    		AdvancedServerProperty prop = new AdvancedServerProperty(serverPropName.trim(), server_props.getProperty(serverPropName));
	    		// Properties absent from the XML get a type guessed from their value or name. A
	    		// value of "true" or "false" makes the property boolean. A name starting with
	    		// PossibleFrom or PossibleReplyTo makes it an email address, and that check runs
	    		// second, so it wins when both apply. All other properties keep an empty type, and
	    		// getType returns null for them.
	    		if ((temp_val.equalsIgnoreCase("true")) || (temp_val.equalsIgnoreCase("false")))
	    		{
	    			prop.setType(boolstring);
	    		}
	    		if ((serverPropName.startsWith("PossibleFrom")) || (serverPropName.startsWith("PossibleReplyTo")))
	    		{
	    			prop.setType(emailaddress);
	    		}
	    		temp_vector.add(prop);
	    	}	    
	    }
	    if(DEBUG) System.out.println("temp_vector size is " + temp_vector.size());
	    for (int i=0; i < temp_vector.size(); i++)
	    {
	    	if(DEBUG){ AdvancedServerProperty temp = (AdvancedServerProperty)temp_vector.get(i);
	    	temp.printMe(); }
	    	m_all_props.add(temp_vector.get(i));
	    }
	    
	    if(DEBUG)
	    {
	    	System.out.println("2 m_all_props.size is :" + m_all_props.size());		
    		for (int i=0; i < m_all_props.size(); i++)
    		{
    			AdvancedServerProperty temp = (AdvancedServerProperty)m_all_props.get(i);
    			temp.printMe();
    		}
	    }
	    // Sorting uses AdvancedServerProperty.compareTo, so the order is by name with case
	    // ignored.
	    Collections.sort(m_all_props);
	    
		// have to set this here because the group preference could be "Suppressed" but 
		// the System property could be set to false and the two could get out of sync.
		if ((getGroupPreference().equalsIgnoreCase("Suppressed")) && (!Boolean.getBoolean("ShowSuppressed")))
		{
			setGroupPreference(m_props.getProperty("DisplayAll.txt"));
		}
	    // The stored preference is either the localized "all" label, which shows every group, or a
	    // group label, which is passed on to the single-group filter.
	    if (getGroupPreference().equalsIgnoreCase(m_props.getProperty("DisplayAll.txt")))
	    {
	    	displayAllGroups();	    	
	    }
	    else
	    {
	    	displaySelectedGroup(getGroupPreference());
	    }	    	    
	}
	
	public void clear()
	{
		m_displayed_props.clear();
	}
	
	/**
	 * Filters m_displayed_props to one group, then saves that group as the preference. The "no
	 * group" label is first mapped to a blank group name, which matches properties with an empty
	 * group. Groups are compared case-insensitively against the localized label that setGroup
	 * stored.
	 */
	public void displaySelectedGroup(String group)
	{
		clear();
		m_displayed_props.clear();

		if(group.equalsIgnoreCase(m_props.getProperty("DisplayAll.txt")))
		{
			displayAllGroups();
		}
		else
		{
			if(group.equals(m_props.getProperty("NoGroup.txt")))
			{
				group = blankstring;
			}
			for (int i=0; i < m_all_props.size(); i++)
			{
				AdvancedServerProperty one = (AdvancedServerProperty)m_all_props.get(i);
				String property_string = one.getName();			
				if (one.getGroup().equalsIgnoreCase(group.trim()) && 
						(property_string != null && property_string.toString().trim().length() != 0))
				{
					// An empty value is replaced by the default on the shared object. The default
					// then also shows through getPropertyValueAt and makes column 2 read true
					// whenever the default is not blank.
					if((one.getValue() == null) || (one.getValue().length() == 0))
					{
						one.setValue(one.getDefaultVal());
					}
					addDisplayedProperty(one);
				}
			}
		}
		fireTableDataChanged();
		// A blank group is saved as the "no group" label by setGroupPreference, so the next
		// refresh maps it back the same way.
		setGroupPreference(group);
	}
	
	public void setGroupPreference(String pref)
	{
		// An empty name is stored as the localized "no group" label rather than as an empty
		// string.
		if (pref.length() == 0)
		{
			m_prefs.put("bes.property.group", m_props.getProperty("NoGroup.txt")); 			
		}
		else
		{
			m_prefs.put("bes.property.group", pref);
		}
	}
	
	public String getGroupPreference()
	{
		// Falls back to the "all" label when no preference has been saved yet.
		return m_prefs.get("bes.property.group", m_props.getProperty("DisplayAll.txt"));			
	}
		
	private void displayAllGroups()
	{
		for (int i=0; i < m_all_props.size(); i++)
		{
			AdvancedServerProperty one = (AdvancedServerProperty)m_all_props.get(i);
			String property_string = one.getName();
			
			// Properties in the Suppressed group are shown only when the server's ShowSuppressed
			// setting is true; properties in every other group always pass this test. The server
			// setting is checked here, whereas populateTableModel checks the JVM system property
			// of the same name.
			if (((one.getGroup().equalsIgnoreCase("Suppressed")) && (ServerProperties.getBoolean(m_server, "ShowSuppressed")))
					||
					(!one.getGroup().equalsIgnoreCase("Suppressed")))
			{
				if (property_string != null && 
		    				property_string.toString().trim().length() != 0)
				{
					if((one.getValue() == null) || (one.getValue().length() == 0))
					{
						one.setValue(one.getDefaultVal());
					}
					addDisplayedProperty(one);
				}
			}

		}
    	if(DEBUG)
    	{
    		System.out.println("num_rows is :" + getRowCount());
    		System.out.println("3 m_all_props.size is :" + m_all_props.size());		
    		for (int i=0; i < m_all_props.size(); i++)
    		{
    			AdvancedServerProperty temp = (AdvancedServerProperty)m_all_props.get(i);
    			temp.printMe();
    		}
    		System.out.println("m_displayed_props.size is :" + m_displayed_props.size());
    		for (int i=0; i < m_displayed_props.size(); i++)
    		{
    			AdvancedServerProperty temp = (AdvancedServerProperty)m_all_props.get(i);
    			temp.printMe();
    		}    		
    	}
    	fireTableDataChanged();
	}
	
	private void readPropertiesFile()
	{
		try
		{
			// This name is passed as-is to getServerStream; only the file name is appended to the
			// fixed config folder prefix.
			String name = "file:///!BULK_HOME\\config\\" + server_properties_file;
			BulkEmailServerRemoteStream stream = m_server.getServerStream(name);
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			try
			{
				// The remote stream is copied fully into memory before parsing and is closed in
				// the finally block, even if the copy fails.
				BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream), copy);
			}
			finally
			{
				stream.close();
			}
			copy.close();
			
			// Any failure in fetching or parsing is caught below and silenced. m_all_props then
			// keeps only the entries parsed before the failure, and every other server property is
			// later added untyped.
			Document doc = parseXML(new ByteArrayInputStream(copy.toByteArray()));
			parseProperties(doc);
		}
		catch (Exception e)
		{
			if(DEBUG) System.out.println(e.getLocalizedMessage());
		}
	}
		
	public Document parseXML(InputStream inStream) 	throws ParserConfigurationException, SAXException, IOException
	{
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();			
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		// The builder is kept in a field; nothing else in this class reads it.
		docBuilder = dbf.newDocumentBuilder();
		doc = docBuilder.parse(inStream);
		return doc;
	}
	
	private void parseProperties(Document doc) throws Exception
	{
		NodeList myNodeList = null; 
		
		// Only a top-level element named properties, matched case-insensitively, is used. If there
		// are several, the last one wins.
		NodeList pNodeList = doc.getChildNodes();
		for(int i = 0; i < pNodeList.getLength(); i++)
		{
			Node n = pNodeList.item(i);
			switch(n.getNodeType())
			{
				case Node.ELEMENT_NODE :
					if(n.getNodeName().equalsIgnoreCase("properties"))
					{
						myNodeList = n.getChildNodes();					
					}
					break;
			}
		}
		
		if (myNodeList == null)
		{
			// Caught by readPropertiesFile, which leaves m_all_props empty.
			throw new Exception("No Properties");
		}
		
		for(int i=0;i<myNodeList.getLength();i++)
		{
			Node n = myNodeList.item(i);
			if((n.getNodeType() == Node.ELEMENT_NODE) &&
					(n.getNodeName().equalsIgnoreCase("property")))
			{
				parseProperty(n);				
			}
		}
	}
	
	/**
	 * Reads one property element. For each child element it takes the text of the element's first
	 * child node; elements with no children are skipped and unknown tags are ignored. A
	 * non-integer min or max throws NumberFormatException, which unwinds to readPropertiesFile and
	 * stops any remaining properties from being parsed.
	 */
	private void parseProperty(Node n) 
	{
		String name = "";
		String description = "";
		String type = "";
		String defaultVal = "";
		String group = "";
		int min = Integer.MIN_VALUE;
		int max = Integer.MAX_VALUE;
		boolean suppress = false;
		boolean editable = false;
		Vector choices = new Vector<String>();
		
		NodeList myNodeList = n.getChildNodes();
		for(int i=0;i<myNodeList.getLength();i++)
		{
			Node cn = myNodeList.item(i);
			switch(cn.getNodeType())
			{
				case Node.ELEMENT_NODE :
				{
					// Catches empty elements such as <default/>, whose child list has no first
					// item.
					if (cn.getChildNodes().item(0) == null)
					{
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("name"))
					{
						name = cn.getChildNodes().item(0).getNodeValue();
						name = name.trim();
						if(DEBUG) System.out.println("reading data for property: " + name);						
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("default"))
					{				
						defaultVal = cn.getChildNodes().item(0).getNodeValue();
						defaultVal = defaultVal.trim();
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("group"))
					{
						group = cn.getChildNodes().item(0).getNodeValue();
						group = group.trim();
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("type"))
					{
						type = cn.getChildNodes().item(0).getNodeValue();
						type = type.trim();
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("min"))
					{
						min = Integer.valueOf(cn.getChildNodes().item(0).getNodeValue()).intValue();
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("max"))
					{
						max = Integer.valueOf(cn.getChildNodes().item(0).getNodeValue()).intValue();
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("suppress"))
					{
						String str = cn.getChildNodes().item(0).getNodeValue();
						suppress = Boolean.valueOf(str).booleanValue();
						if(DEBUG) System.out.println("property name: " + name + " suppressed is " + suppress);
						break;
					}
					else if(cn.getNodeName().equalsIgnoreCase("choices"))
					{
						// Each choice child adds its trimmed text nodes to the list. An editable
						// child sets the flag, which is false unless present here, even though
						// AdvancedServerProperty itself defaults it to true.
						NodeList choiceList = cn.getChildNodes();
						for (int x=0; x<choiceList.getLength(); x++)
						{
							Node gcn = choiceList.item(x);
							if (gcn.getNodeName().equalsIgnoreCase("choice"))
							{
								if(gcn.getNodeType()== Node.ELEMENT_NODE)
								{
									NodeList ggcnl = gcn.getChildNodes();
									for (int z=0; z<ggcnl.getLength(); z++)
									{
										choices.add((ggcnl.item(z)).getNodeValue().trim());
										
									}
								}
							}
							else if (gcn.getNodeName().equalsIgnoreCase("editable"))
							{
								editable = true;
								String str = gcn.getChildNodes().item(0).getNodeValue();
								editable = Boolean.valueOf(str).booleanValue();
								if(DEBUG) System.out.println("property name: " + name + " editable is " + editable);
							}
						}
					}
					break;
				}					
			}						
		}	
		
		if (name != null)
		{
			// The description key is the name followed by Description.txt; for example, a property
			// named Foo looks up FooDescription.txt. A missing key gives a blank description.
			StringBuffer propertyTag = new StringBuffer(name);
			propertyTag.append("Description.txt");

			description = m_props.getProperty(propertyTag.toString());
			if(description != null)
			{
				if(DEBUG) System.out.println("Description: " + description);					
				AdvancedServerProperty prop = new AdvancedServerProperty(name, description, defaultVal, type, group, suppress, 
						choices, editable, min, max);
				m_all_props.add(prop);
			}
			else
			{
				AdvancedServerProperty prop = new AdvancedServerProperty(name, blankstring, defaultVal, type, group, suppress, 
						choices, editable, min, max);
				m_all_props.add(prop);
			}
		}
		if (group != null)
		{
			if (group.length() > 0)
			{
				// The Suppressed group is offered in the group list only when the server's
				// ShowSuppressed setting is true, matched with case ignored.
				if (ServerProperties.getBoolean(m_server, "ShowSuppressed") && 
						(group.equalsIgnoreCase("suppressed")))
				{
					m_group_list.addItem(group);
				}
				else if (!group.equalsIgnoreCase("Suppressed"))
				{
					m_group_list.addItem(group);			
				}
			}
		}
	}
	
	public Class getColumnClass(int c)
	{
	    // The column class is taken from row 0's value, or Object when there is none. Column 2
	    // yields Boolean, so that column renders as a check box.
	    Object value = getValueAt(0, c);
	    return (value == null) ? Object.class : value.getClass();
	}

	public int getColumnCount()
	{
		// The columns are name, value, a flag showing whether a value is set, and group.
		return 4;
	}
	
	public int getRowCount()
	{
		return m_displayed_props.size();
	}
	
	public String getColumnName(int col)
	{
		switch (col)
		{
			case 0:
				return m_props.getProperty("ServerProperty.txt");
			case 1:
				return m_props.getProperty("ServerValue.txt");
			case 2:
				return m_props.getProperty("SetColumnTitle.txt");
			case 3:
				return m_props.getProperty("GroupColumnTitle.txt");
			default:
				return "";
		}
	}
	
	public void setValueAt(Object value, int row, int col)
	{
		if (Boolean.getBoolean("sem.debug"))
		{
			System.out.println("In setValueAt: " + "value=" + value.toString().trim() + " row=" + row + " col=" + col);
		}
		// Only the value column is stored. The value is trimmed, and the cell-updated event fires
		// for any column.
		if (col == 1)
		{
			AdvancedServerProperty displayedProp = (AdvancedServerProperty)m_displayed_props.get(row);
			// Set the value in the displayed property, then, if that property exists in all props, set the
			// corresponding value in all props
			displayedProp.setValue(value.toString().trim());			

			int allPropsIndex = displayedProp.getTableIndex();
			// getTableIndex returns -1 when the name is not in m_all_props, which skips the second
			// update. For loaded rows, both lists hold the same object, so the second update
			// writes the same value again.
			if (allPropsIndex >= 0)
			{
				AdvancedServerProperty prop = (AdvancedServerProperty)m_all_props.get(displayedProp.getTableIndex(displayedProp.getName()));
				prop.setValue(value.toString().trim());
				if (Boolean.getBoolean("sem.debug"))
				{
					System.out.println("In setValueAt: " + "value=" + value.toString().trim() + " row=" + allPropsIndex + " col=" + col);
				}
			}						
		}
		fireTableCellUpdated(row,col);
	}
	
	public Object getValueAt(int row, int col)
	{
		if (m_displayed_props != null)
		{
			// Rows past the end return null. With no rows, getColumnClass therefore falls back to
			// Object.
			if ((m_displayed_props.size() > 0) && (row < m_displayed_props.size()))
			{
				switch (col)
				{
					case 0:
						return ((AdvancedServerProperty)m_displayed_props.get(row)).getName();
					case 1:
						return ((AdvancedServerProperty)m_displayed_props.get(row)).getValue();
					case 2:
						// True when the value is non-null and not blank after trimming, which is
						// why getColumnClass reports Boolean for this column.
						if ((((AdvancedServerProperty)m_displayed_props.get(row)).getValue() != null) &&
								(((AdvancedServerProperty)m_displayed_props.get(row)).getValue().trim().length() > 0))
						{
							return new Boolean(true);							
						}
						else
						{
							return new Boolean(false);
						}
					case 3:
						return ((AdvancedServerProperty)m_displayed_props.get(row)).getGroup();					
				}
				return null;
			}
			else
			{
				return null;
			}				
		}
		else
		{
			return null;
		}
	}

	
	public boolean isCellEditable(int row, int col)
	{
		// Only column 1 is editable, and only for properties whose XML entry did not mark them
		// suppressed.
		if ((col == 0) || (col == 2) || (col == 3))
		{
			return false;
		}
		else if (col == 1)
		{
			AdvancedServerProperty asp = (AdvancedServerProperty)m_displayed_props.get(row);
			if (asp.isSuppressed())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}

	}
	
	/**
	 * getTotalRowCount, getPropertyNameAt, getPropertyValueAt and getDefaultValAt index into
	 * m_all_props in name order, not into the displayed rows.
	 */
	public int getTotalRowCount()
	{
		return m_all_props.size();		
	}
	
	public String getPropertyNameAt(int row)
	{
		AdvancedServerProperty one = (AdvancedServerProperty)m_all_props.get(row);			
		return one.getName().trim();
	}
	
	public String getPropertyValueAt(int row)
	{
		AdvancedServerProperty one = (AdvancedServerProperty)m_all_props.get(row);			
		return one.getValue();
	}
	
	public void printAllProperties()
	{
		for (int i=0; i < m_all_props.size(); i++)
		{
			AdvancedServerProperty one = (AdvancedServerProperty)m_all_props.get(i);
			one.printMe();
		}		
	}
	
	public String getDefaultValAt(int row)
	{
		return ((AdvancedServerProperty)m_all_props.get(row)).getDefaultVal();
	}
	
	/**
	 * getPropertyName and the methods that follow it index into the displayed rows instead.
	 */
	public String getPropertyName(int row)
	{
		return ((AdvancedServerProperty)m_displayed_props.get(row)).getName();
	}
	
	public String getDescription(int row)
	{
		return ((AdvancedServerProperty)m_displayed_props.get(row)).getDescription();
	}
	
	/**
	 * Each type predicate compares the Class returned by getType. Untyped properties yield null,
	 * so every predicate returns false for them.
	 */
	public boolean isTableURIValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == TableURI.class)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isChoice(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == Choice.class)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}

	public int getMax(int row)
	{
		// Bounds apply only to integer-typed properties; any other type reports the full int
		// range.
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == int.class)
		{
			return ((AdvancedServerProperty)m_displayed_props.get(row)).getMax();
		}
		else
		{
			// Paired with getMin below, which falls back to Integer.MIN_VALUE in the same way.
			return Integer.MAX_VALUE;
		}
	}
	
	public int getMin(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == int.class)
		{
			return ((AdvancedServerProperty)m_displayed_props.get(row)).getMin();
		}
		else
		{
			return Integer.MIN_VALUE;
		}
	}
	
	public String getDefaultVal(int row)
	{
		return ((AdvancedServerProperty)m_displayed_props.get(row)).getDefaultVal();
	}
	
	public Vector getChoices(int row)
	{
		// Returns null for properties that are not choice-typed, even when the XML listed choices
		// for them.
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == Choice.class)
		{
			return ((AdvancedServerProperty)m_displayed_props.get(row)).getChoices();
		}
		else
		{
			return null;
		}
	}
	
	public boolean isChoiceEditable(int row)
	{
		if ((((AdvancedServerProperty)m_displayed_props.get(row)).getType() == Choice.class) && ((((AdvancedServerProperty)m_displayed_props.get(row)).isEditableChoice())))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isJDBCDriverValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == JDBCDriver.class)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}

	public boolean isPasswordValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == Password.class)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}
	
	public boolean isEmailAddressValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == EmailAddress.class)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}

	public boolean isBooleanOverrideValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == BooleanOverride.class)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}

	public boolean isBooleanValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == boolean.class)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}
	
	public boolean isIntegerValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == int.class)
		{
			return true;
		}
		else
		{
			return false;
		}		
	}
	
	public boolean isStringValue(int row)
	{
		if (((AdvancedServerProperty)m_displayed_props.get(row)).getType() == String.class)
		{
			return true;
		}
		else
		{
			return false;
		}	
	}
	
	private void addDisplayedProperty(AdvancedServerProperty item)
	{
		// DisableJDBCExplorer, matched with case ignored, is never shown as a row, though it stays
		// in m_all_props.
		if (!item.m_name.equalsIgnoreCase("DisableJDBCExplorer"))
			m_displayed_props.add(item);	
	}
	
	private void deleteDisplayedProperty(AdvancedServerProperty item)
	{
		m_displayed_props.remove(item);
	}
	
	public boolean deleteProperty(String name, int row)
	{
		if(DEBUG) System.out.println("in PropertiesParameterModel, delete property: " + name + " in row " + row);
		// Returns false when row is beyond the row count; otherwise row is used only in the
		// deleted-rows event.
		if(row > getRowCount())
		{
			return false;
		}
		if((name != null) && (name.trim().length() != 0))
		{
			for(int i = 0; i < m_all_props.size(); i++)
			{
				// Names are matched exactly and case-sensitively, and each match is removed from
				// both lists.
				if(( (AdvancedServerProperty) m_all_props.get(i)).getName().equals(name.trim()))
				{
					AdvancedServerProperty removed_this = ((AdvancedServerProperty)m_all_props.remove(i));
					deleteDisplayedProperty(removed_this);
				}
			}			
			// When the last row goes, resetTableModel only clears the displayed list.
			if(getRowCount() == 0)
			{
				resetTableModel();
			}
		    // fireTableDataChanged also re-sorts m_all_props before notifying listeners.
		    fireTableRowsDeleted(row, row);
			fireTableDataChanged();
			return true;
		}		
		return false;
	}
	
	/**
	 * Adds an empty-valued property unless one with the same exact name exists. The new row is
	 * shown regardless of which group is selected, and it gets an email type only when its name
	 * carries the PossibleFrom or PossibleReplyTo prefix.
	 */
	public boolean addProperty(String name)
	{
		boolean dup = false;
		if((name != null) && (name.trim().length() != 0))
		{
			AdvancedServerProperty newOne = new AdvancedServerProperty(name.trim(), "");
			for(int i = 0; i < m_all_props.size(); i++)
			{
				if(((AdvancedServerProperty) m_all_props.get(i)).getName().equals(name.trim()))
				{
					dup = true;
				} 				
			}
			if(!dup)
			{
				if ((name.startsWith("PossibleFrom")) || (name.startsWith("PossibleReplyTo")))
				{
					newOne.setType(emailaddress);
				}
				addDisplayedProperty(newOne);
				// This override only sorts the displayed rows, so the new row lands in name order
				// before the full-table refresh on the next line.
				fireTableRowsInserted(getRowCount(), getRowCount());
				m_all_props.add(newOne);
				fireTableDataChanged();
				return true;
			}
		}
		return false;
	}
	
	public Vector getGroupList()
	{
		return m_group_list.getGroupList();
	}
	
	/**
	 * Ordered list of group labels. The first two entries are always the "all" label and the "no
	 * group" label, and count is the next insert position, kept equal to the list size.
	 */
	private class GroupList
	{
		private int count = 0;
		private Vector group_list;
		
		public GroupList()
		{
			resetGroupList();
		}
		
		public boolean addItem(String str)
		{
			boolean found = false;
			
			if((str != null) && (str.trim().length() > 0))
			{
				StringBuffer strbuff = new StringBuffer("PropertyGroup.");
				strbuff.append(str);
				strbuff.append(".txt");
				
				for(int i=0; i < group_list.size(); i++)
				{
					// Duplicates are detected by comparing localized labels with case ignored, so
					// two group names that map to the same label collapse into one entry.
					if(group_list.get(i).toString().equalsIgnoreCase(m_props.getProperty(strbuff.toString())))
					{
						found = true;
					}				
				}
				if(!found)
				{
					group_list.add(count++, m_props.getProperty(strbuff.toString()));
					return true;
				}
			}
			return false;
		}
		
		public Vector getGroupList()
		{
			return group_list;
		}
		
		public void resetGroupList()
		{
			count = 0;
			group_list = new Vector<String>();
			group_list.add(count++, m_props.getProperty("DisplayAll.txt"));
			group_list.add(count++, m_props.getProperty("NoGroup.txt"));
		}
		
		public int size()
		{
			return count;
		}
	}
		
	/**
	 * Holds one property. Its live value is stored in a one-entry Properties table keyed by the
	 * property's name, and getValue reads from there; m_value mirrors it. Ordering is by name with
	 * case ignored.
	 */
	private class AdvancedServerProperty implements Comparable
	{
		private Properties property = new Properties();
		private String m_name = "";
		private String m_description = "";
		private String m_defaultVal = "";
		private String m_value = "";
		private String m_type = "";
		private String m_group = "";
		private boolean m_suppress = false;
		private boolean m_editableChoice = true;
		private Vector m_choices = new Vector<String>();
		private int m_min = Integer.MIN_VALUE;
		private int m_max = Integer.MAX_VALUE;
		
		/**
		 * Used for properties not described in the XML: the group stays empty and the type stays
		 * empty, so getType returns null until setType is called.
		 */
		public AdvancedServerProperty(String name, String value)
		{
			m_name = name;
			m_value = value;
			property.setProperty(m_name, m_value);
		}
		
		/**
		 * The value starts empty and is filled later by setValue from the server value or from the
		 * default.
		 */
		public AdvancedServerProperty(String name, String description, String defaultVal, String type,
				String group, boolean suppress, Vector choices, boolean editable, int min, int max)
		{
			m_name = name.trim();
			m_description = description.trim();
			m_defaultVal = defaultVal.trim();
			m_value = "";
			m_type = type.trim();
			this.setGroup(group.trim());
			m_suppress = suppress;	
			m_editableChoice = editable;
			this.setMin(min);
			this.setMax(max);
			property.setProperty(m_name, m_value);
			m_choices = choices;
		}
		
		public AdvancedServerProperty(String name, String description, String value, String defaultVal, String type,
				String group, boolean suppress, Vector choices, boolean editable, int min, int max)
		{
			m_name = name.trim();
			m_description = description.trim();
			m_defaultVal = defaultVal.trim();
			m_value = value.trim();
			m_type = type.trim();
			this.setGroup(group.trim());
			m_suppress = suppress;
			m_editableChoice = editable;
			m_choices = choices;
			this.setMin(min);
			this.setMax(max);
			property.setProperty(m_name, m_value);
		}
		
		public Vector getChoices()
		{
			return m_choices;
		}
		
		public int getTableIndex()
		{
			return getTableIndex(getName());				
		}
		
		/**
		 * Linear search of m_all_props by exact, case-sensitive name; returns -1 when there is no
		 * match.
		 */
		public int getTableIndex(String name)
		{
			for (int i=0; i < m_all_props.size(); i++)
			{
				if (((AdvancedServerProperty)m_all_props.get(i)).getName().equals(name.trim()))
				{
					return i;
				}					
			}
			return -1;
		}
		
		private void printMe()
		{
			System.out.println("name: " + getName());
			System.out.println("description: " + getDescription());
			System.out.println("default value: " + getDefaultVal());
			System.out.println("value : " + getValue());
			System.out.println("type: " + getType());
			System.out.println("group: " + getGroup());
			System.out.println("suppress : " + isSuppressed());
			System.out.println("editableChoice: " + isEditableChoice());
			System.out.println("min: " + getMin());
			System.out.println("max: " + getMax());
		}
		
		private boolean containsKey(String key)
		{
			return property.containsKey(key);
		}
		
		private boolean isSuppressed()
		{
			return m_suppress;
		}
		
		public int getMin()
		{
			return m_min;
		}
		
		private void setMin(int val)
		{
			m_min = val;
		}
		
		public int getMax()
		{
			return m_max;
		}
		
		private void setMax(int val)
		{
			m_max = val;
		}
		
		private String getGroup()
		{
			return m_group;
		}
		
		/**
		 * Stores the localized label rather than the raw name, falling back to the raw name. For
		 * example, Mail looks up PropertyGroup.Mail.txt and keeps Mail if that key is missing.
		 */
		private void setGroup(String group)
		{
			StringBuffer strbuff = new StringBuffer("PropertyGroup.");
			strbuff.append(group);
			strbuff.append(".txt");
			m_group = m_props.getProperty(strbuff.toString(), group);		
		}
		
		private String getName()
		{
			return m_name;
		}
		
		private String getDescription()
		{
			return m_description;
		}
		
		private String getDefaultVal()
		{
			return m_defaultVal;
		}
		
		private String getValue()
		{
			// Reads from the Properties table, not from m_value, so setValue must keep both in
			// step.
			return property.getProperty(getName());
		}
		private void setValue(String value)
		{
			m_value = value;
			property.setProperty(m_name, value);
		}
		
		private void setType(String type)
		{
			m_type = type;
		}
		
		/**
		 * Maps the type tag to a marker class for the predicates of the outer class; an empty or
		 * unrecognized tag returns null.
		 */
		private Class getType()
		{		
			if(m_type.equalsIgnoreCase(stringstring))
			{
				return String.class;
			}
			else if(m_type.equalsIgnoreCase(intstring))
			{
				return int.class;
			}
			else if(m_type.equalsIgnoreCase(booloverridestring))
			{
				return BooleanOverride.class;
			}
			else if(m_type.equalsIgnoreCase(jdbcdriverstr))
			{
				return JDBCDriver.class;
			}
			else if(m_type.equalsIgnoreCase(password))
			{
				return Password.class;
			}
			else if(m_type.equalsIgnoreCase(emailaddress))
			{
				return EmailAddress.class;
			}
			else if(m_type.equalsIgnoreCase(tableuristr))
			{
				return TableURI.class;
			}
			else if(m_type.equalsIgnoreCase(boolstring))
			{
				return boolean.class;
			}
			else if(m_type.equalsIgnoreCase(choice))
			{
				return Choice.class;
			}
			else
			{
				return null;
				
			}
		}
		
		private boolean isEditableChoice()
		{
			return m_editableChoice;
		}
		
		public int compareTo(Object arg0)
		{
			String compareMe = ((AdvancedServerProperty)arg0).getName();
			return getName().compareToIgnoreCase(compareMe);
		}
	}
	
	/**
	 * Within the shown code, this class and the marker classes below are used only as Class
	 * objects that getType returns and the type predicates compare.
	 */
	private class Password
	{
		private String m_value = "";
		
		public Password(String value)
		{
			init(value);
		}
		
		private void init(String str)
		{
			m_value = str;		
		}
		
		public String toString()
		{
			return m_value;
		}
	}
	
	private class EmailAddress
	{
		private String m_value = "";
		
		public EmailAddress(String value)
		{
			init(value);
		}
		
		private void init(String str)
		{
			m_value = str;		
		}
		
		public String toString()
		{
			return m_value;
		}
	}
	
	private class JDBCDriver
	{
		private String m_value = "";

		public JDBCDriver(String value)
		{
			init(value);
		}
		
		private void init(String str)
		{
			m_value = str;		
		}
		
		public String toString()
		{
			return m_value;
		}
	}
	
	private class TableURI
	{
		private String m_value = "";
		
		public TableURI(String value)
		{
			init(value);
		}
		
		private void init(String str)
		{
			m_value = str;		
		}
		
		public String toString()
		{
			return m_value;
		}
	}

	private class Choice
	{		
		public Choice()
		{
			// empty constructor
		}				
	}
	
	private class BooleanOverride
	{		
		private String m_value = "";
		
		public BooleanOverride()
		{
			// empty constructor
		}		
		
		public BooleanOverride(boolean value)	
		{
			init(Boolean.valueOf(value).toString());
		}

		/**
		 * Stores the value only when it is true or false, with case ignored; any other text leaves
		 * the value empty.
		 */
		public BooleanOverride(String value)	
		{
			if(value != null && value.length() != 0)
			{
				if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase(""))
				{
					init(value);
				}
			}
		}
		
		private void init(String str)
		{
			m_value = str;		
		}		

		public String toString()
		{
			return m_value;
		}			
	}

	/**
	 * Only sorts the displayed properties; no table event is fired.
	 */
	public void fireTableRowsInserted(int startrow, int endrow)
	{
		Collections.sort(m_displayed_props);
	}
	/**
	 * Re-sorts m_all_props before notifying listeners, so the index-based accessors see name order
	 * after every change; m_displayed_props is not sorted here.
	 */
	public void fireTableDataChanged()
	{
		Collections.sort(m_all_props);
		super.fireTableDataChanged();
	}
}
