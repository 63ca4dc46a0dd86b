package com.ralnoro.email.client;

import com.ralnoro.email.server.BulkEmailUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * Combo box for selecting available time zones
 */
public class ZoneCombo extends JComboBox
{
  private static final long serialVersionUID = 1L;
    private Hashtable ht = null;
    
    public ZoneCombo()
    {
       Vector v = BulkEmailUtils.getZonesVector(Locale.getDefault());
       String cz = TimeZone.getDefault().getID();
       int selpos = 0;
       for (int i=0; i < v.size(); i++)
       {
          addItem(v.get(i));
          // Matches the item labelled with the whole ID, as "ID (display name)". If nothing
          // matches, item 0 is selected.
          if (v.get(i).toString().startsWith(cz + " "))
             selpos = i;
       }
       setSelectedIndex(selpos);
       ht = BulkEmailUtils.getZonesHash(Locale.getDefault());
    }
    
    /**
     * Uses the same rule as the constructor.
     */
    public void setSelectedZone(TimeZone tz)
    {
       int selpos = 0;
       for (int i=0; i < getItemCount(); i++)
       {
          String z = (String) getItemAt(i);
          if (z.startsWith(tz.getID() + " "))
             selpos = i;
       }
       setSelectedIndex(selpos);
    }
    
    public TimeZone getSelectedZone()
    {
       // Maps the displayed string to its TimeZone. An item missing from the table yields null.
       return (TimeZone) ht.get(getSelectedItem());
    }
}
