// Stand-in for the maker's servlet tag-bean library (not available): a tree node with the label, link and images an HTML tree shows.
package com.ralnoro.servlet.tbeans.models;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 1L;

    private String m_text;
    private String m_name;
    private String m_title;
    private String m_url;
    private String m_target;
    private String m_default_image;
    private String m_expanded_image;
    private String m_disabled_image;
    private boolean m_enabled = true;
    private boolean m_expanded = false;

    public TreeNode() {
    }

    public String getText() { return m_text; }
    public void setText(String text) { m_text = text; }

    public String getName() { return m_name; }
    public void setName(String name) { m_name = name; }

    public String getTitle() { return m_title; }
    public void setTitle(String title) { m_title = title; }

    public String getURL() { return m_url; }
    public void setURL(String url) { m_url = url; }

    public String getTarget() { return m_target; }
    public void setTarget(String target) { m_target = target; }

    public String getDefaultImage() { return m_default_image; }
    public void setDefaultImage(String image) { m_default_image = image; }

    public String getExpandedImage() { return m_expanded_image; }
    public void setExpandedImage(String image) { m_expanded_image = image; }

    public String getDisabledImage() { return m_disabled_image; }
    public void setDisabledImage(String image) { m_disabled_image = image; }

    public boolean isEnabled() { return m_enabled; }
    public void setEnabled(boolean enabled) { m_enabled = enabled; }

    public boolean isExpanded() { return m_expanded; }
    public void setExpanded(boolean expanded) { m_expanded = expanded; }
}
