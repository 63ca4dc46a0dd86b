/*
 * Shows a single introductory label, with text read from the client properties, as a wizard page.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;

public class GridIntro extends WAPropertyTab {

    private static final long serialVersionUID = 1L;
    private JLabel m_text;

    private Properties m_props = null;

    public GridIntro() {
        super();
        // Must be loaded before initialize reads the label text, because the field starts null.
        m_props = EmailServerClientUtils.getProperties();
        initialize();
        layoutWidgets();
    }

    protected void initialize() {
        m_text = new JLabel(m_props.getProperty("ConfigGridIntro.txt"));
    }

    protected void layoutWidgets() {
        GridBagConstraints constraints = new GridBagConstraints();

        setLayout(new GridBagLayout());

        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        // The label is anchored at the top of its cell, and the 150 pixel bottom inset leaves
        // space below it, keeping the text toward the top.
        constraints.insets = new Insets(10, 10, 150, 10);
        add(m_text, constraints);

    }

}
