/*
 * Filters and sorts a mixed list of broadcasts and broadcast groups for a group listing, then
 * returns the original objects in sorted order. The constructor wraps each item in a GroupItem
 * that holds uppercased, locale-aware text keys and a modified time, and it drops items that don't
 * match the find text. getSortedGroupContent uses the column's sign, sorting ascending and
 * reversing for negative columns. Each GroupItem uses the absolute value of the column to pick the
 * key it compares on. Items of any other type keep empty text keys and a null time.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class GroupContent
{
    private List<GroupItem> groupItems;
    /**
     * Signed column: 2 is path, 3 is type, 4 is modified by and 5 is modified time, while 1 or any
     * other value sorts by name; a negative value reverses the order.
     */
    private int columnNumber = 1;
    private Properties properties;
    private SASStringComparator  collator;
    /**
     * Short date and time in the user's locale, used only when the find text is matched against
     * modified times.
     */
    private DateFormat dateFormat;
    /**
     * Resolves the stored modified-by value to a user name while the find text is being matched.
     */
    private BulkEmailServerUsers serverUsers;

    /**
     * Set up the group content to be used for sorting.
     * @param items
     */
    public GroupContent(List items, int col, Properties props, Locale userLocale, String findText, BulkEmailServerUsers serverUsers)
    {
        columnNumber = col;
        this.properties = props;
        collator = SASCollatorFactory.createCollator(userLocale);
        groupItems = new ArrayList<GroupItem>(items.size());
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, userLocale);
        this.serverUsers = serverUsers;
        
        boolean filter = false;
        String searchText = null;
        // A null or empty findText keeps every item. The search text and item fields are both
        // uppercased with userLocale.
        if (findText != null && findText.length() > 0)
        {
        	filter = true;
        	searchText = findText.toUpperCase(userLocale);
        }
        
        // Each GroupItem gets the absolute column, so -5 becomes 5 and compares by modified time,
        // and the reversal is left to getSortedGroupContent.
        int acol = Math.abs(col);
        
        for (int i = 0; i < items.size(); i++)
        {
            GroupItem item = new GroupItem(items.get(i), acol, userLocale);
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
    
    /**
     * Returns the sorted list of items.
     * @return List
     */
    public List getSortedGroupContent()
    {
        // Sorts in place on each call; for a negative column the stable ascending result is
        // reversed, so items with equal keys also come out in reverse input order.
        Collections.sort(groupItems);
        if (columnNumber < 0)
        {
            Collections.reverse(groupItems);
        }
        // A new list of the wrapped objects is returned, so callers never see GroupItem.
        ArrayList<Object> out = new ArrayList<Object>();
        
        for (GroupItem groupItem : groupItems)
        {
            out.add(groupItem.getItem());
        }
        
        return out;
    }
        
    public class GroupItem implements Comparable<GroupItem>
    {
        /**
         * Text keys default to empty strings so items of other types can still be sorted and
         * searched; modified has no default and stays null for them.
         */
        private String name = "";
        private String path = "";
        private String type = "";
        private String modifiedBy = "";
        private Long modified;
        private Object item = null;
        private Locale locale;
        /**
         * Holds the absolute column number that compareTo switches on.
         */
        int columnIndex = 1;

        public GroupItem(Object object, int column, Locale locale)
        {
            item = object;
            this.columnIndex = column;
            this.locale = locale;
            if (item instanceof BulkEmailBroadcast)
            {
                BulkEmailBroadcast broadcast = (BulkEmailBroadcast) item;
                // A broadcast of an unlisted type keeps an empty type, and a listed type uses its
                // localized label from properties.
                switch (broadcast.getType()) 
                {
                case BulkEmailConstants.STATIC:
                    type = properties.getProperty("StaticEmail.txt"); //$NON-NLS-1$
                    break;
                case BulkEmailConstants.ASP:
                    type = properties.getProperty("ASP.txt"); //$NON-NLS-1$
                    break;
                case BulkEmailConstants.SMS:
                    type = properties.getProperty("SMS.txt"); //$NON-NLS-1$
                    break;
                case BulkEmailConstants.DYNAMIC:
                    type = properties.getProperty("TrackedEmail.txt"); //$NON-NLS-1$
                    break;
                case BulkEmailConstants.MULTICHANNEL:
                    type = properties.getProperty("MultiChannel.txt"); //$NON-NLS-1$
                    break;
                default:
                    break;
                }
                name = broadcast.getName();
                path = broadcast.getGroupPath();
                modifiedBy = broadcast.getLastModifiedUser();
                // Broadcasts take their time from getModifiedTime, while groups use
                // getLastModified.
                modified = new Long(broadcast.getModifiedTime());
                
                // Keys are uppercased with the user's locale, like the search text, so sorting and
                // the find match both ignore case.
                type = type.toUpperCase(locale);
                name = name.toUpperCase(locale);
                path = path.toUpperCase(locale);
                modifiedBy = modifiedBy.toUpperCase(locale);
            }
            else if (item instanceof BulkEmailBroadcastGroup)
            {
                try
                {
                    BulkEmailBroadcastGroup group = (BulkEmailBroadcastGroup) item;
                    name = group.getName();
                    // A group's path key is its parent's path, so sorting by path puts a group
                    // next to the broadcasts in that same parent.
                    path = group.getParentGroupPath();
                    modifiedBy = group.getLastModifiedUser();
                    modified = new Long(group.getLastModified());
                    type = properties.getProperty("Group.txt"); //$NON-NLS-1$
                    
                    type = type.toUpperCase(locale);
                    name = name.toUpperCase(locale);
                    path = path.toUpperCase(locale);
                    // A null modifiedBy becomes an empty string, guarded here in the group branch
                    // only.
                    if (modifiedBy != null)
                    {
                    	modifiedBy = modifiedBy.toUpperCase(locale);
                    }
                    else
                    {
                    	modifiedBy = ""; //$NON-NLS-1$
                    }
                }
                catch (Exception e)
                {
                    // On failure the trace is printed and the item keeps whatever keys were set
                    // before the exception, and the constructor still adds it.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Get item
         * @return Object
         */
        public Object getItem()
        {
            return item;
        }
        
        /**
         * Get name
         * @return String
         */
        public String getName()
        {
            return name;
        }
    
        /**
         * Get path
         * @return String
         */
        public String getPath()
        {
            return path;
        }
    
        /**
         * Get modifiedBy
         * @return String
         */
        public String getModifiedBy()
        {
            return modifiedBy;
        }
    
        /**
         * Get type
         * @return String
         */
        public String getType()
        {
            return type;
        }
        
        /**
         * Get modified
         * @return Long
         */
        public Long getModified()
        {
            return modified;
        }
        
        /**
         * Compare with other item
         */
        public int compareTo(GroupItem item)
        {
            // All items in one GroupContent share the same column, so switching on this item's
            // index is enough; case 5 compares Long times and the others use the collator.
            switch (columnIndex)
            {
                case 2 :
                    return collator.compare(this.path, item.getPath());
                case 3 :
                    return collator.compare(this.type, item.getType());
                case 4 :
                    return collator.compare(this.modifiedBy, item.getModifiedBy());
                case 5 :
                    return modified.compareTo(item.getModified());
                default :
                    return collator.compare(this.name, item.getName());
            }            
        }

        /**
         * Check if item contains search text
         * @param searchText The text to check for.
         * 
         * @return TRUE if there is a match.
         */
        public boolean contains(String searchText)
        {
        	boolean result = false;
        	
        	// Matches if the search text occurs in the name, path or type, in the uppercased user
        	// name resolved from modifiedBy, or in the formatted modified time; for example, ADMIN
        	// matches an item whose modifier resolves to Admin.
        	result = name.contains(searchText) ||
        		path.contains(searchText) ||
        		type.contains(searchText) ||
        		serverUsers.getUserName(modifiedBy).toUpperCase(locale).contains(searchText) ||
        		(modified != null && dateFormat.format(new Date(modified.longValue())).contains(searchText));
        	
        	return result;
        }
    }
}
