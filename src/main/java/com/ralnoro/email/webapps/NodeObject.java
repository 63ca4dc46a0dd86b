/*
 * Wraps a node in a broadcast browsing tree, which can be the server root, a broadcast group or a
 * single broadcast, together with the server, user and password used to reach it. The constructor
 * that is used decides the kind: neither broadcast nor group means root. For root and group nodes,
 * getSubNodes opens a server connection, wraps each child group in a new node with the same
 * credentials and closes the connection. Name, path and moniker each come from whichever object is
 * set.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.util.Properties;
import java.util.Vector;

public class NodeObject {
	
	/**
	 * At most one of these is set by any constructor, and that one decides what kind of node this
	 * is.
	 */
	BulkEmailBroadcast broadcast = null;
	BulkEmailBroadcastGroup group = null;

	String server = "";
	String user = "";
	String password = "";
	
	public NodeObject(String server, String user, String password) {
		this.server = server;
		this.password=password;
		this.user = user;
	}

	public NodeObject(String server, String user, String password, BulkEmailBroadcast broadcast) {
		this.server = server;
		this.password=password;
		this.user = user;
		this.broadcast = broadcast;
	}
	public NodeObject(String server, String user, String password, BulkEmailBroadcastGroup group) {
		this.server = server;
		this.password=password;
		this.user = user;
		this.group = group;
	}

	public String getServer() {
		return server;
	}

	public String getName() {
		
		// The root node has neither a broadcast nor a group, so its label comes from the localized
		// EmailBroadcasts.txt entry.
		Properties props = BroadcastUtil.getProperties();
		
		try {
			if (broadcast != null) {
				
				return broadcast.getName();
				
			} else if (group != null) {
				return group.getName();
			} else {
				return props.getProperty("EmailBroadcasts.txt");
			}
		} catch (Exception e) {
		}
		// Reached only when reading the broadcast or group name throws.
		return "Doh!";
	}

	/**
	 * Gives an empty string unless this node wraps a group.
	 */
	public String getGroupPath() throws Exception {
		
		String path = "";
		if (group != null) {
			path=group.getGroupPath();
		} 
		return path;
	}
	
	
	public boolean isGroup() {
		if (group == null) {
			return false;
		}
		return true;
	}

	public boolean isBroadcast() {
		if (broadcast == null) {
			return false;
		}
		return true;
	}

	/**
	 * Only broadcast nodes have a moniker; group and root nodes give an empty string.
	 */
	public String getMoniker() {
		String moniker="";
		if (isBroadcast()) {
			moniker = broadcast.getMoniker();
		}
		return moniker;
	}
	
	public Vector getSubNodes() {
		
		Vector v = new Vector();
		
		
		// The root node lists the top-level groups by passing null as the parent group.
		if (broadcast == null && group == null) {
			BulkEmailServer besIface = null;
			try {
				besIface = BulkEmailClientConnectionFactory.getServerConnection(server, user, password, false);
				
				Vector groups =besIface.getSubGroups(null);
				
				for (int i=0; i < groups.size(); i++) {
					
					BulkEmailBroadcastGroup g = (BulkEmailBroadcastGroup)groups.get(i);
					
					NodeObject obj = new NodeObject( server, user, password, g);
					
					v.add(obj);
				}
				
				besIface.close();
			} catch (Exception e) {			
			e.printStackTrace();
			// On failure the stack trace is printed, the connection is closed if it was opened,
			// and whatever nodes were already added are still returned.
			if (besIface != null) { try { besIface.close(); } catch (Exception ce) { } }
			}
		} else if (  group != null) {
			try {
				BulkEmailServer besIface = null;
				try {
					besIface = BulkEmailClientConnectionFactory.getServerConnection(server, user, password, false);
					
					Vector groups =besIface.getSubGroups(group);
					
					for (int i=0; i < groups.size(); i++) {
						
						BulkEmailBroadcastGroup g = (BulkEmailBroadcastGroup)groups.get(i);
						
						NodeObject obj = new NodeObject( server, user, password, g);
						
						v.add(obj);
					}
					
					besIface.close();
				} catch (Exception e) {				
				e.printStackTrace();
				if (besIface != null) { try { besIface.close(); } catch (Exception ce) { } }
				}
			} catch (Exception e) {		
			e.printStackTrace();
			}
		} else if ( broadcast != null ){
			// A broadcast is a leaf, and null rather than an empty Vector is what marks it.
			return null;
		}
		
		return v;
		
	}

}
