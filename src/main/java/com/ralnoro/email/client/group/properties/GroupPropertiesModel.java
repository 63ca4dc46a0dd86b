package com.ralnoro.email.client.group.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.UserGroup;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model behind the security tab. It shows the Read and Write rows of one selected entry,
 * with an Allow and a Deny column. m_userList holds one entry per user or group. Entry 0 is the
 * default entry, and the loops that build the lists start at 1 to skip it.
 */
public class GroupPropertiesModel extends AbstractTableModel {
    
	private static final long serialVersionUID = 1L;
	/** Stores the user name whose permissions, are currently being set. */
    private String m_selectedUser = "All Users"; 
    
    /** Stores a list of Permission objects in this format:<br>
     * Name|read|write|rdeny|wdeny<br> where:<br>
     *     -Name is the name of the user whose permissions are being sets<br>
     *     -read : boolean - whether the Name is allowed to read the object in question ( Group or EmailPost )<br>    
     *     -write : boolean - whether the Name is allowed to write the object in question ( Group or EmailPost )<br>
     *     -rdeny : boolean - whether the Name is denied read access to the object in question ( Group or EmailPost )<br>
     *     -wdeny : boolean - whether the Name is denied write access to the object in question ( Group or EmailPost )<br>
     */
    private Vector m_userList = new Vector(); // holds allow/deny matrix of permissions
    
    /**
     * Selects which flag PermissionList.setPermission turns on. Any other value turns on nothing,
     * but createUsersList and createGroupsList still add the entry.
     */
    public final int READACCESS  = 0; // permission type passed to setPermission
    public final int WRITEACCESS = 1; // permission type passed to setPermission
    public final int READDENY    = 2; // permission type passed to setPermission
    public final int WRITEDENY   = 3; // permission type passed to setPermission
    
    private Properties m_props = EmailServerClientUtils.getProperties();
    
    /** Constructor */
    public GroupPropertiesModel() {}
    
    /** Set the currently selected user the is up for review for permissions.
     * @param userName is the name of the user  
     */
    public void setSelectedUser(String userName) {
        // Only the displayed entry changes, so the whole table is redrawn.
        m_selectedUser = userName;
        fireTableDataChanged();
    }
    
