/*
 * Runs one user or group administration action against the bulk email server's security manager
 * and reports the result as plain NOTE lines, or as XML when an "xml" key is present. The action
 * is chosen by which key appears in the argument Properties, tested in a fixed order: reset,
 * adduser, deleteuser, listusers, modifyuser, addgroup, modifygroup, deletegroup, listgroups. Only
 * the first match runs. Group changes follow one pattern: read the group Vector from the manager,
 * edit it or its groups, then write the whole Vector back with setUserGroups. The private helpers
 * find groups by name ignoring case, test membership by exact user id, and render groups as XML.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.security.SecurityUtils;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * The ebSecurityCommand class provides security management for the BulkEmail server.
 *
 */
public class ebSecurityCommand implements ebCommandInterface {

/**
 * Executes the command
 * @param server a BulkEmailServer instance
 * @param cmdLineArguments command line arguments provided by the user
 * @param debug debug flag
 * @param out PrintWriter to receive output
 * @throws Exception if the command fails
 */
public static void doCommand(
		BulkEmailServer server,
		Properties cmdLineArguments,
		boolean debug,
		PrintWriter out)
		throws Exception {
			
	// Every branch below works through this one manager instance.
	BulkEmailServerSecurityMgr mgr = server.getSecurityManager();

	// Holds message texts by key; the exceptions below take their messages from it.
	Properties props = ebTool.getProperties();
	// only basic security (type 12) is supported
	if (mgr.getType() != 12  ) {
		// Throwing here means no user or group is touched when the manager is of any other type.
		throw new Exception ( props.getProperty( "OnlyBasicSecurity.txt" ) );
	}

	// If several action keys are given, only the first in this chain runs, so "reset" together
	// with "adduser" performs only the reset.
	if ( cmdLineArguments.containsKey( "reset" ) ) {
		
		Vector users = mgr.getUsers();
		out.println("NOTE: Removing existing users." );
		out.println();
		// Walking from the last index down means removals that shorten this Vector would not skip
		// entries.
		for ( int i = users.size() -1; i >= 0; i-- ) {
			Object o = users.get( i );
			// Entries of any other type are left in place and not reported.
			if ( o instanceof BulkEmailServerUserContext ) {
				BulkEmailServerUserContext t = (BulkEmailServerUserContext)o;
				if ( cmdLineArguments.containsKey( "xml" ) ) {
					out.println("<removeuser>" +  t.getUserId() + "</removeuser>" );
					out.println("<message>User " +  t.getUserId() + " removed successfully.</message>" );
				} else {
					out.println("NOTE: User " +  t.getUserId() + " remove successfully." );
				}
				// An exception from removeUser ends the command, leaving the users before it in
				// the loop already removed.
				mgr.removeUser( t.getUserId() );
			}
		}

		out.println();
		out.println("NOTE: Adding default users." );
		out.println();

		//admin with admin authority
		mgr.addUser("admin", "admin1", 4 );
		if ( cmdLineArguments.containsKey( "xml" ) ) {
			out.println("<adduser>" +  "admin" + "</adduser>" );
			out.println("<message>User " +  "admin" + " added successfully.</message>" );
		} else {
			out.println("NOTE: User " +  "admin" + " added successfully." );
		}

		//runner with runner authority
		mgr.addUser("runner", "runner1", 3 );
		if ( cmdLineArguments.containsKey( "xml" ) ) {
			out.println("<adduser>" +  "runner" + "</adduser>" );
			out.println("<message>User " +  "runner" + " added successfully.</message>" );
		} else {
			out.println("NOTE: User " +  "runner" + " added successfully." );
		}
		
		//writer with writer authority
		mgr.addUser("writer", "writer1", 2);
		if ( cmdLineArguments.containsKey( "xml" ) ) {
			out.println("<adduser>" +  "writer" + "</adduser>" );
			out.println("<message>User " +  "writer" + " added successfully.</message>" );
		} else {
			out.println("NOTE: User " +  "writer" + " added successfully." );
		}

		//guest with guest authority
		mgr.addUser("guest", "guest1", 1);
		if ( cmdLineArguments.containsKey( "xml" ) ) {
			out.println("<adduser>" +  "guest" + "</adduser>" );
			out.println("<message>User " +  "guest" + " added successfully.</message>" );
		} else {
			out.println("NOTE: User " +  "guest" + " added successfully." );
		}

		out.println();
		out.println("NOTE: Removing all user groups." );
		out.println();
		// Replacing the groups with an empty Vector drops every group; this runs after the default
		// users are re-added, so they start with no group memberships.
		Vector groups = new Vector();
		mgr.setUserGroups(groups);

	//
	//add a user
	//
	} else if ( cmdLineArguments.containsKey( "adduser" ) )  {

		// Level defaults to 3. A non-numeric value makes parseInt throw NumberFormatException
		// before the user id is checked.
		int level = Integer.parseInt( cmdLineArguments.getProperty( "level", "3" ));
		
		String uvalue = cmdLineArguments.getProperty( "adduser", null );
		// The key is known to be present, so this is null only if its stored value is not a
		// String, which getProperty reports as null.
		if ( uvalue == null ) {
			throw new Exception ( props.getProperty( "SpecifyUserId.txt" ) );
		}

		// A missing password becomes the empty string and is still passed through decodePassword.
		String pvalue = cmdLineArguments.getProperty( "userpass", "" );
		pvalue = SecurityUtils.decodePassword( pvalue );
		
		String groups = cmdLineArguments.getProperty( "groups", null );
		
		//
		//if replace is specified, we remove the old user first
		//
		if ( cmdLineArguments.containsKey( "replace" ) ) {
			// Any failure, such as the user not existing yet, is ignored so that "replace" also
			// works for a new user.
			try {
				mgr.removeUser( uvalue );
			} catch ( Exception e ){}
		}
		
		// The returned context, not the id string, is the object later added to groups.
		BulkEmailServerUserContext uo = mgr.addUser(uvalue,  pvalue, level);
		if ( cmdLineArguments.containsKey( "xml" ) ) {
			out.println("<adduser>" +  uvalue + "</adduser>" );
			out.println("<message>User " +  uvalue + " added successfully.</message>" );
		} else {
			out.println("NOTE: User " +  uvalue + " added successfully." );
		}
		
		//
		// add the user to any groups that were specified
		//		
		if ( groups != null && groups.trim().length() > 0 ) { 
			// Names are split on commas and trimmed, so "sales, ops" yields the groups "sales" and
			// "ops".
			String[] grouplist = groups.split("," );
			for ( int i = 0; i < grouplist.length; i++ ) {
				String g = grouplist[ i ].trim();
				// The groups are re-read on each pass so a group created on an earlier pass is
				// found.
				Vector ugroups = mgr.getUserGroups();
				UserGroup go = findLocalGroup( ugroups, g );
				// A named group that does not exist is created and saved before the user is added
				// to it.
				if ( go == null ) {
					go = mgr.newUserGroup( g );
					ugroups.add(go);
					mgr.setUserGroups(ugroups);

				}
				// Membership is matched on the exact user id, while the group lookup above ignores
				// case.
				boolean found = containsUser(go, uvalue);
				if ( !found ) {
					if ( cmdLineArguments.containsKey( "xml" ) ) {
						out.println("<message>User " +  uvalue + " added successfully to group " + go.getName() + ".</message>" );
					} else {
						out.println("NOTE: User " +  uvalue + " added successfully to group " + go.getName() + "." );
					}
					// The group object lives inside ugroups, so saving ugroups on the next line
					// stores the new member.
					go.addMember( uo );
					mgr.setUserGroups(ugroups);
				} else {
					if ( cmdLineArguments.containsKey( "xml" ) ) {
						out.println("<message>User " +  uvalue + " already exists in group " + go.getName() + ".</message>" );
					} else {
						out.println("NOTE: User " +  uvalue + " already exists in group " + go.getName() + "." );
					}
				}
			}
		}
		
	//
	//delete a user
	//
	} else if ( cmdLineArguments.containsKey( "deleteuser" ) )  {
		
		String uvalue = cmdLineArguments.getProperty( "deleteuser", null );
		if ( uvalue == null ) {
			throw new Exception ( props.getProperty( "DeleteUserId.txt" ) );
		}
		// Any exception from removeUser propagates and the success message is not printed.
		mgr.removeUser(uvalue);
		if ( cmdLineArguments.containsKey( "xml" ) ) {
			out.println("<deleteuser>" +  uvalue + "</deleteuser>" );
			out.println("<message>User " +  uvalue + " deleted successfully.</message>" );
		} else {
			out.println("NOTE: User " +  uvalue + " deleted successfully." );
		}

	//
	//list users
	//
	} else if ( cmdLineArguments.containsKey( "listusers" ) )  {
		Vector users = mgr.getUsers();
		// This listing is always XML, whether or not "xml" was given.
		out.println("<users>" );
		for ( int i = 0; i < users.size(); i++ ) {
			Object o = users.get( i );
			if ( o instanceof BulkEmailServerUserContext ) {
				BulkEmailServerUserContext t = (BulkEmailServerUserContext)o;
				// Passwords are written through encodePassword.
				out.println("<user password=\"" + SecurityUtils.encodePassword( t.getPassword() ) + "\" name=\"" + t.getUserId() + "\" level=\"" + t.getAuthLevel() + "\">" );
				String gstr = "";
				// The group list is fetched once per user and scanned for groups holding that
				// user's id.
				Vector groups = mgr.getUserGroups();
				for ( int j = 0; j < groups.size(); j++ ) {
					UserGroup go = (UserGroup)groups.get( j );
					if ( containsUser(go, t.getUserId() ) ) {
						if ( gstr.length() != 0 )
							gstr += "," ;
						String gname = go.getName();
						// Commas and double quotes in group names become spaces so the list can be
						// split on commas again; "a,b" appears as "a b".
						gname = gname.replace(',', ' ');
						gname = gname.replace('\"', ' ');
						gstr += gname;
					}
				}
				// Trimming removes spaces at either end left by those replacements.
				out.println("<groups>" + gstr.trim() + "</groups>" );
				out.println("</user>" );
			}
		}
		out.println("</users>" );

	//
	//modify a user
	//
	} else if ( cmdLineArguments.containsKey( "modifyuser" ) )  {

		// -1 stands for "not given" and is replaced by the stored level below.
		int level = Integer.parseInt( cmdLineArguments.getProperty( "level", "-1" ));
		
		String uvalue = cmdLineArguments.getProperty( "modifyuser", null );
		if ( uvalue == null ) {
			throw new Exception ( props.getProperty( "SpecifyUserId.txt" ) );
		}

		String pvalue = cmdLineArguments.getProperty( "userpass", null );
		String groups = cmdLineArguments.getProperty( "groups", null );
				
		Vector users = mgr.getUsers();
		BulkEmailServerUserContext n = null;
		for ( int i = 0; i < users.size(); i++ ) {
			Object o = users.get( i );
			if ( o instanceof BulkEmailServerUserContext ) {
				BulkEmailServerUserContext t = (BulkEmailServerUserContext)o;
				// The match ignores case; if several users differ only by case, the last one found
				// is used.
				if ( t.getUserId().equalsIgnoreCase( uvalue ) ) {
					n = t;
				}
			}
		}
		if ( n == null ) {
			// The check happens before any change, so an unknown user leaves the manager
			// untouched.
			throw new Exception ("User " + uvalue + " does not exist.");
		}
		// An omitted password or level keeps the stored value. As in adduser, a given password is
		// passed through decodePassword.
		if ( pvalue == null ) {
			pvalue = n.getPassword();
		} else {
			pvalue = SecurityUtils.decodePassword( pvalue );
		}
		if ( level == -1 ) {
			level = n.getAuthLevel();
		}
		

		//modify the user
		mgr.modifyUser(uvalue, pvalue, level);
		if ( cmdLineArguments.containsKey( "xml" ) ) {
			out.println("<modifyuser>" +  uvalue + "</modifyuser>" );
			out.println("<message>User " +  uvalue + " modified successfully.</message>" );
		} else {
			out.println("NOTE: User " +  uvalue + " modified successfully." );
		}

		//
		// modify the user group memberships if groups were specified
		//		
		if ( groups != null && groups.trim().length() > 0 ) { 
			String[] grouplist = groups.split("," );
			for ( int i = 0; i < grouplist.length; i++ ) {
				String g = grouplist[ i ].trim();
				Vector ugroups = mgr.getUserGroups();
				// Group handling matches adduser, but the existing context n is added as the
				// member.
				UserGroup go = findLocalGroup( ugroups, g );
				if ( go == null ) {
					go = mgr.newUserGroup( g );
					ugroups.add(go);
					mgr.setUserGroups(ugroups);

				}
				boolean found = containsUser(go, uvalue);
				if ( !found ) {
					if ( cmdLineArguments.containsKey( "xml" ) ) {
						out.println("<message>User " +  uvalue + " added successfully to group " + go.getName() + ".</message>" );
					} else {
						out.println("NOTE: User " +  uvalue + " added successfully to group " + go.getName() + "." );
					}
					go.addMember( n );
					mgr.setUserGroups(ugroups);
				} else {
					if ( cmdLineArguments.containsKey( "xml" ) ) {
						out.println("<message>User " +  uvalue + " already exists in group " + go.getName() + ".</message>" );
					} else {
						out.println("NOTE: User " +  uvalue + " already exists in group " + go.getName() + "." );
					}
				}
			}
		}
		
	//
	// add a group
	//
	} else if ( cmdLineArguments.containsKey( "addgroup" ) )  {

		String gvalue = cmdLineArguments.getProperty( "addgroup", null );
		if ( gvalue == null ) {
			throw new Exception ( props.getProperty( "NewGroupeSpecify.txt" ) );
		}
		Vector v = mgr.getUserGroups();
		// The existing-group test ignores case, so "Sales" clashes with "sales".
		UserGroup sg = findLocalGroup( v, gvalue);
		if ( sg != null ) {
			// Without "replace" this reports an error and returns normally instead of throwing.
			if ( !cmdLineArguments.containsKey( "replace" ) ) {
				out.println("ERROR: Group '" + gvalue + "' already exists." );
				out.println();
				return;
			} else {
				out.println("WARNING: Replacing '" + gvalue + "' with an empty group." );
				//remove the old group
				for ( int i = v.size() - 1; i >= 0; i-- ) {
					UserGroup g = (UserGroup) v.get(i);
					if ( g.getName().equalsIgnoreCase( gvalue ) ) { //this is the one
						v.remove(g);
					}
				}
				mgr.setUserGroups(v);
				// Re-reading after the save gives the list the new group is added to.
				v = mgr.getUserGroups();
			}
		} 
			
		// The new group is not stored until it is appended to v and saved further down.
		UserGroup g = mgr.newUserGroup( gvalue );
		v = mgr.getUserGroups();
		
		String ul = cmdLineArguments.getProperty( "userlist", null );
		if ( ul != null ) {
			String[] ula = ul.split(",");
			for ( int i = 0; i < ula.length; i++ ) {
				// User names are added as given, untrimmed, and are not checked against existing
				// users here.
				g.addMember( ula[ i ] );
				out.println("NOTE: Added user '" + ula[ i ] + "' to group '" + gvalue + "'." );
			}
		}
		
		String gl = cmdLineArguments.getProperty( "grouplist", null );
		if ( gl != null ) {
			String[] gla = gl.split(",");
			for ( int i = 0; i < gla.length; i++ ) {
				// Only groups already stored can be nested. Names that match none are skipped
				// without a message, and the new group is not yet in v.
				sg = findLocalGroup( v, gla[ i ] );
				if ( sg != null ) {
					out.println("NOTE: Added group '" + gla[ i ] + "' to group '" + gvalue + "'." );
					g.addMember( sg );
				}
			}
		}
		
		//save the group
		v.add( g );
		// Saving the whole Vector stores the new group together with its members.
		mgr.setUserGroups( v );

		if ( cmdLineArguments.containsKey( "xml" ) ) {
			serializeGroup( out, g );
		}
		
	//
	//modify a group
	//
	} else if ( cmdLineArguments.containsKey( "modifygroup" ) )  {

		String gvalue = cmdLineArguments.getProperty( "modifygroup", null );
		if ( gvalue == null ) {
			throw new Exception ( props.getProperty( "ModifyGroup.txt" ) );
		}
		Vector v = mgr.getUserGroups();
		UserGroup g = findLocalGroup( v, gvalue );
		if ( g == null ) {
			// Unlike addgroup and deletegroup, a missing group here is reported by throwing.
			throw new Exception ( "User group '" + gvalue + "' not found." );
		}
	
		if ( cmdLineArguments.containsKey( "replace" ) ) {
			//instead of adding to the group, we want to replace the membership
			g.getMembers().clear();
			out.println("NOTE: Replacing all user and groups in group '" + gvalue + "'." );
		}
	
		String ul = cmdLineArguments.getProperty( "userlist", null );
		if ( ul != null && ul.trim().length() > 0 ) {
			String[] ula = ul.split(",");
			for ( int i = 0; i < ula.length; i++ ) {
				try {
					// The "remove" flag switches both lists from adding to removing.
					if ( cmdLineArguments.containsKey( "remove" ) ) {
						g.removeMember( ula[ i ] );
						out.println("NOTE: Removed user '" + ula[ i ] + "' from group '" + gvalue + "'." );
					} else {
						g.addMember( ula[ i ] );
						out.println("NOTE: Added user '" + ula[ i ] + "' to group '" + gvalue + "'." );
					}
				} catch ( Exception e ) {
					if ( cmdLineArguments.containsKey( "xml") ) {
						out.println("<warning>" + ebTool.escape( e.getMessage() ) + "</warning>" );
					} else {
						out.println("WARNING: " + e.getMessage() );
					}			
				}
			}
		}
		
		String gl = cmdLineArguments.getProperty( "grouplist", null );
		if ( gl != null && gl.trim().length() > 0 ) {
			String[] gla = gl.split(",");
			for ( int i = 0; i < gla.length; i++ ) {
				try {
					UserGroup sg = findLocalGroup( v, gla[ i ] );
					if ( sg == null ) {
						// The unknown group is reported through the catch below as a warning.
						throw new Exception ( "User group '" + gla[ i ] + "' does not exist.");
					}
					if ( sg != null ) {
						if ( cmdLineArguments.containsKey( "remove" ) ) {
							// Removal passes the name string, while addition passes the group
							// object found above.
							g.removeMember( gla[ i ] );
							out.println("NOTE: Removed group '" + gla[ i ] + "' from group '" + gvalue + "'." );
						} else {
							g.addMember( sg );
							out.println("NOTE: Added group '" + gla[ i ] + "' to group '" + gvalue + "'." );
						}
					}
				} catch ( Exception e ) {
					if ( cmdLineArguments.containsKey( "xml") ) {
						out.println("<warning>" + ebTool.escape( e.getMessage() ) + "</warning>" );
					} else {
						out.println("WARNING: " + e.getMessage() );
					}			
				}
			}
		}
		
		//save the group
		if ( !v.contains( g ) ) {
			v.add( g );
		}
		mgr.setUserGroups( v );

		if ( cmdLineArguments.containsKey( "xml" ) ) {
			serializeGroup( out, g );
		}
		
	//
	//delete a group
	//
	} else if ( cmdLineArguments.containsKey( "deletegroup" ) )  {

		String gvalue = cmdLineArguments.getProperty( "deletegroup", null );
		if ( gvalue == null ) {
			throw new Exception ( props.getProperty( "DeleteGroup.txt" ) );
		}
		Vector v = mgr.getUserGroups();
		UserGroup sg = findLocalGroup( v, gvalue );
		// A missing group is reported and the method returns normally without changing anything.
		if ( sg == null ) {
			out.println("ERROR: Group '" + gvalue + "' does not exist." );
			out.println();
			return;
		} else {
			//remove the old group
			for ( int i = v.size() - 1; i >= 0; i-- ) {
				UserGroup g = (UserGroup) v.get(i);
				if ( g.getName().equalsIgnoreCase( gvalue ) ) { //this is the one
					v.remove(g);
				}
			}
			mgr.setUserGroups(v);
			if ( cmdLineArguments.containsKey( "xml" ) ) {
				out.println("<deletegroup>" + gvalue + "</deletegroup>");
				out.println("<message>User group " + gvalue + " successfully removed.</message>");
			} else {
				out.println("NOTE: User group " + gvalue + " successfully removed." );
			}
		} 
		
	//
	//list groups
	//
	} else if ( cmdLineArguments.containsKey( "listgroups" ) )  {
		Vector groups = mgr.getUserGroups();
		// The group listing is always XML, whether or not "xml" was given.
		serializeGroups( out, groups );
	}		
}

/*
 * Serialize a group list to XML.
 */
private static void serializeGroups( PrintWriter out, Vector groups ) {
	out.println("<groups>" );
	UserGroup groupObject = null;
	// Each element must be a UserGroup; any other type makes the cast throw ClassCastException.
	for ( int i = 0; i < groups.size(); i++ ) {
		groupObject = (UserGroup)groups.get(i);
		serializeGroup(out, groupObject);
	}
	out.println("</groups>" );
}

/*
 * Serialize a group object to XML.
 */
private static void serializeGroup( PrintWriter out, UserGroup g ) {

	// Writes each member as a typed element and also builds comma-separated name lists; members
	// [group "x", user "bob"] give grouplist "x" and userlist "bob".
	Vector members = g.getMembers();

	out.println("\t<group name=\"" + ebTool.escape( g.getName() ) + "\" >" );
	out.println("\t\t<members>" );

	String grouplist = "";
	String userlist = "";
	
	for ( int j = 0; j < members.size(); j++ ) {
		Object o = members.get( j );
		// Members that are not groups, whatever their type, are listed as users by their toString
		// value.
		if ( o instanceof UserGroup ) {
			out.println("\t\t\t<member type=\"group\">" + ebTool.escape( o.toString() ) + "</member>");
			String v = ebTool.escape( o.toString() );
			// After escaping, commas and double quotes become spaces so each list splits cleanly
			// on commas.
			v = v.replace(',', ' ');
			v = v.replace('\"', ' ');
					
			// A separator is added only once the list already holds non-blank text.
			if ( grouplist.trim().length() > 0 )
				grouplist += ",";
			grouplist += v;
		} else {
			out.println("\t\t\t<member type=\"user\">" + ebTool.escape( o.toString() ) + "</member>");
			String v = ebTool.escape( o.toString() );
			v = v.replace(',', ' ');
			v = v.replace('\"', ' ');
					
			if ( userlist.trim().length() > 0 )
				userlist += ",";
			userlist += v;
		}
	}						
	out.println("\t\t</members>" );

	out.println("\t\t<grouplist>" + grouplist + "</grouplist>" );
	out.println("\t\t<userlist>" + userlist + "</userlist>" );

	out.println("\t</group>" );
}


/*
 * Determine if a user group contains a specified user
 */
private static boolean containsUser( UserGroup group, String user ) {
	Vector members = group.getMembers();
	boolean found = false;
	for ( int j = 0; j < members.size(); j++ ) {
		Object o = members.get( j );
		// Only string and user-context members count; nested groups are not searched, so
		// membership through a subgroup is not found.
		if ( o instanceof String || o instanceof BulkEmailServerUserContext ) {
			String ts = o.toString();
			// The comparison is case-sensitive and scanning continues after a match.
			if (user.equals( ts ) ) {
				found = true;
			}
		}
	}
	return found;
}
		
/**
 * Returns the first group whose name equals the given name ignoring case, or null if none does or
 * the list is empty.
 */
private static UserGroup findLocalGroup( Vector list, String name ) {
	for ( int i = 0; i < list.size(); i++ ) {
		// Every element is cast to UserGroup, so any other type throws ClassCastException.
		UserGroup g = (UserGroup)list.get( i );
		if ( g.getName().equalsIgnoreCase( name ) ) {
			return g;
		}
	}
	return null;
}

/*
 * Displays the help text for this command
 */
public static void doCommandHelp(PrintWriter out) {
	out.println();
	Properties props = ebTool.getProperties();
	// The usage text comes from the same message Properties used for errors above.
	out.println( props.getProperty("SecurityUsage.txt") );
}

} //class
