/*
 * Provides an editable combo box that remembers entered values in user Preferences under a per-key
 * node. It reloads them as items when built and writes them back in saveText. Its popup is widened
 * to fit the longest item each time updateUI runs.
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

public class SmartComboBox extends JComboBox
{

	private static final long serialVersionUID = 1L;
	private String m_key = "";
	private int m_memory = 1;
	private Preferences m_prefs = Preferences.userNodeForPackage(getClass());
	private int m_max_size=-1;
	public void setMaxWidth(int size)
	{
		m_max_size = size;
	}
	public int getMaxWidth()
	{
		return m_max_size;
	}
	public SmartComboBox(String key, int memory)
	{
		// memory of -9999 means do not store values
		setEditable(true);
		m_key = key;
		m_memory = memory;
		if (m_memory == -9999)
		{
			updateUI();
		}
		// A memory of -1 takes the count from the SmartComboBoxMemory system property, default 10.
		if (m_memory == -1)
		{
			try
			{
				m_memory = Integer.parseInt(System.getProperties().getProperty(
						"SmartComboBoxMemory", "10"));
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		try
		{
			Preferences node = m_prefs.node(m_key);
			// History values sit under keys 1 to memory; blank and duplicate values are skipped,
			// and with -9999 the loop does not run.
			for (int i = 0; i < m_memory; i++)
			{
				String v = node.get(Integer.toString(i + 1), null);
				if (v != null && v.trim().length() != 0)
				{
					if (!containsItem(v))
						addItem(v);
				}
			}
			updateUI();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public boolean containsItem(String item)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			Object v = getItemAt(i);
			if (v.toString().equals(item))
				return true;
		}

		return false;
	}

	public String getText()
	{
		try
		{
			return getSelectedItem().toString();
		}
		catch (Exception exception)
		{
			return "";
		}
	}

	public void setText(String t)
	{
		setSelectedItem(t);
	}

	public void setSelectionStart(int start)
	{
	}

	public void setSelectionEnd(int end)
	{
	}

	public void setPreferredSize(Dimension d)
	{
		super.setPreferredSize(d);
		updateUI();
	}

	public void saveText()
	{
		if (m_memory == -9999) // do not store values
			return;
		try
		{
			Preferences node = m_prefs.node(m_key);
			// The old node is removed and flushed before rewriting, so no entries from a larger
			// earlier history remain.
			node.removeNode();
			m_prefs.flush();
		}
		catch (Exception exception)
		{
		}
		try
		{
			Preferences node = m_prefs.node(m_key);
			// Key 1 holds the current text and keys 2 to memory hold the leading items; for
			// example, memory 3, items a, b, c and text x store 1=x, 2=a, 3=b.
			node.put(Integer.toString(1), getText());
			for (int i = 0; i < getItemCount() && i < m_memory - 1; i++)
			{
				Object o = getItemAt(i);
				node.put(Integer.toString(i + 2), o.toString());
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	public void updateUI()
	{
		super.updateUI();
		resizeComboPopup();
	}
	private void resizeComboPopup()
	{
		FontMetrics fm = getFontMetrics(getFont());
		BasicComboPopup popup = (BasicComboPopup)getUI().getAccessibleChild(
				this, 0);
		if (popup == null)
			return;
		int size = (int)getPreferredSize().getWidth();
		for (int i = 0; i < getItemCount(); i++)
		{
			// Every item must be a String here, or the cast throws.
			String str = (String)getItemAt(i);
			if (size < fm.stringWidth(str))
				size = fm.stringWidth(str);
		}

		Component comp = popup.getComponent(0);
		JScrollPane scrollpane = null;
		int offset = 0;
		if (comp instanceof JScrollPane)
		{
			scrollpane = (JScrollPane)comp;
			if (scrollpane.getVerticalScrollBar().isVisible())
				offset += scrollpane.getVerticalScrollBar().getWidth();
		}
		// The cap applies before the scrollbar width is added; for example, preferred width 120,
		// widest item 200 and max 150 give 150 plus the scrollbar width.
		if (m_max_size != -1)
			size = Math.min(size, m_max_size);
		popup.setPreferredSize(new Dimension(size + offset, popup
				.getPreferredSize().height));
		popup.setLayout(new BorderLayout());
		popup.add(comp, "Center");
	}
}
