// Stand-in for the maker's servlet tag-bean library (not available): writes a tree of TreeNodes as nested HTML lists.
package com.ralnoro.servlet.tbeans.html;

import com.ralnoro.servlet.tbeans.models.TreeNode;

import java.io.IOException;
import java.io.Writer;

import javax.swing.tree.DefaultTreeModel;

public class TreeView {
    private String m_name;
    private DefaultTreeModel m_model = null;
    private int m_node_loading = Integer.MAX_VALUE;
    private boolean m_using_url_links = true;

    public TreeView(String name) {
        m_name = name;
    }

    public void setModel(DefaultTreeModel model) {
        m_model = model;
    }

    /**
     * Levels below the root whose children are written even when their node is not expanded;
     * expanded nodes always show their children. By default the whole tree is written.
     * Children are asked for only where they are written, so nodes that load them lazily stay unloaded elsewhere.
     */
    public void setNodeLoading(int levels) {
        m_node_loading = levels;
    }

    /** When false, node URLs are not made into links: labels are plain text. */
    public void setUsingURLLinks(boolean b) {
        m_using_url_links = b;
    }

    /**
     * Writes the tree as a list whose id is the view's name. A root without text is not shown
     * itself: its children are the top level.
     */
    public void write(Writer out) throws IOException {
        out.write("<ul class=\"tree\" id=\"" + escape(m_name) + "\">\n");
        if (m_model != null) {
            TreeNode root = (TreeNode)m_model.getRoot();
            if (root.getText() == null)
                writeChildren(out, root, 0);
            else
                writeNode(out, root, 0);
        }
        out.write("</ul>\n");
    }

    private void writeChildren(Writer out, TreeNode node, int depth) throws IOException {
        for (int i = 0; i < node.getChildCount(); i++)
            writeNode(out, (TreeNode)node.getChildAt(i), depth);
    }

    private void writeNode(Writer out, TreeNode node, int depth) throws IOException {
        boolean open = (node.isExpanded() || depth < m_node_loading) && node.getChildCount() > 0;

        out.write("<li");
        if (node.getName() != null)
            out.write(" data-name=\"" + escape(node.getName()) + "\"");
        out.write(">");

        String image = node.getDefaultImage();
        if (!node.isEnabled() && node.getDisabledImage() != null)
            image = node.getDisabledImage();
        else if (open && node.getExpandedImage() != null)
            image = node.getExpandedImage();
        if (image != null)
            out.write("<img src=\"" + escape(image) + "\" alt=\"\"> ");

        String title = node.getTitle() == null ? "" : " title=\"" + escape(node.getTitle()) + "\"";
        String text = node.getText() == null ? "" : escape(node.getText());
        if (m_using_url_links && node.isEnabled() && node.getURL() != null) {
            String target = node.getTarget() == null ? "" : " target=\"" + escape(node.getTarget()) + "\"";
            out.write("<a href=\"" + escape(node.getURL()) + "\"" + target + title + ">" + text + "</a>");
        } else {
            out.write("<span" + title + ">" + text + "</span>");
        }

        if (open) {
            out.write("\n<ul>\n");
            writeChildren(out, node, depth + 1);
            out.write("</ul>\n");
        }
        out.write("</li>\n");
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
