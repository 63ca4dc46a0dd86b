/*
 * Runs the security actions of the command-line tool, adding, changing, deleting and listing users
 * and user groups through the server's security manager. It performs only the first action whose
 * key appears in the parsed arguments, checked in this order: reset, adduser, deleteuser,
 * listusers, modifyuser, addgroup, modifygroup, deletegroup, listgroups. If none is present it
 * does nothing. Group changes follow one pattern: fetch the group Vector with getUserGroups,
 * change it or a group in it, then store it again with setUserGroups. Results go to the
 * PrintWriter as NOTE lines, or as XML fragments when an xml key is present; the private helpers
 * write groups out, test membership and find groups by name.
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
import com.ralnoro.email.rmi.BulkEmailConstants;

/**
 *
 * Handles the execution for the -security command line argument.
 */
public class ebSecurityCommand implements ebCommandInterface {

/**
 * Handles the execution of the -security command line argument.
 *
 * @param server			The bulk e-mail server to operate against.
 * @param cmdLineArguments	The parsed command line arguments.
 * @param debug				true to enable debug information, false otherwise.
 * @param out				The PrintWriter used for results.
 *
 * @exception Exception		Thrown if an invalid or missing command line argument is found.
 */

	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
		
		// The one manager fetched here serves every branch below, so each read and write of users
		// and groups goes through the same object.
		BulkEmailServerSecurityMgr mgr = server.getSecurityManager();
		
		// 12 is the basic security mode
		if(mgr.getType() != BulkEmailConstants.SECURITY_BASIC) {
			
			// The check runs before any argument is read, so under any other security type nothing
			// is changed and the caller receives the exception.
			throw new Exception("Security ebtool action only supported with basic security.");
			
		}
		
		// Only one branch of this chain runs. With both reset and adduser present, for example,
		// only the reset is done.
		if(cmdLineArguments.containsKey("reset")) {
			
			Vector users = mgr.getUsers();
			
			out.println("NOTE: Removing existing users.");
			out.println();
			
			// The loop walks from the last index down, so entries not yet visited keep their
			// indexes even if removing a user also shrinks this Vector.
			for(int i=users.size()-1; i>=0; i--) {
				
				Object o = users.get(i);
				
				// Entries that are not user contexts are skipped and are never removed.
				if(o instanceof BulkEmailServerUserContext) {
					
					BulkEmailServerUserContext t = (BulkEmailServerUserContext)o;
					
					// The message is printed before removeUser runs. If removeUser throws, a
					// success line is already written and the exception ends the reset.
					if(cmdLineArguments.containsKey("xml")) {
						
						out.println("<removeuser>"+t.getUserId()+"</removeuser>");
						out.println("<message>User "+t.getUserId()+" removed successfully.</message>");
						
					} else {
						
						out.println("NOTE: User "+t.getUserId()+" remove successfully.");
						
					}
					mgr.removeUser(t.getUserId());
					
				}
				
			}
			
			out.println();
			out.println("NOTE: Adding default users.");
			out.println();
			
			// Four fixed accounts are recreated in turn, with third arguments 4, 3, 2 and 1, and
			// each add is followed by its own report.
			mgr.addUser("admin", "admin1", 4);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<adduser>admin</adduser>");
				out.println("<message>User admin added successfully.</message>");
				
			} else {
				
				out.println("NOTE: User admin added successfully.");
				
			}
			
