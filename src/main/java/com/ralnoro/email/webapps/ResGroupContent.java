package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Sort a resource group contents.
 */
public class ResGroupContent {
	
	// input list of items
	private Vector in;
	// items sort column
	private int columnIndex = 1;
	private Properties properties;
	private SASStringComparator collator;
	
	/**
	 * Constructor for ResGroupContent
	 * @param items list of items
	 * @param col sort column, negative for descending order
	 */	
	public ResGroupContent(Vector items, int col, Properties props, Locale locale) {
		this.columnIndex=col;
		this.properties=props;
		collator = SASCollatorFactory.createCollator(locale);
		// copy items into the collection of GroupItem 
		in = new Vector(items.size());
		 // The sign of col only picks the order, and its absolute value picks the column. For
		 // example, -5 sorts by modification time, newest first.
		 int acol = Math.abs(col);

		for(int i=0; i< items.size(); i++)
		{
			 GroupItem gi = new GroupItem( items.get(i), acol, locale);
			 in.add(gi);
		}
	}
	
	/**
	 * @return Vector - sorted list of objects
	 */
	public Vector getSortedGroupContent() {
		// Items are sorted ascending, then reversed for a negative column.
		Collections.sort(in);
		if (columnIndex <0) {
			Collections.reverse(in);
		}
		// copy sorted items into the list of objects
		Vector out = new Vector();
		for (int i=0; i< in.size(); i++)
		{
			out.add( ((GroupItem)in.get(i)).getItem() );
		}
		return out;
	}

	/**
	 * The class represents one line of the item list.
	 */
	public class GroupItem implements Comparable {

		/**
		 * Constructor for GroupItem
		 */
		public GroupItem(Object object, int col, Locale locale) 
		{
			item = object;
			column = col;
	
			// Files show their type as "TYPE (MIME)". All text fields are uppercased in the given
			// locale, so comparisons ignore case. Objects that are neither files nor groups keep
			// "" fields and a null modified.
			if (object instanceof RemoteFile) {
			
				RemoteFile file = (RemoteFile)object;
				name = file.getName();
				path = file.getResourcePath();
				modifiedBy = file.getLastModifiedUser();
				type = file.getType()+" ("+file.getMimeType()+")" ;
				modified = new Long( file.lastModified());
				
				// uppercase tokens
				this.type = type.toUpperCase(locale);
				this.name = name.toUpperCase(locale);
				this.path = path.toUpperCase(locale);
				if (modifiedBy != null) {
					this.modifiedBy = modifiedBy.toUpperCase(locale);
				} else {
					modifiedBy = "";
				}
			
			} else if (object instanceof ResourceGroup){
				ResourceGroup group = (ResourceGroup)object;
				try {
					name = group.getName();
					path = group.getParentGroupPath();
					modifiedBy = group.getLastModifiedUser();
					// properties is the outer field. It is assigned in the constructor before any
					// GroupItem is built, so this order must stay.
					type = properties.getProperty("ResourceGroup.txt");
					modified = new Long( group.getLastModified());
					
					// uppercase tokens
					this.type = type.toUpperCase(locale);
					this.name = name.toUpperCase(locale);
					this.path = path.toUpperCase(locale);
					if (modifiedBy != null) {				
						this.modifiedBy = modifiedBy.toUpperCase(locale);
					} else {
						modifiedBy = "";
					}
					
				} catch (Exception e){
					e.printStackTrace();	
				}

			}
		}

		public Object getItem() {
			
			return item;
		}
		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}
		public String getPath() {
			return path;
		}
		public String getModifiedBy() {
			return modifiedBy;
		}
		public Long getModified() {
			return modified;
		}

		private String name = ""; // item name	
		private String path = ""; // item path
		private String type = ""; // item type
		private String modifiedBy = ""; // item last modified by
		private Long modified; // date last modified
		private Object item = null; 	// The real item
		int column = 1; // 1 - name, 2 - path, 3 - type, 4 - modified by, 5 - modified at

		/**
		 * Compare this object with obj:
		 * Compare approprietly verious items of the object according to the column state.
		 */
		public int compareTo(Object object) {

			GroupItem item = (GroupItem)object;
			
			// Column 1 and any unknown column sort by name using the locale collator. Column 5
			// compares the raw timestamps.
			switch (column) {
				case 2: {
					return collator.compare(this.path, item.getPath()); 
				}
				case 3: {
					return collator.compare(this.type, item.getType()); 
				}
				case 4: {
					return collator.compare(this.modifiedBy, item.getModifiedBy()); 
				}
				case 5: {
					return this.modified.compareTo(item.getModified()); 
				}
				default : {
					return collator.compare(this.name, item.getName());
				}
			}
		}
	}
	
}
