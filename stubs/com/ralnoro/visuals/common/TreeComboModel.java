// Stand-in for the maker's visuals library (not available): offers the nodes of a tree as the items of a combo box, drawn indented like the tree.
package com.ralnoro.visuals.common;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The items are the tree's DefaultMutableTreeNodes in tree order (the root only when the tree
 * shows it). Each is drawn by the tree's own cell renderer, indented by its depth in the list.
 */
public class TreeComboModel extends DefaultComboBoxModel implements ListCellRenderer {

	private static final long serialVersionUID = 1L;

	/** Pixels of indent per tree level. */
	protected static final int INDENT = 16;

	protected JTree m_tree;

	public TreeComboModel(JTree tree) {
		super();
		m_tree = tree;
		Object root = tree.getModel().getRoot();
		if (root instanceof DefaultMutableTreeNode) {
			Enumeration nodes = ((DefaultMutableTreeNode) root).preorderEnumeration();
			while (nodes.hasMoreElements()) {
				Object node = nodes.nextElement();
				if (node != root || tree.isRootVisible())
					addElement(node);
			}
		}
	}

	/** Choosing an item selects its node in the tree too, so the tree's selection names the choice. */
	public void setSelectedItem(Object item) {
		if (item instanceof DefaultMutableTreeNode)
			m_tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) item).getPath()));
		super.setSelectedItem(item);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		TreeCellRenderer renderer = m_tree.getCellRenderer();
		boolean leaf = m_tree.getModel().isLeaf(value);
		Component c = renderer.getTreeCellRendererComponent(m_tree, value, isSelected, true, leaf,
				index, cellHasFocus);
		if (c instanceof JComponent) {
			int level = 0;
			// The box itself (index -1) shows the chosen item without indent.
			if (index >= 0 && value instanceof DefaultMutableTreeNode) {
				level = ((DefaultMutableTreeNode) value).getLevel();
				if (!m_tree.isRootVisible())
					level--;
			}
			((JComponent) c).setBorder(BorderFactory.createEmptyBorder(1, level * INDENT, 1, 0));
		}
		return c;
	}
}
