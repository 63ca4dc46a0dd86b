/*
 * An editable combo box that remembers recently entered text between sessions through
 * java.util.prefs. The constructor reads up to m_memory values from a preferences node named by
 * the key, under keys "1", "2" and so on, and skips blank and duplicate values. saveText rewrites
 * that node with the current text first, followed by the existing items. Every updateUI call ends
 * in resizeComboPopup, which widens the popup to fit its widest item, capped by setMaxWidth.
 */
package com.ralnoro.visuals.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboPopup;

public class SmartComboBox extends JComboBox {
	private static final long serialVersionUID = 1L;
	private String m_key="";
    private int m_memory=1;
    private Preferences m_prefs;
    private int m_max_size = -1;
    
    public void setMaxWidth(int size) {
        m_max_size = size;
    }
    
    public int getMaxWidth() {
        return m_max_size;
    }
    
    public SmartComboBox(String key,int memory) {
        super();
        m_prefs = Preferences.userNodeForPackage(getClass());
        setEditable(true);
        m_key = key;
        m_memory = memory;
        // A memory of -9999 turns off saving in saveText; the load loop below then runs zero
        // times.
        if(m_memory==-9999)
            updateUI();
        // A memory of -1 reads the SmartComboBoxMemory system property, defaulting to 10. If
        // parsing fails, m_memory stays -1 and nothing is loaded.
        if(m_memory==-1) {
            try {
                m_memory = Integer.parseInt(System.getProperties().getProperty("SmartComboBoxMemory","10"));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        try {
            Preferences node = m_prefs.node(m_key);
            for(int i=0; i<m_memory;i++) {
                String v = (String)node.get(Integer.toString(i+1),null);
                // An item equal to one already listed is skipped, so the current text that
                // saveText also stores among the items appears only once after reload.
                if((v!=null) && (v.trim().length()!=0)) {
                    if(!containsItem(v))
                        addItem(v);
                }
            }
            updateUI();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public boolean containsItem(String item) {
        for(int i=0; i<getItemCount(); i++) {
            Object v = getItemAt(i);
            // The match is an exact, case-sensitive comparison of toString values.
            if(v.toString().equals(item))
                return true;
        }
        return false;
    }
    public String getText() {
        try {
            // A null selection throws here and is reported as "".
            return getSelectedItem().toString();
        } catch(Exception e) {
            return "";
        }
    }
    public void setText(String t) {
        setSelectedItem(t);
    }
    public void setSelectionStart(int start) {
    }
    public void setSelectionEnd(int end) {
    }
    public void setPreferredSize(Dimension d) {
        super.setPreferredSize(d);
        updateUI();
    }
    public void saveText() {
        if(m_memory==-9999)
            return;
        try {
            Preferences node = m_prefs.node(m_key);
            // The node is dropped first so that keys left from a longer earlier history do not
            // survive. For example, with memory 10, key "1" gets the current text and keys "2" to
            // "10" get the first 9 items.
            node.removeNode();
            m_prefs.flush();
        } catch(Exception e) {
        }
        try {
            Preferences node = m_prefs.node(m_key);
            node.put(Integer.toString(1),getText());
            for(int i=0;i<getItemCount() && i<(m_memory-1);i++) {
                Object o= getItemAt(i);
                node.put(Integer.toString(i+2),o.toString());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public void updateUI() {
        super.updateUI();
        resizeComboPopup();
    }
        
    private void resizeComboPopup() {
        FontMetrics fm = getFontMetrics(getFont());
        BasicComboPopup popup = (BasicComboPopup)getUI().getAccessibleChild(this, 0);
        if (popup == null) {
            return;
        }
        // The width starts at the box's preferred width and grows to the widest item text.
        int size = (int)getPreferredSize().getWidth();
        for (int i=0; i<getItemCount(); i++) {
            String itemText = (String)getItemAt(i);
            if(size<fm.stringWidth(itemText))
                size = fm.stringWidth(itemText);
        }
        Component comp = popup.getComponent(0);
        JScrollPane scrollpane = null;
        int offset=0;
        if(comp instanceof JScrollPane) {
            scrollpane = (JScrollPane)comp;
            if(scrollpane.getVerticalScrollBar().isVisible()) {
                offset += scrollpane.getVerticalScrollBar().getWidth();
            }
        }
        // The cap limits only the text width; the scrollbar width is added after it.
        if(m_max_size!=-1)
            size=Math.min(size,m_max_size);
        popup.setPreferredSize(
            new Dimension(size+offset, popup.getPreferredSize().height)
        );
        popup.setLayout(new BorderLayout());
        popup.add(comp, BorderLayout.CENTER);
    }
}
