/*
 * Presents a Vector of RssItem objects as a read-only table. Without a summary there are three
 * columns: the item itself, its start time and its end time. With a summary, a click column
 * showing the count and its share of feed requests is inserted second. Times are formatted as long
 * date-times in the default time zone, and -1 is shown as localized now or indefinitely text.
 * Listener registration keeps nothing, so the model never fires change events.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

//-----------------------------------------------------------------------------
public class RssFeedItemModel implements TableModel {

   private static final long serialVersionUID = 1L;

   private Vector feedItems = null;
   private Properties m_props = null;
   private RssFeedSummary m_summary = null;
   /**
    * Percent format with at most two decimals and no trailing zeros, so 37.50 prints as 37.5.
    */
   private NumberFormat m_fmt = new DecimalFormat("######.##");

   /**
    * Shared long date-time formatter; getValueAt resets its time zone on every call.
    */
   DateFormat instance = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

   //-------------------------------------------------------------------------
   public RssFeedItemModel( Vector feedItems )
   {
      this.feedItems = feedItems;
      m_props = EmailServerClientUtils.getProperties();
   }

   public RssFeedItemModel( Vector feedItems, RssFeedSummary summary  )
   {
      m_summary = summary;
      this.feedItems = feedItems;
      m_props = EmailServerClientUtils.getProperties();
   }
   //-------------------------------------------------------------------------
   public void addTableModelListener(TableModelListener l) {
   }

   //-------------------------------------------------------------------------
   public Class getColumnClass(int columnIndex) {
      // Every column reports RssFeedNode as its class, so a table picks the renderer registered
      // for that type for all cells.
      return RssFeedNode.class;
   }

   //-------------------------------------------------------------------------
   public int getColumnCount()
   {
      // Three columns without a summary and four with one, matching the column names below.
      if ( m_summary == null ) return 3;
      return 4;
   }

   //-------------------------------------------------------------------------
   public String getColumnName( int columnIndex )
   {
      if ( m_summary == null ) {
         switch ( columnIndex ) {
            case 0: return m_props.getProperty( "RssTitleLabel.txt" );
            case 1: return m_props.getProperty( "StartLabel.txt" );
            case 2: return m_props.getProperty( "EndLabel.txt" );
            case 3: return m_props.getProperty( "RssDescLabel.txt" );
            case 4: return m_props.getProperty( "RssLinkLabel.txt" );
         }
      }
      else {
         switch ( columnIndex ) {
            case 0: return m_props.getProperty( "RssTitleLabel.txt" );
            case 1: return m_props.getProperty( "Rss.Summary.Clicks.txt" );
            case 2: return m_props.getProperty( "StartLabel.txt" );
            case 3: return m_props.getProperty( "EndLabel.txt" );
         }
      }
      return "";
   }

   //-------------------------------------------------------------------------
   public Object getValueAt(int rowIndex, int columnIndex) {
      // Each item is cast to RssItem; any other type throws ClassCastException before the try
      // block.
      RssItem fi = (RssItem)feedItems.get(rowIndex);
      TimeZone tz = TimeZone.getDefault();
      // Setting the default zone again on each call makes formatting follow a change of the JVM
      // default zone.
      instance.setTimeZone( tz );
      try {
         if ( m_summary == null ) {
            switch ( columnIndex ) {
               // Column 0 returns the item object itself rather than text, leaving its display to
               // the renderer.
               case 0: { return fi; }
               case 1: {
                  long start = fi.getStartTime();
                  // A start of -1 shows the localized Now text instead of a date.
                  if ( start == -1 ) {
                     return m_props.getProperty( "Now.txt" );
                  }
                  return instance.format( new Date( start ) );
               }
               case 2: {
                  long end = fi.getEndTime();
                  if ( end == -1 ) {
                     return m_props.getProperty( "Indefinitely.txt" );
                  }
                  return instance.format( new Date( end ) );
               }
               case 3: { return fi.getDescription(); }
               case 4: { return fi.getLink(); }
            }
         }
         else {
            switch ( columnIndex ) {
               case 0: { return fi; }
               case 1: {
                  long c = m_summary.getItemClicks( fi.getMoniker() );
                  long t = m_summary.getNumberFeedRequests();
                  // With no feed requests the bare count is shown, which avoids a NaN or infinite
                  // percentage; otherwise 3 clicks over 8 requests gives 3 / 8 * 100 = 37.5, shown
                  // as 3 ( 37.5% ).
                  if ( t == 0 ) return Long.toString( c );
                  double d = ( (double)c / (double)t ) * 100.0D;
                  return Long.toString( c ) + " ( " + m_fmt.format( d ) + "% )";
               }
               case 2: {
                  long start = fi.getStartTime();
                  if ( start == -1 ) {
                     return m_props.getProperty( "Now.txt" );
                  }
                  return instance.format( new Date( start ) );
               }
               case 3: {
                  long end = fi.getEndTime();
                  if ( end == -1 ) {
                     return m_props.getProperty( "Indefinitely.txt" );
                  }
                  return instance.format( new Date( end ) );
               }
            }
         }
      }
      catch ( Exception e ) {
         // Formatting or summary errors are printed, and the cell falls back to an empty string.
         e.printStackTrace();
      }
      return "";
   }

   //-------------------------------------------------------------------------
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
   }

   //-------------------------------------------------------------------------
   public int getRowCount() {
      // A null vector counts as no rows.
      if ( feedItems != null ) {
         return feedItems.size();
      }
      return 0;
   }

   //-------------------------------------------------------------------------
   public Object getObjectAt( int rowIndex ) {
      // Indexes past the end return null; negative indexes still throw from Vector.get.
      if ( rowIndex < feedItems.size() ) return feedItems.get( rowIndex );
      return null;
   }

   //-------------------------------------------------------------------------
   public void removeTableModelListener(TableModelListener l) {
   }

   //-------------------------------------------------------------------------
   public void setValueAt(Object aValue, int rowIndex, int columnIndex)
   {
      // no-op.
   }

}
