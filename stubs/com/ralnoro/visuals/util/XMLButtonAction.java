// Stand-in for the maker's visuals.util library (not available): sends a fixed command to the command listeners of a menu bar.
package com.ralnoro.visuals.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that sends its command, as an XMLCommandEvent, to the
 * XMLCommandListeners of a menu bar, as if an item of that bar was chosen.
 */
public class XMLButtonAction implements ActionListener
{
    private XMLMenuBar m_menuBar;
    private String m_command;

    public XMLButtonAction(XMLMenuBar menuBar, String command)
    {
        m_menuBar = menuBar;
        m_command = command;
    }

    public void actionPerformed(ActionEvent e)
    {
        m_menuBar.fireCommand(m_command);
    }
}
