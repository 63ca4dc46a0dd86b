package com.ralnoro.email.client.config;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that carries a configuration panel and the name shown for it.
 */
public class TabberTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;
	private JPanel m_panel = null;
	private String m_name = null;
	/**
	 * The name is the label the tree renders. TabberTree also matches it against the saved
	 * selection text.
	 */
	public TabberTreeNode(JPanel panel,String name)
	{
		m_panel = panel;
		m_name = name;
	}
	public JPanel getPanel()
	{
		return m_panel;
	}
	@Override
	public String toString()
	{
		return m_name;
	}

}
