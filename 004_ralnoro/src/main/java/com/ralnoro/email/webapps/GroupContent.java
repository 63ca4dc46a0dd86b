/*
 * Builds a searchable, sortable list of broadcasts and broadcast groups for display. The
 * constructor wraps each input object in an inner GroupItem, which keeps uppercased display
 * fields, and keeps only the items that match the find text. getSortedGroupContent sorts those
 * wrappers on the column chosen by the constructor and returns the original objects in that order.
 * GroupItem instances read the outer object's properties, collator, dateFormat and serverUsers, so
 * they work only inside the GroupContent that created them.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class GroupContent
{
	/**
	 * The sign sets the direction, where negative means descending. The magnitude picks the sort
	 * field: 1 name, 2 path, 3 type, 4 modifier, 5 modified time, and any other value sorts by
	 * name.
	 */
	private int columnNumber = 1;
	private Properties    properties;
	private List groupItems;
	private SASStringComparator collator;
	private DateFormat dateFormat;
	private BulkEmailServerUsers serverUsers;
	
	public GroupContent(List items, int col, Properties props, Locale locale, String findText, BulkEmailServerUsers serverUsers)
	{
	   columnNumber = col;
	   properties   = props;
	   collator = SASCollatorFactory.createCollator(locale);
	   groupItems = new ArrayList(items.size());
	   dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
           this.serverUsers = serverUsers;
	   
	   boolean filter = false;
	   String  searchText = null;
	   
	   if (findText != null && findText.length() > 0)
	   {
	   	filter = true;
	   	// Uppercased so it can match the uppercased fields of each item; this call uses the
	   	// default locale, not the locale that was passed in.
	   	searchText = findText.toUpperCase();
	   }
	   
	   // For example, a col of -3 gives every item columnIndex 3, so they compare by type, and
	   // getSortedGroupContent then reverses the order.
	   int acol = Math.abs(col);
	   for (int i = 0; i < items.size(); i++)
	   {
	   	// The item is built before the filter test because contains searches the fields that this
	   	// constructor fills in.
	   	GroupItem item = new GroupItem(items.get(i),acol, locale);
	   	
	   	if (filter)
	   	{
	   		if (item.contains(searchText))
	   		{
	   			groupItems.add(item);
	   		}
	   	}
	   	else
	   	{
	   		groupItems.add(item);
	   	}
	   	
	   }
	}
	
	public List getSortedGroupContent()
	{
		// Sorts the stored list in place with GroupItem.compareTo, which uses the locale collator.
		Collections.sort(groupItems);
		
		// If the column is negative, reverse the order
		if (columnNumber < 0)
			Collections.reverse(groupItems);
		
		// A new list holding the original broadcast or group objects, not the GroupItem wrappers.
		ArrayList out = new ArrayList();
		
		for (Iterator i = groupItems.iterator(); i.hasNext();)
		{
			GroupItem item = (GroupItem) i.next();
			out.add(item.getItem());
		}
		
		return out;
	}
	
	/**
	 * A non-static inner class, so comparing and searching use the collator, date format and user
	 * lookup of the enclosing GroupContent.
	 */
	public class GroupItem implements Comparable<GroupItem>
	{
		private String name = "";
		private String path = "";
		private String type = "";
		private String modifiedBy = "";
		/**
		 * Keeps the modifier id in its original case for the serverUsers lookup in contains, while
		 * modifiedBy is uppercased for sorting and matching.
		 */
		private String modifiedById = "";
		private Long   modified;
		private Object item = null;
		
		int columnIndex = 1;
		
		public GroupItem(Object obj, int column, Locale locale)
		{
			item = obj;
			columnIndex = column;
			
			// An object of any other type keeps empty strings and a null modified time.
			if (obj instanceof BulkEmailBroadcast)
			{
				BulkEmailBroadcast broadcast = (BulkEmailBroadcast) obj;
				
				// Map the broadcast channel type to its display text
				switch (broadcast.getType())
				{
					case 5:
						type = properties.getProperty("StaticEmail.txt");
						break;
						
					case 4:
						type = properties.getProperty("TrackedEmail.txt");
						break;
						
					case 6:
						type = properties.getProperty("SMS.txt");
						break;
						
					case 8:
						type = properties.getProperty("ASP.txt");
						break;
						
					case 9:
						type = properties.getProperty("MultiChannel.txt");
						break;
				}
				
				name = broadcast.getName();
				path = broadcast.getGroupPath();
				modifiedBy = broadcast.getLastModifiedUser();
				// Copied before the uppercasing below, so the id keeps its original case.
				modifiedById = modifiedBy;
				modified   = new Long(broadcast.getModifiedTime());
				
				type = type.toUpperCase(locale);
				name = name.toUpperCase(locale);
				path = path.toUpperCase(locale);
				modifiedBy = modifiedBy.toUpperCase(locale);
			}
			else if (obj instanceof BulkEmailBroadcastGroup)
			{
				try
				{
					BulkEmailBroadcastGroup group = (BulkEmailBroadcastGroup) obj;
					
					// When a DisplayKey is set, the name shown is the text for that key in the
					// outer properties rather than the group's own name.
					String key = group.getProperties().getProperty("DisplayKey", null);
					
					if (key == null)
						name = group.getName();
					else
						name = properties.getProperty(key);
						
					path = group.getParentGroupPath();
					modifiedBy = group.getLastModifiedUser();
					modified   = new Long(group.getLastModified());
					type = properties.getProperty("Group.txt");
					
					type = type.toUpperCase(locale);
					name = name.toUpperCase(locale);
					path = path.toUpperCase(locale);
					// A null modifier sorts and matches as an empty string, and modifiedById stays
					// "".
					if (modifiedBy!=null){
						modifiedById = modifiedBy;
						modifiedBy = modifiedBy.toUpperCase(locale); 
					}else{
						modifiedBy = "";
					}
						
					
				}
				catch (Exception e)
				{
					// The failure is only printed; the item keeps whatever fields were set before
					// it and is still added to the list.
					e.printStackTrace();
				}
			}
		}
		
		public Object getItem()
		{
			return item;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getPath()
		{
			return path;
		}
		
		public String getModifiedBy()
		{
			return modifiedBy;
		}
		
		public String getType()
		{
			return type;
		}
		
		public Long getModified()
		{
			return modified;
		}
				
		public int compareTo(GroupItem item)
		{
			switch (columnIndex)
			{
				case 1: return collator.compare(name,item.getName());
				case 2: return collator.compare(path,item.getPath());
				case 3: return collator.compare(type,item.getType());
				case 4: return collator.compare(modifiedBy,item.getModifiedBy());
				// Sorts by the modified time stored as a Long, not by collator text.
				case 5: return modified.compareTo(item.getModified());
				default: return collator.compare(name,item.getName());
			}
		}
		
		public boolean contains(String text)
		{
			boolean result = false;
			
			// True if the uppercased search text appears in the name, path or type, in the
			// modifier's user name resolved through serverUsers, or in the modified time formatted
			// as a short date and time in the constructor's locale.
			result = name.contains(text) ||
					 path.contains(text) ||
					 type.contains(text) ||
					 serverUsers.getUserName(modifiedById).toUpperCase().contains(text) ||
					 (modified != null && dateFormat.format(new Date(modified.longValue())).contains(text));
			
			return result;
		}
	}

}
