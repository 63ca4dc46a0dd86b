/*
 * Table model for a two-row grid, Read and Write, that shows and edits one user's Allow and Deny
 * flags, with a label column in front. Users are stored in m_userList as PermissionList entries
 * with four independent flags, and entry 0 is treated as the all-users default: the list getters
 * start at index 1, while the setDefault methods and the index 0 branches of setValueAt act on it.
 * createUsersList fills the list from colon-separated names, one permission code per call, and the
 * get...List methods turn it back into that format. setSelectedUser chooses whose flags the grid
 * shows.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class RssFeedSecurityModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private Vector m_userList = new Vector();
	private Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Label of the all-users entry; removeUser refuses to delete a name equal to it.
	 */
	private String m_allusers = 
		m_props.getProperty("Group.SecurityTab.AllUsers.txt");
	/**
	 * Starts at the all-users label, so the grid first shows the entry named that way, or entry 0
	 * if none matches.
	 */
	private String m_selectedUser = 
		m_props.getProperty("Group.SecurityTab.AllUsers.txt");
	/**
	 * No check that the name exists; an unknown name makes getValueAt and setValueAt fall back to
	 * entry 0.
	 */
	public void setSelectedUser(String userName)
	{
		m_selectedUser = userName;
		fireTableDataChanged();
	}
	/**
	 * Codes for createUsersList, which passes them on to setPermission.
	 */
	public final int READACCESS = 0;
	public final int WRITEACCESS = 1;
	public final int READDENY = 2;
	public final int WRITEDENY = 3;
	/**
	 * Skips entry 0 and puts a colon after each name, so with ann allowed to read and bob not, the
	 * result is "ann:", and "" when nobody qualifies.
	 */
	public String getReadAccessList() 
	{
        StringBuffer strbuf = new StringBuffer();
        for (int i = 1; i < m_userList.size(); i++)
        {
        	PermissionList pl = (PermissionList)m_userList.get(i);
        	if (pl.getReadAccess())
        	{
        		strbuf.append(pl.getUserName());
        		strbuf.append(":");
        	}
        }
		return strbuf.toString();
	}
	public String getWriteAccessList() 
	{
        StringBuffer strbuf = new StringBuffer();
        for (int i = 1; i < m_userList.size(); i++)
        {
        	PermissionList pl = (PermissionList)m_userList.get(i);
        	if (pl.getWriteAccess())
        	{
        		strbuf.append(pl.getUserName());
        		strbuf.append(":");
        	}
        }
		return strbuf.toString();
	}
	public String getReadDenyList() 
	{
        StringBuffer strbuf = new StringBuffer();
        for (int i = 1; i < m_userList.size(); i++)
        {
        	PermissionList pl = (PermissionList)m_userList.get(i);
        	if (pl.getReadDeny())
        	{
        		strbuf.append(pl.getUserName());
        		strbuf.append(":");
        	}
        }
		return strbuf.toString();
	}
	public String getWriteDenyList() 
	{
        StringBuffer strbuf = new StringBuffer();
        for (int i = 1; i < m_userList.size(); i++)
        {
        	PermissionList pl = (PermissionList)m_userList.get(i);
        	if (pl.getWriteDeny())
        	{
        		strbuf.append(pl.getUserName());
        		strbuf.append(":");
        	}
        }
		return strbuf.toString();
	}
	/**
	 * Sets access and deny on entry 0 to opposite values, so the default is always one or the
	 * other; it throws if the list is still empty.
	 */
	public void setDefaultReadAccess(boolean value)
	{
		PermissionList allUser = (PermissionList)m_userList.get(0);
		allUser.setReadAccess(value);
		allUser.setReadDeny(!value);
		fireTableDataChanged();
	}
	public void setDefaultWriteAccess(boolean value)
	{
		PermissionList allUser = (PermissionList)m_userList.get(0);
		allUser.setWriteAccess(value);
		allUser.setWriteDeny(!value);
		fireTableDataChanged();
	}
	public boolean getDefaultReadAccess()
	{
		PermissionList allUser = (PermissionList)m_userList.get(0);
		return allUser.getReadAccess();
	}
	public boolean getDefaultWriteAccess()
	{
		PermissionList allUser = (PermissionList)m_userList.get(0);
		return allUser.getWriteAccess();
	}
	/**
	 * Does not check for duplicates; the new entry starts with all four flags false and is not
	 * trimmed.
	 */
	public void addNewUser(String username)
	{
		PermissionList newbie =  new  PermissionList(username);
		m_userList.add(newbie);
		fireTableDataChanged();
	}
	/**
	 * Copies the default onto every entry whose name matches ignoring case, so duplicates all
	 * change, and matching entry 0 writes its own values back.
	 */
	public void setDefaultPermissions(String username)
	{
		for (int i = 0; i < m_userList.size(); i++)
		{
			PermissionList userPermissions =  (PermissionList)m_userList.get(i);
			if ( userPermissions.getUserName().equalsIgnoreCase(username) )
			{
				userPermissions.setReadAccess(getDefaultReadAccess());
				userPermissions.setReadDeny(!getDefaultReadAccess());
				userPermissions.setWriteAccess(getDefaultWriteAccess());
				userPermissions.setWriteDeny(!getDefaultWriteAccess());
			}
		}
		fireTableDataChanged();
	}
	public boolean removeUser(String username)
	{
		// cannot remove the "all users" entry
		if (username.equalsIgnoreCase(m_allusers))
			return false;
		
		// check name exist in list
		for ( int i = 1 ; i < m_userList.size(); i++ )
		{
		   // The given name is trimmed and compared with the stored name, which getUserName also
		   // trims; only the first match is removed.
		   if ( username.trim().equalsIgnoreCase( ((PermissionList)m_userList.get(i)).getUserName() ) ) 
		   {				   
			   m_userList.remove(i);
			   fireTableDataChanged();
			   return true;
		   }
		}
		return false;
	}

	// list - user names separated by ':'
	// permission - one of READACCESS, WRITEACCESS, READDENY, WRITEDENY
	public void createUsersList(String list, int permission)
	{
		// An empty or blank list changes nothing; tokens are not trimmed, and String.split drops
		// trailing empty strings, so "ann:bob:" yields two names.
		if (list.trim().length() > 0)
		{
			String [] nameStr 	= list.split(":");
			for (int i = 0; i < nameStr.length; i++)
			{
				boolean found = false;
				for (int j = 0; j < m_userList.size(); j++)
				{
					PermissionList pl = (PermissionList)m_userList.get(j);
					if(pl.getUserName().equalsIgnoreCase(nameStr[i]))
					{
						found = true;
						// Every entry with that name is updated, and setPermission only raises one
						// flag, so READACCESS followed by READDENY leaves both read flags true.
						pl.setPermission(permission);
					}
				} 
				if (!found)
				{
					PermissionList newbie =  new  PermissionList(nameStr[i]);
					newbie.setPermission(permission);
					m_userList.add(newbie);
				}
			}
		}
	}
	/**
	 * Holds one user's four flags; they are not kept exclusive here, and only setValueAt and the
	 * setDefault methods clear the opposite flag.
	 */
	private class PermissionList
	{
		 String userName;
         boolean readAccess  = false;
         boolean writeAccess = false;
         boolean readDeny    = false;
         boolean writeDeny   = false;
         public PermissionList(String name)
         {
        	 userName = name;
         }

         public String getUserName()
         {
        	 // The name is stored as given and trimmed only when read, so every comparison in the
        	 // model uses the trimmed form.
        	 return userName.trim();
         }
         public boolean getReadAccess()
         {
        	 return readAccess;
         }
         public boolean getReadDeny()
         {
        	 return readDeny;
         }
         public boolean getWriteAccess()
         {
        	 return writeAccess;
         }
         public boolean getWriteDeny()
         {
        	 return writeDeny;
         }
         public void setReadAccess(boolean value)
         {
        	 readAccess = value;
         }
         public void setWriteAccess(boolean value)
         {
        	 writeAccess = value;
         }
         public void setReadDeny(boolean value)
         {
        	 readDeny = value;
         }
         public void setWriteDeny(boolean value)
         {
        	 writeDeny = value;
         }
 		 
         public void setPermission(int permission)
		 {
		     // An unknown code matches no case and leaves the flags unchanged.
		     switch(permission)
		     {
				 case  READACCESS:  setReadAccess(true);
				           break;
				 case  WRITEACCESS:  setWriteAccess(true);
		 		           break; 		
				case  READDENY:  setReadDeny(true);
		           break;
		 		case  WRITEDENY: 	setWriteDeny(true);
		                break;
		 	           
		     }
		 }
	}
	public int getColumnCount()
	{
		return 3;
	}
    public int getRowCount()
    {
       // Always two rows, Read and Write, whatever the number of users; the user is chosen by
       // m_selectedUser, not by row.
       return 2;
    }

    public Object getValueAt(int row, int col)
    {
       int index = 0;
       // The loop does not stop at a match, so the last entry whose name equals the selected user
       // wins, and index stays 0 when none does.
       for (int i = 0; i < m_userList.size(); i++) {
    	   PermissionList pl = (PermissionList)m_userList.get(i); 
    	   if (pl.getUserName().equalsIgnoreCase(m_selectedUser)) {
    		   index = i;
    	   }
       }

  	   PermissionList pl = (PermissionList)m_userList.get(index);
  	   
       // Column 0 gives the row label, columns 1 and 2 give Allow and Deny as Boolean, and
       // anything else returns null.
       switch (col) {
       case 0:
           if (row == 0)
               return m_props.getProperty(
					"Group.SecurityTab.Read.txt");
           else  if (row == 1)
               return m_props.getProperty(
   					"Group.SecurityTab.Write.txt");
           break;
       case 1:
           if      (row == 0) 
           {
               if (pl.getReadAccess()) 
            	   return Boolean.TRUE; 
               else return Boolean.FALSE;
           } 
           else  if (row == 1)
           {
        	   if (pl.getWriteAccess())
        		   return Boolean.TRUE;
        	   else return Boolean.FALSE;

           }
           break;
       case 2:
           if      (row == 0) 
           {
               if (pl.getReadDeny()) 
            	   return Boolean.TRUE; 
               else return Boolean.FALSE;
           } 
           else  if (row == 1)
           {
        	   if (pl.getWriteDeny())
        		   return Boolean.TRUE;
        	   else return Boolean.FALSE;

           }
           break;
       }
       return null;
     }

    public void setValueAt(Object value, int row, int col)
	{
		
	       int index = 0;
	       for (int i = 0; i < m_userList.size(); i++) {
	    	   PermissionList pl = (PermissionList)m_userList.get(i); 
	    	   if (pl.getUserName().equalsIgnoreCase(m_selectedUser)) {
	    		   index = i;
	    	   }
	       }

	  	   PermissionList pl = (PermissionList)m_userList.get(index);
	  	   
	       switch (col) {
	       case 1:
	           if      (row == 0) 
	           {
	               // Only the Boolean.TRUE instance counts as checked; any other object, null
	               // included, takes the unchecked branch.
	               if (value == Boolean.TRUE) {
		        	   if (index == 0) {
		        		   setDefaultReadAccess(true);
		        	   } else {
		        		   pl.setReadAccess(true);
		        		   pl.setReadDeny(false);
		        	   }
	                   } else {
	                	   // Clearing Allow on an ordinary user leaves Deny as it was, so both can
	                	   // end up false, while on entry 0 it turns Deny on instead.
	                	   if (index == 0) {
	                		   setDefaultReadAccess(false);
	        	           } else {
	        		           pl.setReadAccess(false);
	        	           }
	                   }
	           } 
	           else  if (row == 1)
	           {
	        	   if (value == Boolean.TRUE) {
	        		   if (index == 0) {
	        			   setDefaultWriteAccess(true);
	        		   } else {
	        			   pl.setWriteAccess(true);
	   	        		   pl.setWriteDeny(false);
	        		   }
	                   } else {
	                	   if (index == 0) 
	                	       setDefaultWriteAccess(false);
	                	   else
			        		   pl.setWriteAccess(false);
	                   }
	           }
	           break;
	       case 2:
	           if      (row == 0) 
	           {
	               if (value == Boolean.TRUE) {
		        	   if (index == 0) {
		        		   // Checking Deny on entry 0 just flips the default to no access, which
		        		   // sets readDeny true and readAccess false in one step.
		        		   setDefaultReadAccess(false);
		        	   } else {
		        		   pl.setReadDeny(true);
		        		   pl.setReadAccess(false);
		        	   }
	                   } else {
	                	   if (index == 0) {
	                		   setDefaultReadAccess(true);
	        	           } else {
	        		           pl.setReadDeny(false);
	        	           }
	                   }
	           } 
	           else  if (row == 1)
	           {
	        	   if (value == Boolean.TRUE) {
	        		   if (index == 0) {
	        			   setDefaultWriteAccess(false);
	        		   } else {
	        			   pl.setWriteDeny(true);
	        			   pl.setWriteAccess(false);
	        		   }
	                   } else {
	                	   if (index == 0) {
	                		   setDefaultWriteAccess(true);
	                	   } else {
			        		   pl.setWriteDeny(false);
	                	   }
	                   }
	           }
	           break;
	       }
	       // Only the edited cell is reported here; changes to entry 0 have already fired a full
	       // table change through the setDefault methods.
	       fireTableCellUpdated(row, col);
	}

	public String getColumnName(int col)
	{
		  switch (col) {
	        case 0:
	           return m_props.getProperty("Group.SecurityTab.Permissions.txt");
	        case 1:
	           return m_props.getProperty("Group.SecurityTab.Allow.txt");
	        case 2:
	           return m_props.getProperty("Group.SecurityTab.Deny.txt");
	        default:
	          return "";
		  }
	}
	public boolean isCellEditable(int row, int col)
	{
		if (col == 0)
		    return false;
		else if (col == 1 || col == 2)
			return true;
		else return false;
	}
	/**
	 * The type comes from row 0, so columns 1 and 2 report Boolean and show as check boxes; this
	 * needs at least one user entry, since getValueAt reads an entry first.
	 */
	public Class getColumnClass(int c)
	{
            return getValueAt(0, c).getClass();
	}
}