    /** Returns a string of users who are allowed to READ this object.
     * @return string
     */
    public String getReadAccessList() {
        // Each name is followed by a comma, so two readers give "u1,u2," and no readers give "".
        // String.split in createUsersList drops the trailing empty piece, so the string can be fed
        // back as is.
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            // Group entries are left out here and reported by getGroupReadAccessList instead.
            if(!(pl instanceof GroupPermissionList)) {
                if(pl.getReadAccess() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }
    
    /** Returns a string of groups who are allowed to READ this object.
     * @return String
     */
    public String getGroupReadAccessList() {
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(pl instanceof GroupPermissionList) {
                if(pl.getReadAccess() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }

    /** Returns a string of users who are allowed to WRITE this object.
     * @return String
     */
    public String getWriteAccessList() {
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(!(pl instanceof GroupPermissionList)) {
                if(pl.getWriteAccess() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }

    /** Returns a string of groups who are allowed to WRITE this object.
     * @return String
     */
    public String getGroupWriteAccessList() {
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(pl instanceof GroupPermissionList) {
                if(pl.getWriteAccess() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }

    /** Returns a string of users who are denied READ access to this object.
     * @return String
     */
    public String getReadDenyList() {
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(!(pl instanceof GroupPermissionList)) {
                if(pl.getReadDeny() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }

    /** Returns a string of groups who are denied READ access to this object.
     * @return String
     */
    public String getGroupReadDenyList() {
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(pl instanceof GroupPermissionList) {
                if(pl.getReadDeny() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }

    /** Returns a string of users who are denied WRITE access to this object.
     * @return String
     */
    public String getWriteDenyList() {
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(!(pl instanceof GroupPermissionList)) {
                if(pl.getWriteDeny() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }

    /** Returns a string of groups who are denied WRITE access to this object.
     * @return String
     */
    public String getGroupWriteDenyList() {
        StringBuffer strbuf = new StringBuffer();
        for(int i=1; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(pl instanceof GroupPermissionList) {
                if(pl.getWriteDeny() == true) {
                    strbuf.append(pl.getName());
                    strbuf.append(",");
                }
            }
        }
        return strbuf.toString();
    }
    
    /** Set the default permission on the READ property.
     * @param value<br>
     *         -true     : grant read access<br>
     *         -false : revoke read access
     */
    public void setDefaultReadAccess(boolean value) {
        // Entry 0 must already exist, or get(0) throws. Allow and deny are always set to opposite
        // values for the default entry.
        PermissionList allUser = (PermissionList)m_userList.get(0);
        allUser.setReadAccess(value);
        allUser.setReadDeny(!value);
        fireTableDataChanged();
    }
    
    /** Set the default permission on the WRITE property.
     * @param value<br>
     *         -true     : grant write access<br>
     *         -false : revoke write access
     */
    public void setDefaultWriteAccess(boolean value) {
        // Same rule as setDefaultReadAccess: write allow and write deny stay opposite on entry 0.
        PermissionList allUser = (PermissionList)m_userList.get(0);
        allUser.setWriteAccess(value);
        allUser.setWriteDeny(!value);
        fireTableDataChanged();
    }
    
    /** Get the default permission on the READ property.
     * @return <br>
     *         -true     : grant read access<br>
     *         -false : revoke read access
     */
    public boolean getDefaultReadAccess() {
        PermissionList allUser = (PermissionList)m_userList.get(0);
        return allUser.getReadAccess();
    }

    /** Get the default permission on the WRITE property.
     * @return <br>
     *         -true     : grant write access<br>
     *         -false : revoke write access
     */
    public boolean getDefaultWriteAccess() {
        PermissionList allUser = (PermissionList)m_userList.get(0);
        return allUser.getWriteAccess();
    }
    
    /** Add a user by instantiating <code>PermissionList</code> ibject. The container, <code>Vector</code>,
     * holds one of these per user.
     * @param item 
     */
    public void addNewUser(Object item) {
        // UserGroup items become group entries so the getGroup*List methods report them. New
        // entries start with all four flags false. No check is made for a name that is already
        // listed.
        if(item instanceof UserGroup) {
            UserGroup ug = (UserGroup)item;
            GroupPermissionList newbie = new GroupPermissionList(ug.getName());
            m_userList.add(newbie);
            fireTableDataChanged();
        } else if(item instanceof BulkEmailServerUserContext) {
            BulkEmailServerUserContext besuc = (BulkEmailServerUserContext)item;
            PermissionList newbie = new PermissionList(besuc.getUserId());
            m_userList.add(newbie);
            fireTableDataChanged();
        } else {
            // Any other item is added as a user under its toString() value.
            addNewUser(item.toString());
        }
    }
  
    /**
     * Add a user to the allow/deny list. Instantiate the <code>PermissionList</code> class and
     * add it to the <code>Vector</code> m_userList
     * @param username is the name of the user to ADD
     */
    private void addNewUser(String username) {
        PermissionList newbie = new PermissionList(username);
        m_userList.add(newbie);
        fireTableDataChanged();
    }
    
    /** Returns to the "default" settings for the user's permission.
     * @param username String
     */
    public void setDefaultPermissions(String username) {
        // The name matches case-insensitively against the trimmed stored name. Every matching
        // entry gets the defaults, and allow and deny end up opposite.
        for(int i=0; i<m_userList.size(); i++) {
            if(m_userList.get(i) instanceof PermissionList) {
                PermissionList newbie = (PermissionList)m_userList.get(i);
                if(newbie.getName().equalsIgnoreCase(username)) {
                    newbie.setReadAccess(getDefaultReadAccess());
                    newbie.setReadDeny(!getDefaultReadAccess());
                    
                    newbie.setWriteAccess(getDefaultWriteAccess());
                    newbie.setWriteDeny(!getDefaultWriteAccess());
                }
            } else if(m_userList.get(i) instanceof GroupPermissionList) {
                GroupPermissionList newbie = (GroupPermissionList)m_userList.get(i);
                if(newbie.getName().equalsIgnoreCase(username)) {
                    newbie.setReadAccess(getDefaultReadAccess());
                    newbie.setReadDeny(!getDefaultReadAccess());
                    
                    newbie.setWriteAccess(getDefaultWriteAccess());
                    newbie.setWriteDeny(!getDefaultWriteAccess());
                }
            }
        }
        
        fireTableDataChanged();
    }
    
    /**
     * Remove a user from the <code>Vector</code> list of users.
     * @param username is the name of the user to remove
     * @return <br>
     *     -true = user was removed successfully.<br>
     *     -false = user was NOT removed.
     */
    public boolean removeUser(String username) {
        // The default entry can never be removed.
        if(username.equalsIgnoreCase("All Users")) {
            return false;
        }
        
        // Starts at 1 so entry 0 is never removed. Only the first match is removed.
        for(int i=1; i<m_userList.size(); i++) {
            if(username.trim().equalsIgnoreCase(((PermissionList)m_userList.get(i)).getName())) {
                m_userList.remove(i);
                fireTableDataChanged();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Read a comma delimited string and populate the users
     * with various permissions.
     * @param list is a comma delimited list of user names
     * @param permission is the type of permission to set
     */
    public void createUsersList(String list, int permission) {
        // A blank or whitespace-only list changes nothing. Nothing is fired here, so the caller
        // must refresh the table.
        if(list.trim().length() > 0) {
            String nameStr[] = list.split(",");
            for(int i=0; i<nameStr.length; i++) {
                boolean found = false;
                for(int j=0; j<m_userList.size(); j++) {
                    // This test also matches group entries, because GroupPermissionList extends
                    // PermissionList. A name is therefore compared against users and groups alike.
                    if(m_userList.get(j) instanceof PermissionList) {
                        PermissionList pl = (PermissionList)m_userList.get(j);
                        if(pl.getName().equalsIgnoreCase(nameStr[i])) {
                            found = true;
                            // Only sets the chosen flag to true. Flags set by earlier calls stay
                            // as they are, so one entry can collect several permissions across
                            // calls.
                            pl.setPermission( permission );
                        }
                    }
                }// end inner FOR loop[j]
                // A name repeated in the list matches the entry added on its first occurrence, so
                // no duplicate entry is created.
                if(!found) {
                    PermissionList newbie = new PermissionList(nameStr[i]);
                    newbie.setPermission( permission );
                    m_userList.add(newbie);
                }
            }// outer FOR TO loop[i]
        } // TRIM check
    } // end of METHOD
    
    /**
     * Read a comma delimited string and populate the groups
     * with various permissions.
     * @param list is a comma delimited list of group names
     * @param permission is the type of permission to set
     */
    public void createGroupsList(String list, int permission) {
        // Same rules as createUsersList, but only group entries are searched, and new names become
        // group entries.
        if(list.trim().length() > 0) {
            String nameStr[] = list.split(",");
            for(int i=0; i<nameStr.length; i++) {
                boolean found = false;
                for(int j=0; j<m_userList.size(); j++) {
                    if(m_userList.get(j) instanceof GroupPermissionList) {
                        GroupPermissionList pl = (GroupPermissionList)m_userList.get(j);
                        if(pl.getName().equalsIgnoreCase(nameStr[i])) {
                            found = true;
                            pl.setPermission( permission );
                        }
                    }
                }// end inner FOR loop[j]
                if(!found) {
                    GroupPermissionList newbie = new GroupPermissionList(nameStr[i]);
                    newbie.setPermission( permission );
                    m_userList.add(newbie);
                }
            }// outer FOR TO loop[i]
        } // TRIM check
    } // end of METHOD
    
    /** Establish Read/Write/Deny access on behalf of
     * the user. An instance is held within a Vector collection.
     */
    private class PermissionList {
        String m_name;
        boolean readAccess = false;
        boolean writeAccess = false;
        boolean readDeny = false;
        boolean writeDeny = false;
        
        /** Constructor
         * @param name is the name of the user
         */
        public PermissionList(String name) {
            m_name = name;
        }
        
        /** Get the name of the user
         * @return String
         */ 
        public String getName() {
            // Returned trimmed, so every name comparison in the model ignores surrounding spaces
            // in stored names.
            return m_name.trim();
        }
        
        /** Get the read access value from a particular user.
         * @return boolean<br>
         *         -true     : grant read access<br>
         *         -false : revoke read access
         */
        public boolean getReadAccess() {
            return readAccess;
        }
        
        /** Get the read access value from a particular user.
         * @return boolean<br>
         *         -true     : deny read access<br>
         *         -false : grant read access
         */
        public boolean getReadDeny() {
            return readDeny;
        }
        
        /** Get the write access value from a particular user.
         * @return boolean<br>
         *         -true     : grant write access<br>
         *         -false : revoke write access
         */
        public boolean getWriteAccess() {
            return writeAccess;
        }

        /** Get the write access value from a particular user.
         * @return boolean<br>
         *         -true     : deny write access<br>
         *         -false : grant write access
         */
        public boolean getWriteDeny() {
            return writeDeny;
        }
        
        /** Set the read access value from a particular user.
         * @param value<br>
         *         -true     : grant read access<br>
         *         -false : revoke read access
         */
        public void setReadAccess(boolean value) {
            this.readAccess = value;
        }

        /** Set the write access value from a particular user.
         * @param value<br>
         *         -true     : grant write access<br>
         *         -false : revoke write access
         */
        public void setWriteAccess(boolean value) {
            this.writeAccess = value;
        }

        /** Set the read permission to DENY access while
         * critera is met.
         * @param value<br>
         *         -true     : deny read access<br>
         *         -false : grant read access
         */
        public void setReadDeny(boolean value) {
            this.readDeny = value;
        }
        
        /** Set the write permission to DENY access while
         * critera is met.
         * @param value<br>
         *         -true     : deny write access<br>
         *         -false : grant write access
         */
        public void setWriteDeny(boolean value) {
            this.writeDeny = value;
        }
        
        public void setPermission(int permission) {
            // The case labels are compile-time constants of the enclosing model, which this
            // non-static inner class can reach.
            switch(permission){
                case READACCESS:
                    this.setReadAccess(true);
                    break;
                case WRITEACCESS:
                    this.setWriteAccess(true);
                    break;
                case READDENY:
                    this.setReadDeny(true);
                    break;
                case WRITEDENY:
                    this.setWriteDeny(true);
                    break;
            }
        }
                
        public String toString(){
            // getValueAt finds the selected entry through this value.
            return this.getName();
        }
    }
 
    /** Establish Read/Write/Deny access on behalf of
     * the group. An instance is held within a Vector collection.
     */
    private class GroupPermissionList extends PermissionList {
        /** Constructor
         * @param name is the name of the group
         */
        public GroupPermissionList(String name) {
            super(name);
        }
    } 
    
    /** Get column count.
     * @return int
     */
    public int getColumnCount() {
        // Column 0 is the permission label, 1 is Allow and 2 is Deny.
        return 3;
    }

    /** Get row count.
     * @return int
     */
    public int getRowCount() {
        // Row 0 is read and row 1 is write, for the selected entry only.
        return 2;
    }

    /** Get object at a particular cell.
     * @return Object
     */
    public Object getValueAt(int row, int col) {
        int index = 0;
        PermissionList pl = null;
        
        // The first case-insensitive match wins. With no match, index stays 0 and the default
        // entry is shown.
        for(int i=0; i<m_userList.size(); i++) {
            if(m_userList.get(i).toString().equalsIgnoreCase(m_selectedUser)) {
                index = i;
                break;
            }
        }

        if(m_userList.get(index) instanceof PermissionList) {
            pl = (PermissionList)m_userList.get(index);
        } else if(m_userList.get(index) instanceof GroupPermissionList) {
            pl = (GroupPermissionList)m_userList.get(index);
        }

        switch(col) {

        case 0: // permission name column
            if(row == 0) {
                // Column 0 returns the localized label from the client properties. It returns null
                // if the key is absent.
                return m_props.getProperty("Group.SecurityTab.Read.txt"); // "Read access"
            } else if(row == 1) {
                return m_props.getProperty("Group.SecurityTab.Write.txt"); // "Write access";
            }
            break;

        case 1: // Allow column
            if(row == 0) {
                if(pl.getReadAccess()){
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            } else if(row == 1) {
                if(pl.getWriteAccess()) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
            break;
        
        case 2: // Deny column
            if(row == 0) {
                if(pl.getReadDeny()) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            } else if(row == 1) {
                if(pl.getWriteDeny()) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        }
        return null;
    }

    /** Set the value at a specific cell.
     */
    public void setValueAt(Object value, int row, int col) {
        // As in getValueAt, the first matching entry is the one edited.
        int index = 0;
           
        for(int i=0; i<m_userList.size(); i++) {
            PermissionList pl = (PermissionList)m_userList.get(i);
            if(pl.getName().equalsIgnoreCase(m_selectedUser)) {
                index = i;
                break;
            }
        }
        
        PermissionList pl = (PermissionList)m_userList.get(index);
        
        switch(col) {
        case 1: // Allow column
            if(row == 0) {
                // The value is compared by identity, so only the Boolean.TRUE instance counts as
                // checked. Boolean.valueOf and JTable's checkbox editor supply that instance.
                if(value == Boolean.TRUE) {
                    // The default entry goes through setDefault*Access so its allow and deny stay
                    // opposite. For example, unchecking Allow there also checks Deny.
                    if(index == 0) {
                        setDefaultReadAccess(true);
                    } else {
                        pl.setReadAccess(true);
                        // For other entries, checking Allow clears Deny. Unchecking Allow leaves
                        // Deny alone, so both boxes can end up clear.
                        pl.setReadDeny(false);
                    }
                } else {
                    if(index == 0) {
                        setDefaultReadAccess(false);
                    } else {
                        pl.setReadAccess(false);
                    }
                }
            } else if(row == 1) {
                if(value == Boolean.TRUE) {
                    if(index == 0) {
                        setDefaultWriteAccess(true);
                    } else {
                        pl.setWriteAccess(true);
                        pl.setWriteDeny(false);
                    }
                } else {
                    if(index == 0) {
                        setDefaultWriteAccess(false);
                    } else {
                        pl.setWriteAccess(false);
                    }
                }
            }
            break;
        
        case 2: // Deny column
            if(row == 0) {
                if(value == Boolean.TRUE) {
                    if(index == 0) {
                        setDefaultReadAccess(false);
                    } else {
                        // Checking Deny clears Allow. Unchecking Deny only clears Deny.
                        pl.setReadDeny(true);
                        pl.setReadAccess(false);
                    }
                } else {
                    if(index == 0) {
                        setDefaultReadAccess(true);
                    } else {
                        pl.setReadDeny(false);
                    }
                }
            } else if(row == 1) {
                if(value == Boolean.TRUE) {
                    if(index == 0) {
                        setDefaultWriteAccess(false);
                    } else {
                        pl.setWriteDeny(true);
                        pl.setWriteAccess(false);
                    }
                } else {
                    if(index == 0) {
                        setDefaultWriteAccess(true);
                    } else {
                        pl.setWriteDeny(false);
                    }
                }
            }
            break;
        }
        
        fireTableCellUpdated(row, col);
        // A change to the default entry can flip the other column as well, so the full refresh
        // follows the single-cell event.
        fireTableDataChanged();
    }

    /** Get column name.
     * @return String
     */
    public String getColumnName(int col) {
        switch(col) {
        case 0:
            return m_props.getProperty("Group.SecurityTab.Permissions.txt");
        
        case 1:
            return m_props.getProperty("Group.SecurityTab.Allow.txt");
                
        case 2:
            return m_props.getProperty("Group.SecurityTab.Deny.txt");
        default:
            break;
        }
        
        return "";
    }

    /** Enable / disable editable cell. */
    public boolean isCellEditable(int row, int col) {
        if(col == 0) { // permission name column
            return false;
        } else if((col == 1) || (col == 2)) { // Allow & Deny columns
            return true;
        }
        return false;
    }

    /** Get colum class
     * @return <code>Class</code>
     */
    public Class getColumnClass(int c) {
        // Returns String for column 0 and Boolean for columns 1 and 2, so JTable draws checkboxes
        // there. At least one entry must exist, and the label property must be present, or this
        // throws.
        return getValueAt(0, c).getClass();
    }

}