			mgr.addUser("runner", "runner1", 3);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<adduser>runner</adduser>");
				out.println("<message>User runner added successfully.</message>");
				
			} else {
				
				out.println("NOTE: User runner added successfully.");
				
			}
			
			mgr.addUser("writer", "writer1", 2);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<adduser>writer</adduser>");
				out.println("<message>User writer added successfully.</message>");
				
			} else {
				
				out.println("NOTE: User writer added successfully.");
				
			}
			
			mgr.addUser("guest", "guest1", 1);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<adduser>guest</adduser>");
				out.println("<message>User guest added successfully.</message>");
				
			} else {
				
				out.println("NOTE: User guest added successfully.");
				
			}

			out.println();
			out.println("NOTE: Removing all user groups.");
			out.println();
			
			// Storing an empty Vector drops every group, so no group keeps members from before the
			// reset.
			Vector groups = new Vector();
			mgr.setUserGroups(groups);

			
		} else if(cmdLineArguments.containsKey("adduser")) {

			// The level defaults to 3 when no level is given. A non-numeric value throws
			// NumberFormatException before anything changes.
			int level = Integer.parseInt(cmdLineArguments.getProperty("level","3"));
			
			String uvalue = cmdLineArguments.getProperty("adduser",null);
			
			if(uvalue == null) {
				
				throw new Exception("New user id must be specified.");
				
			}
			
			// A missing userpass becomes the empty string, which is still passed through
			// decodePassword.
			String pvalue = cmdLineArguments.getProperty("userpass","");
			
			pvalue = SecurityUtils.decodePassword(pvalue);
			
			String groups = cmdLineArguments.getProperty("groups",null);
			
			if(cmdLineArguments.containsKey("replace")) {

				// Any failure to remove is ignored, so replace on a user that does not exist goes
				// on as a plain add.
				try {
					
					mgr.removeUser(uvalue);
					
				} catch(Exception e) {}
			
			}
			
			// The returned context uo, not the id string, is what gets added to groups below.
			BulkEmailServerUserContext uo = mgr.addUser(uvalue, pvalue, level);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<adduser>"+uvalue+"</adduser>");
				out.println("<message>User "+uvalue+" added successfully.</message>");
				
			} else {
				
				out.println("NOTE: User "+uvalue+" added successfully.");
				
			}
			
	        if(groups != null && groups.trim().length() > 0) {

	        	// The list is split on commas and each piece is trimmed, so "sales, ops" gives the
	        	// groups "sales" and "ops".
	        	String[] grouplist = groups.split(",");

	        	for(int i=0;i<grouplist.length;i++) {
	        		
	        		String g = grouplist[i].trim();
	        		
					// The groups are fetched again on each pass, so a group created on an earlier
					// pass is found here and not created twice.
					Vector ugroups = mgr.getUserGroups();
					UserGroup go = findLocalGroup(ugroups,g);
					
					// A missing group is created and saved straight away, so it stays even if a
					// later step of this pass fails.
					if(go == null) {
						
						go = mgr.newUserGroup(g);
						ugroups.add(go);
						mgr.setUserGroups(ugroups);
						
					}

					// findLocalGroup matches group names without regard to case, but containsUser
					// compares user ids exactly.
					boolean found = containsUser(go,uvalue);
					
					if(!found) {

						if(cmdLineArguments.containsKey("xml")) {

							out.println("<message>User "+uvalue+" added successfully to group "+go.getName()+".</message>");

						} else {

							out.println("NOTE: User "+uvalue+" added successfully to group "+go.getName()+".");

						}
						
						// The member is added to the group object, and the whole Vector is then
						// saved again so the change reaches the manager.
						go.addMember(uo);
						mgr.setUserGroups(ugroups);
						
					} else {

						if(cmdLineArguments.containsKey("xml")) {

							out.println("<message>User "+uvalue+" already exists in group "+go.getName()+".</message>");

						} else {

							out.println("NOTE: User "+uvalue+" already exists in group "+go.getName()+".");

						}

					}
					
	        	}
	        	
	        }

		} else if(cmdLineArguments.containsKey("deleteuser")) {

			String uvalue = cmdLineArguments.getProperty("deleteuser",null);
			
			if(uvalue == null) {
				
				throw new Exception("User id to delete must be specified.");
				
			}

			// If removeUser throws, the exception propagates and no success message is printed.
			mgr.removeUser(uvalue);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<deleteuser>"+uvalue+"</deleteuser>");
				out.println("<message>User "+uvalue+" deleted successfully.</message>");
				
			} else {
				
				out.println("NOTE: User "+uvalue+" deleted successfully.");
				
			}
			
		} else if(cmdLineArguments.containsKey("listusers")) {

			// This listing is always written as XML, whether or not the xml key is given.
			Vector users = mgr.getUsers();
			
			out.println("<users>");
			
			for(int i=0; i<users.size(); i++) {
				
				Object o = users.get(i);
				
				if(o instanceof BulkEmailServerUserContext) {
					
					BulkEmailServerUserContext t = (BulkEmailServerUserContext)o;

					// The password is passed through encodePassword before output. The id is
					// escaped, and the level is printed as it is.
					out.println("<user "+
									"password=\""+SecurityUtils.encodePassword(t.getPassword())+"\" "+
									"name=\""+ebTool.escape(t.getUserId())+"\" "+
									"level=\""+t.getAuthLevel()+"\">");
					
					String gstr = "";
					// The group Vector is fetched again for each user. A group is listed when
					// containsUser finds this exact id among its members.
					Vector groups = mgr.getUserGroups();

					for(int j=0;j<groups.size();j++) {
						
						UserGroup go = (UserGroup)groups.get(j);
						
		        		if(containsUser(go,t.getUserId())) {

		        			if(gstr.length() != 0) {
		        				
			        			gstr += ",";
		        				
		        			}
		        			
		        			// Commas and double quotes become spaces before escaping, so a name
		        			// cannot split the comma-separated list. For example, "a,b" is written
		        			// as "a b".
		        			String gname = go.getName();
		        			gname = gname.replace(',', ' ');
		        			gname = gname.replace('"', ' ');
							gstr += ebTool.escape(gname);

		        		}
						
					}
					
					// trim removes spaces at either end, such as those left where a quote or comma
					// at the edge of a name was replaced.
					out.println("<groups>"+gstr.trim()+"</groups>");
					
					out.println("</user>");
					
				}
				
			}

			out.println("</users>");
			
		} else if(cmdLineArguments.containsKey("modifyuser")) {

			// A level of -1 marks that no level was given. The user's current level is filled in
			// below.
			int level = Integer.parseInt(cmdLineArguments.getProperty("level","-1"));
			
			String uvalue = cmdLineArguments.getProperty("modifyuser",null);
			
			if(uvalue == null) {
				
				throw new Exception("New user id must be specified.");
				
			}
			
			// Here, unlike adduser, a missing password is left null so the current password can be
			// kept.
			String pvalue = cmdLineArguments.getProperty("userpass",null);
			String groups = cmdLineArguments.getProperty("groups",null);

			Vector users = mgr.getUsers();
			
			BulkEmailServerUserContext n = null;

			for(int i=0; i<users.size(); i++) {
				
				Object o = users.get(i);
				
				if(o instanceof BulkEmailServerUserContext) {
					
					BulkEmailServerUserContext t = (BulkEmailServerUserContext)o;
					
					// Ids match without regard to case. If several ids differ only in case, the
					// last one in the list is the one used.
					if(t.getUserId().equalsIgnoreCase(uvalue)) {
						
						n = t;
						
					}
					
				}
				
			}
			
			if(n == null) {
				
				throw new Exception("User "+uvalue+" does not exist.");
				
			} else {
				
				// Any missing password or level is taken from the existing context, so modifyUser
				// always receives all three values.
				if(pvalue == null) {
					
					pvalue = n.getPassword();
					
				} else {
					
					pvalue = SecurityUtils.decodePassword(pvalue);
					
				}

				if(level == -1) {
					
					level = n.getAuthLevel();
					
				}

			}
			
			// The id is passed as typed on the command line, not as stored in n.
			mgr.modifyUser(uvalue, pvalue, level);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<modifyuser>"+uvalue+"</modifyuser>");
				out.println("<message>User "+uvalue+" modified successfully.</message>");
				
			} else {
				
				out.println("NOTE: User "+uvalue+" modified successfully.");
				
			}
			
	        if(groups != null && groups.trim().length() > 0) {

	        	String[] grouplist = groups.split(",");

	        	for(int i=0;i<grouplist.length;i++) {
	        		
	        		String g = grouplist[i].trim();
	        		
					Vector ugroups = mgr.getUserGroups();
					UserGroup go = findLocalGroup(ugroups,g);
					
					if(go == null) {
						
						go = mgr.newUserGroup(g);
						ugroups.add(go);
						mgr.setUserGroups(ugroups);
						
					}

					// The membership check compares the id as typed, exactly, against the group's
					// members.
					boolean found = containsUser(go,uvalue);
					
					if(!found) {

						if(cmdLineArguments.containsKey("xml")) {

							out.println("<message>User "+uvalue+" added successfully to group "+go.getName()+".</message>");

						} else {

							out.println("NOTE: User "+uvalue+" added successfully to group "+go.getName()+".");

						}
						
						// The existing context n is added, unlike adduser, which adds the context
						// it has just created.
						go.addMember(n);
						mgr.setUserGroups(ugroups);
						
					} else {

						if(cmdLineArguments.containsKey("xml")) {

							out.println("<message>User "+uvalue+" already exists in group "+go.getName()+".</message>");

						} else {

							out.println("NOTE: User "+uvalue+" already exists in group "+go.getName()+".");

						}

					}
					
	        	}
	        	
	        }

		} else if(cmdLineArguments.containsKey("addgroup")) {
			
			String gvalue = cmdLineArguments.getProperty("addgroup",null);
			
			UserGroup sg = null;
			
			if(gvalue == null) {
				
				throw new Exception("New group name must be specified.");
				
			}
			
			Vector v = mgr.getUserGroups();
			
			sg = findLocalGroup(v,gvalue);
			
			if(sg != null) {

				// Without replace this prints ERROR and returns normally. No exception is thrown,
				// and the group list is left as it was.
				if(!cmdLineArguments.containsKey("replace")) {

					out.println("ERROR: Group '"+gvalue+"' already exists.");
					out.println();
					return;

				} else {
					
					out.println("WARNING: Replacing '"+gvalue+"' with an empty group.");

					// Every group whose name matches without regard to case is removed. The list
					// is saved and read again before the new group is built.
					for(int i=v.size()-1;i>=0;i--) {

						UserGroup g = (UserGroup)v.get(i);

						if(g.getName().equalsIgnoreCase(gvalue)) {

							v.remove(g);

						}

					}

					mgr.setUserGroups(v);
					v = mgr.getUserGroups();
					
				}
				
			}
			
			// The new group is filled with members first and only joins v at the end, so this
			// branch's grouplist lookups cannot find it.
			UserGroup g = mgr.newUserGroup(gvalue);
			v = mgr.getUserGroups();
			
			String ul = cmdLineArguments.getProperty("userlist",null);
			
			if(ul != null) {
				
				String[] ula = ul.split(",");
				
				for(int i=0; i<ula.length; i++) {
					
					// The entries are added as raw strings, untrimmed, and are not checked against
					// the existing users.
					g.addMember(ula[i]);
					out.println("NOTE: Added user '"+ula[i]+"' to group '"+gvalue+"'.");
					
				}
				
			}
			
			String gl = cmdLineArguments.getProperty("grouplist",null);
			
			if(gl != null) {
				
				String[] gla = gl.split(",");
				
				for(int i=0; i<gla.length; i++) {

					// Names that match no existing group are skipped without any message.
					sg = findLocalGroup(v,gla[i]);
					
					if(sg != null) {

						out.println("NOTE: Added group '"+gla[i]+"' to group '"+gvalue+"'.");
						g.addMember(sg);
						
					}
					
				}
				
			}
			
			// Appending the group and saving the list is the step that makes it known to the
			// manager.
			v.add(g);
			
			mgr.setUserGroups(v);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				serializeGroup(out,g);
				
			}

		} else if(cmdLineArguments.containsKey("modifygroup")) {
			
			String gvalue = cmdLineArguments.getProperty("modifygroup",null);
			
			if(gvalue == null) {
				
				throw new Exception("Group to modify must be specified.");
				
			}
			
			Vector v = mgr.getUserGroups();

			UserGroup g = findLocalGroup(v,gvalue);
			
			if(g == null) {
				
				throw new Exception("User group '"+gvalue+"' not found.");
				
			}

			if(cmdLineArguments.containsKey("replace")) {

				// This empties the member list that getMembers returns, so only the entries named
				// below are left.
				g.getMembers().clear();
				out.println("NOTE: Replacing all user and groups in group '"+gvalue+"'.");

			}
			
			String ul = cmdLineArguments.getProperty("userlist",null);
			
			if(ul != null && ul.trim().length() > 0) {
				
				String[] ula = ul.split(",");
				
				for(int i=0; i<ula.length; i++) {
					
					// Each entry has its own try block, so one failed add or remove prints a
					// warning and the loop goes on to the next entry.
					try {
						
						if(cmdLineArguments.containsKey("remove")) {

							g.removeMember(ula[i]);
							out.println("NOTE: Removed user '"+ula[i]+"' from group '"+gvalue+"'.");
							
						} else {

							g.addMember(ula[i]);
							out.println("NOTE: Added user '"+ula[i]+"' to group '"+gvalue+"'.");
							
						}
						
					} catch(Exception e) {
						
						if(cmdLineArguments.containsKey("xml")) {
							
							out.println("<warning>"+ebTool.escape(e.getMessage())+"</warning>");
							
						} else {
							
							out.println("WARNING: "+e.getMessage());
							
						}
						
					}
					
				}
				
			}
			
			String gl = cmdLineArguments.getProperty("grouplist",null);
			
			if(gl != null && gl.trim().length() > 0) {
				
				String[] gla = gl.split(",");
				
				for(int i=0; i<gla.length; i++) {
					
					try {

						// A missing group is turned into an exception so that it is reported
						// through the same warning path as other failures.
						UserGroup sg = findLocalGroup(v,gla[i]);
						
						if(sg == null) {

							throw new Exception("User group '"+gla[i]+"' does not exist.");
							
						} else if(sg != null) {
							
							if(cmdLineArguments.containsKey("remove")) {
								
								// A group is removed by its name string but added as a group
								// object.
								g.removeMember(gla[i]);
								out.println("NOTE: Removed group '"+gla[i]+"' from group '"+gvalue+"'.");
								
							} else {
								
								g.addMember(sg);
								out.println("NOTE: Added group '"+gla[i]+"' to group '"+gvalue+"'.");
								
							}
							
						}
						
					} catch(Exception e) {
						
						if(cmdLineArguments.containsKey("xml")) {
							
							out.println("<warning>"+ebTool.escape(e.getMessage())+"</warning>");
							
						} else {
							
							out.println("WARNING: "+e.getMessage());
							
						}
						
					}
				
				}
				
			}
			
			
			// All edits to g are saved with a single setUserGroups after both lists have been
			// processed.
			mgr.setUserGroups(v);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				serializeGroup(out,g);
				
			}
			
		} else if(cmdLineArguments.containsKey("deletegroup")) {
			
			String gvalue = cmdLineArguments.getProperty("deletegroup",null);
			
			UserGroup sg = null;
			
			if(gvalue == null) {
				
				throw new Exception("Group to delete must be specified.");
				
			}
			
			Vector v = mgr.getUserGroups();
			
			sg = findLocalGroup(v,gvalue);

			if(sg == null) {

				// A missing group prints ERROR and returns normally, without an exception.
				out.println("ERROR: Group '"+gvalue+"' does not exist.");
				out.println();
				return;

			}
			
			// The loop walks backwards and removes every group whose name matches without regard
			// to case, before the list is saved.
			for(int i=v.size()-1; i>=0; i--) {
				
				UserGroup g = (UserGroup)v.get(i);
				
				if(g.getName().equalsIgnoreCase(gvalue)) {
					
					v.remove(g);
					
				}
				
			}
			
			mgr.setUserGroups(v);
			
			if(cmdLineArguments.containsKey("xml")) {
				
				out.println("<deletegroup>"+gvalue+"</deletegroup>");
				out.println("<message>User group "+gvalue+" successfully removed.</message>");
				
			} else {
				
				out.println("NOTE: User group "+gvalue+" successfully removed.");
				
			}
			
		} else if(cmdLineArguments.containsKey("listgroups")) {
			
			Vector groups = mgr.getUserGroups();
			
			serializeGroups(out,groups);
			
		}

	}
	
	/**
	 * Each group in the given order goes through serializeGroup, inside one groups element.
	 */
	private static void serializeGroups(PrintWriter out, Vector groups) {
		
		out.println("<groups>");
		UserGroup groupObject = null;
		
		for(int i=0; i<groups.size(); i++) {
			
			groupObject = (UserGroup)groups.get(i);
			serializeGroup(out,groupObject);
			
		}
		
		out.println("</groups>");
		
	}
	
	/**
	 * Each member is written as a member element. UserGroup instances get type group, and any
	 * other object gets type user, using its toString text. The escaped names, with commas and
	 * quotes turned into spaces, are also gathered into two comma-separated lists. Members [group
	 * ops, "bob"] give grouplist "ops" and userlist "bob".
	 */
	private static void serializeGroup(PrintWriter out, UserGroup g) {
		
		Vector members = g.getMembers();

		Object o;
		String v;
		
		out.println("\t<group name=\""+ebTool.escape(g.getName())+"\" >");
		out.println("\t\t<members>");
		
		String grouplist = "";
		String userlist = "";
		
		for(int j=0; j<members.size(); j++) {
			
			o = members.get(j);

			if(o instanceof UserGroup) {

				out.println("\t\t\t<member type=\"group\">"+ebTool.escape(o.toString())+"</member>");
				v = ebTool.escape(o.toString());

    			v = v.replace(',', ' ');
    			v = v.replace('"', ' ');
				
				// A separator goes in only once the list already holds text, so no comma leads the
				// list.
				if(grouplist.trim().length() > 0) {
					
					grouplist = grouplist+",";
					
				}
				
				grouplist = grouplist+v;

			} else {

				out.println("\t\t\t<member type=\"user\">"+ebTool.escape(o.toString())+"</member>");
				v = ebTool.escape(o.toString());

    			v = v.replace(',', ' ');
    			v = v.replace('"', ' ');
				
				if(userlist.trim().length() > 0) {
					
					userlist = userlist+",";
					
				}
				
				userlist = userlist+v;
				
			}
			
		}
		
		out.println("\t\t</members>");
		out.println("\t\t<grouplist>"+grouplist+"</grouplist>");
		out.println("\t\t<userlist>"+userlist+"</userlist>");
		out.println("\t</group>");
		
	}
	
	/**
	 * Only String and user-context members are compared, using toString and exact case. Nested
	 * groups are not searched. The loop does not stop early and returns true if any member
	 * matched.
	 */
	private static boolean containsUser(UserGroup group, String user) {
		
		Vector members = group.getMembers();
		Object o;
		String ts;
		boolean found = false;

		for(int j=0; j<members.size(); j++) {
			
			o = members.get(j);
			
			if(o instanceof String || o instanceof BulkEmailServerUserContext) {

				ts = o.toString();
				
				if(user.equals(ts)) {
					
					found = true;
					
				}
				
			}
			
		}
		
		return found;
		
	}
	
	/**
	 * This returns the first group whose name matches without regard to case, or null. Every entry
	 * is cast to UserGroup, so any other kind of entry throws ClassCastException.
	 */
	private static UserGroup findLocalGroup(Vector list, String name) {
		UserGroup g = null;
		
		for(int i=0;i<list.size();i++) {
			
			g = (UserGroup)list.get(i);
			
			if(g.getName().equalsIgnoreCase(name)) {
				
				return g;
				
			}
			
		}
		
		return null;
		
	}
	
/**
 * Handles the help option for the -security command line argument.
 *
 * @param out				The PrintWriter used for results.
 */
	
	public static void doCommandHelp(PrintWriter out) {
		
		out.println();
		// The usage text comes from the tool's properties under a fixed key. If that key is
		// absent, println writes the text "null".
		Properties props = ebTool.getProperties();
		
		out.println(props.getProperty("SecurityUsage.txt"));
		
	}

}
