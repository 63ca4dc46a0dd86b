package com.ralnoro.xsl.editor;

import java.awt.BorderLayout;
import java.io.StringReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shows the structure of an XML text as a tree: one node per element, labelled with its name and
 * attributes, and one per non-blank text. Text that does not parse leaves the tree empty.
 */
public class XMLPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private JTree m_tree = new JTree( new DefaultTreeModel( new DefaultMutableTreeNode( "" ) ) );

	public XMLPanel()
	{
		m_tree.setRootVisible( false );
		m_tree.setShowsRootHandles( true );
		setLayout( new BorderLayout() );
		add( "Center", new JScrollPane( m_tree ) );
	}

	public void setXml( String xml )
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode( "" );
		try
		{
			if ( xml != null && xml.trim().length() > 0 )
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware( true );
				org.w3c.dom.Document doc = factory.newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
				addNode( root, doc.getDocumentElement() );
			}
		}
		catch( Exception e )
		{
			root.removeAllChildren();
		}
		m_tree.setModel( new DefaultTreeModel( root ) );
		// open the first two levels
		for ( int i = 0; i < m_tree.getRowCount() && i < 50; i++ )
		{
			if ( m_tree.getPathForRow( i ).getPathCount() <= 2 )
				m_tree.expandRow( i );
		}
	}

	private void addNode( DefaultMutableTreeNode parent, Node n )
	{
		if ( n.getNodeType() == Node.ELEMENT_NODE )
		{
			StringBuffer label = new StringBuffer( n.getNodeName() );
			NamedNodeMap attrs = n.getAttributes();
			for ( int i = 0; attrs != null && i < attrs.getLength(); i++ )
			{
				Node a = attrs.item( i );
				label.append( ' ' ).append( a.getNodeName() ).append( "=\"" ).append( a.getNodeValue() ).append( '"' );
			}
			DefaultMutableTreeNode node = new DefaultMutableTreeNode( label.toString() );
			parent.add( node );
			NodeList children = n.getChildNodes();
			for ( int i = 0; i < children.getLength(); i++ )
				addNode( node, children.item( i ) );
		}
		else if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE )
		{
			String text = n.getNodeValue().trim();
			if ( text.length() > 0 )
				parent.add( new DefaultMutableTreeNode( text ) );
		}
	}
}
