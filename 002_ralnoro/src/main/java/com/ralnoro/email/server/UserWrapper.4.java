package com.ralnoro.email.server;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroupProxy;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.GroupProxyImpl;
import com.ralnoro.email.rmi.InternalDistributionList;
import com.ralnoro.email.rmi.PreviewList;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.email.rmi.ma.MAUtils;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.text.Message;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer {

   private ServerCore m_server = null;
   private String m_user = null;
   private String m_clienthost = null;
   private BulkEmailServerUserContext m_context = null;
   private BulkEmailServerLog m_log = null;
   private int m_auth_level = 1;
   private int m_logging_level = 1;
   private Properties m_props = BulkEmailUtils.getProperties();

   /**
    * getDistributionLists() - Returns a vector of internal distribution lists.
    *
    * @return A Vector of the distribution lists.
    * @exception RemoteException If an error occurs.
    */
   public Vector getDistributionLists() throws RemoteException {
      if(m_auth_level < 1) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if(m_logging_level >= 3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getDistributionLists");
         m_log.addNote(m);
      }

      Vector all = m_server.getDistributionLists(m_context);
      Collections.sort(all);
      // Filter ones that they cannot read...
      for(int i = all.size()-1; i>=0; i--) {
         InternalDistributionList dl = (InternalDistributionList)all.get(i);
         if(!(dl.canRead(m_context))) {
            all.remove(dl);
         }
      }
      return all;
   }

   /**
    * getDistributionList() - Returns the distribution list with that name.
    *
    * @param name The name of the distribution list to retrieve.
    * @return The distribution list or null if not found.
    * @exception RemoteException If an error occurs.
    */
   public DistributionList getDistributionList(String name) throws RemoteException {
      if(m_auth_level < 1) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if(m_logging_level >= 3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getDistributionList");
         m_log.addNote(m);
      }

      Vector all = m_server.getDistributionLists(m_context);
      InternalDistributionList dl = null;
      for(int i = all.size()-1; i >= 0; i--) {
         dl = (InternalDistributionList)all.get(i);
         if(dl.canRead(m_context) && dl.getName().equalsIgnoreCase(name)) {
            return dl;
         }
      }
      return null;
   }


   /**
    * getDistributionLists() - Returns a vector of internal distribution
    *  lists matching the specified broadcast types
    *
    * @param types The types of distribution lists 
    * to return.
    * @return A Vector of the distribution lists that match the given criteria.
    * @exception RemoteException If an error occurs.
    */
   public Vector getDistributionLists(long types) throws RemoteException {
      Vector all = getDistributionLists();
      Vector sub = new Vector();
      for(int i = 0; i < all.size(); i++) {
         DistributionList dl = (DistributionList)all.get(i);
         if((dl.getBroadcastTypes() & types) != 0) {
            sub.add(dl);
         }
      }
      return sub;
   }

   /**
    * setDistributionLists() - This causes the server to store a new list of
    *  InternalDistributionLists.
    *
    * @param dlist The vector of DistributionList objects to store.
    * @exception RemoteException If an error occurs.
    */
   public void setDistributionLists(Vector dlist) throws RemoteException {
      if(m_auth_level < 4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if(m_logging_level >= 3) {
         String m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setDistributionLists");
         m_log.addNote(m);
      }

      m_server.setDistributionLists(m_context, dlist);
   }

   /**
    * getScheduleManager() - This is what the client uses to get its ScheduleManager proxy.
    *
    * @return The server's ScheduleManager for that user.
    * @exception RemoteException If an error occurs.
    */
   public ScheduleManager getScheduleManager() throws RemoteException {
      if(m_auth_level < 3) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      else {
         return m_server.getScheduleManager(m_context);
      }
   }

   /**
    * getScheduleManager() - Returns the schedule manager of the given type.
    *
    * @param type The schedule manager type.
    * @return The server's ScheduleManager of that type for that user.
    * @exception RemoteException If an error occurs.
    */
   public ScheduleManager getScheduleManager(int type) throws RemoteException {
      if(m_auth_level < 4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      else {
         return m_server.getScheduleManager(m_context, type);
      }
   }

   /**
    * getServerProperties() - This returns the broadcast server's properties.
    *
    * @return The server properties.
    * @exception RemoteException If an error occurs.
    */
   public Properties getServerProperties() throws RemoteException {
      return(ServerCore.m_server_properties);
   }


   /**
    * getApplicationIdentifiers() - This returns a vector of the registered
    *  application identifiers, if any, from the configured lister class.
    *
    * @return The application identifiers, or null.
    * @exception RemoteException If an error occurs.
    */
   public Vector getApplicationIdentifiers() throws RemoteException {
      String appid_loader = ServerCore.m_server_properties.getProperty("AppIdListerClass", null);
      Method meth = null;
      Vector v = null;
      try {
         if(appid_loader == null) {
            return null;
         }
         ClassLoader loader = ClassLoader.getSystemClassLoader();
         Class listerClass = loader.loadClass(appid_loader);

         meth = listerClass.getMethod("getApplicationIdentifiers", null);
         v = (Vector)meth.invoke(null, null);
         return v;
      }
      catch(Exception e) {
         e.printStackTrace();
         return null;
      }
   }


   /**
    * decodeAspResponse() - This method will call the decoder of the broadcast's
    *  ASP provider on the given string for the given broadcast moniker.
    *
    * @param response The encoded response string.
    * @param moniker The moniker of the broadcast that spawned the response.
    * @return The decoded response string.
    * @exception RemoteException If an error occurs.
    */
   public String decodeAspResponse(String response, String moniker) throws RemoteException {
      Method meth = null;
      Object[] arglist = new Object[1];
      String decoder = "";
      String decoded = "";
      try {
         BulkEmailBroadcast b = m_server.getBroadcast(m_context, moniker);
         if((b == null) || !(b instanceof AspBroadcast)) {
            return response;
         }

         // Get the decoder class name...
         AspProviderManager apm = getAspProviderManager();
         if(apm!= null) {
            decoder = apm.getAspProviderDecoder(((AspBroadcast)b).getAspTypeName());
         }
         if((decoder == null) || (decoder.length() == 0)) {
            return response;
         }

         ClassLoader loader = ClassLoader.getSystemClassLoader();
         Class actionClass = loader.loadClass(decoder);
         Class[] partypes = new Class[1];
         partypes[0] = String.class;		//response;

         meth = actionClass.getMethod("decode", partypes);
         if (meth != null) {
            arglist[0] = response;
            decoded = (String)meth.invoke(null, arglist);
            return decoded;
         }
         else {
            System.out.println("Could not find decoder method AspResponseDecoder");
            return response;
         }
      }
      catch (Exception lse) {
         lse.printStackTrace();
      }

      return decoded;
   }


   /**
    * validateBroadcastHTML() - Broadcast HTML can be validated on the server if a
    *   validation class is configured. This method will call the "validateHTML" method of
    *   the named class, saving the broadcast stream to a temp file.
    *
    * @param inStream The server remote inputStream to read from.
    * @exception RemoteException If an error occurs.
    */
   public void validateBroadcastHTML(BulkEmailServerRemoteStream inStream) throws RemoteException {
      Method meth = null;
      Object[] plist = null;
      String validationClass = ServerCore.m_server_properties.getProperty("HTMLValidationClass", null);

      try {
         if(validationClass != null) {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Class listerClass = loader.loadClass(validationClass);
            Class[] partypes = new Class[2];
            partypes[0] = File.class;
            partypes[1] = String.class;
            plist = new Object[2];
            // Make a temp file...
            File tf = File.createTempFile("bes_validate_" + Long.toString(System.currentTimeMillis(), 36), ".html");
            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(inStream);
            BulkEmailUtils.copyStream(adapter, new FileOutputStream(tf));
            plist[0] = tf;
            plist[1] = inStream.getEncoding();
            meth = listerClass.getMethod("validateHTML", partypes);
            if (meth != null) {
               meth.invoke(null, plist);
            }
            else {
               throw new RemoteException("Method 'validateHTML' not found on " + validationClass);
            }
         }
      }
      catch(Exception e) {
         throw new RemoteException(e.getCause().getMessage());
      }
   }


   /**
    * getAllGroups() - This method simply returns the entire group hierarchy.
    *
    * @return The group hierarchy vector.
    * @exception RemoteException If an error occurs.
    */
   public Vector getAllGroups() throws RemoteException {

      Vector sg = getSubGroupProxies(null);

      // The collection of first-level groups must be added to the whole here...
      // Then, each of the proxylist members must be iterated the same way for
      // all of *their* children.
      for(int i = 0; i < sg.size(); i++) {
         populateProxy((GroupProxyImpl)sg.get(i));
      }
      return sg;
   }

   // Populate a proxy with child proxies.
   private void populateProxy(GroupProxyImpl proxy) throws RemoteException {
      Vector sg = null;
      BulkEmailBroadcastGroup rg = proxy.getRemoteGroup();
      if(rg instanceof ResourceGroup) {
         sg = getResourceSubGroupProxies((ResourceGroup)rg);
      }
      else {
         sg = getSubGroupProxies(proxy.getRemoteGroup());
      }

      proxy.setSubGroupProxies(sg);
      for(int i = 0; i < sg.size(); i++) {
         populateProxy((GroupProxyImpl)sg.get(i));
      }
   }

   /**
    * getPreviewLists() - This returns the same vector of preview
    *  objects as you pushed into setPreviewLists(). A
    *  preview list file is stored on the server machine, but as far
    *  as the client is concerned, it is a vector of PreviewList
    *  objects.
    *
    * @return A Vector of PreviewList objects, or null if no file exists.
    * @exception RemoteException If an error occurs.
    */
   public Vector getPreviewLists() throws RemoteException {
      try {
         String preview_list_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "preview_lists.properties");
         File f = new File(preview_list_file);
         if(!f.exists()) {
            return null;
         }
         Vector v = new Vector();
         FileInputStream fs = new FileInputStream(f);
         Properties p = new Properties();
         p.load(fs);
         for(Enumeration e = p.keys(); e.hasMoreElements();) {
            String name;
            name = e.nextElement().toString();
            PreviewList pl = new PreviewList(name, p.getProperty(name,""));
            v.add(pl);
         }
         fs.close();
         return v;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * setPreviewLists() - This stores a vector of PreviewList objects
    *  as properties in a file in the server machine's configuration
    *  directory. The file is "preview_lists.properties".
    *
    * @param v A Vector of PreviewList objects.
    * @exception RemoteException If an error occurs.
    */
   public void setPreviewLists(Vector v) throws RemoteException {
      if(m_auth_level < 4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         String preview_list_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "preview_lists.properties");
         File f = new File(preview_list_file);
         Properties p = new Properties();
         for(int i = 0; i < v.size(); i++) {
            PreviewList pl = (PreviewList)v.get(i);
            String name = pl.getName();
            Vector alist = pl.getAddresses();
            String value = "";
            if(alist.size() > 0) {
               value = alist.get(0).toString();
               for(int j = 1; j < alist.size(); j++) {
                  value = value + "," + alist.get(j).toString();
               }
            }
            p.setProperty(name, value);
         }
         FileOutputStream s = new FileOutputStream(f);
         p.store(s, "");
         s.close();
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * getGroupReportURL() - Formats the report URL for a group with the server,
    *  user, encoded password, group path and group moniker.
    *
    * @param urlBase The raw URL to be formatted and returned.
    * @param group The group to report on.
    * @return The formatted URL to run the report on.
    * @exception RemoteException If an error occurs.
    */
   public String getGroupReportURL(String urlBase, BulkEmailBroadcastGroup group) throws RemoteException {
      try {
         String gmoniker = "";
         String server = ServerCore.m_host + ":" + ServerCore.m_port;
         String user = m_context.getUserId();
         user = URLEncoder.encode(user, "UTF-8");
         String pass = m_context.getPassword();
         if(!pass.equalsIgnoreCase("1BBD6A4A3995FDF854CA6C3939225A3B274EC5F949D6AB6A")) {
            pass = SecurityUtils.encodePassword(pass);
         }
         pass = URLEncoder.encode(pass, "UTF-8");
         String gpath = null;
         if(group == null) {
            gpath = "\\";
         }
         else{
            gpath = group.getGroupPath();
         }
         if(group != null) {
            gmoniker = group.getMoniker();
         }
         // Encoded twice unless the NoDoublePathEncode system property is set...
         gpath = URLEncoder.encode(gpath, "UTF-8");
         if(!(Boolean.getBoolean("NoDoublePathEncode"))) {
            gpath = URLEncoder.encode(gpath, "UTF-8");
         }
         String str = Message.format(urlBase, server, user, pass, gpath, gmoniker);
         return(str);
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * setServerProperties() - This stores the supplied property list
    *  down into the configuration directory.
    *
    * @param plist The server property list.
    * @exception RemoteException If an error occurs.
    */
   public void setServerProperties(Properties plist) throws RemoteException {
      if(m_auth_level < 4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         File m_config_dir = BulkEmailUtils.getConfigDir();
         File spf = new File(BulkEmailUtils.joinPath(m_config_dir.getAbsolutePath(), "server.properties"));
         FileOutputStream outStream = new FileOutputStream(spf);
         // Encode password fields
         if (!(Boolean.getBoolean("ShowPasswordText"))) {
            for(Enumeration e = plist.keys(); e.hasMoreElements();) {
               String key = e.nextElement().toString();
               String value = plist.getProperty(key, "");
               if (key.toLowerCase().indexOf("password") != -1) {
                  if ((value!=null) && (value.toString().length()>0)) {
                     if (!key.equalsIgnoreCase("SaveLastURLPassword") && !key.equalsIgnoreCase("ShowPasswordText")) {
                        plist.setProperty(key, SecurityUtils.encodePassword(value.toString()));
                     }
                  }
               }
            }
         }
         plist.store(outStream, "SAS Digital Marketing Server Properties");
         outStream.close();

         // Force the server to reload its properties
         m_server.loadServerProperties();
         // Reset marketing automation
         try {
            MAUtils.resetLater();
         }
         catch (Exception cie) {
            cie.printStackTrace();
         }
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * invokeRemoteMethod() - Invokes a static method of a server-side class
    *  on behalf of the client.
    *
    * @param className The name of the server-side class to use.
    * @param method The name of the method to execute.
    * @param signature The method argument signature.
    * @param parms The actual method arguments.
    * @return The method results.
    * @exception RemoteException If an error occurs.
    */
   public Object invokeRemoteMethod(String className, String method, Vector signature, Vector parms) throws RemoteException {

      Method meth = null;

      try {
         className = className.trim();
         method = method.trim();
         ClassLoader loader = ClassLoader.getSystemClassLoader();
         Class listerClass = loader.loadClass(className);
         Class[] partypes = null;
         Object[] plist = null;
         int sigSize = 0;
         if (signature != null) {
            sigSize = signature.size();
         }
         if(sigSize > 0) {
            partypes = new Class[sigSize];
            plist = new Object[sigSize];
            for(int i=0; i < signature.size(); i++) {
               partypes[i] = (Class)signature.get(i);
               plist[i] = parms.get(i);
            }
         }

         meth = listerClass.getMethod(method, partypes);
         if (meth != null) {
            Object ret = meth.invoke(null, plist);
            return ret;
         }
         else {
            throw new RemoteException("Method '" + signature + "' not found on " + className);
         }
      }
      catch(Exception e) {
         throw new RemoteException(e.getCause().getMessage());
      }
   }

   /**
    * previewEmailBroadcast() - Spawns a preview of the broadcast with the given
    *  moniker, reading from the supplied remote stream.
    *
    * @param moniker The moniker of the broadcast to preview.
    * @param paddr The preview address.
    * @param xmlStream The remote server stream to read from.
    * @param types The content types to preview.
    * @exception RemoteException If an error occurs.
    */
   public void previewEmailBroadcast(String moniker, String paddr, BulkEmailServerRemoteStream xmlStream, int types) throws RemoteException {
      String m = null;
      if(m_logging_level >= 2) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
         m_log.addNote(m);
      }
      try {
         BulkEmailBroadcast b = getBroadcast(moniker);
         m_server.previewEmailBroadcast(m_context, b, paddr, xmlStream, types);
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

   /**
    * previewEmailBroadcast() - This method is spawned to preview a given broadcast job.
    *
    * @param broadcast The BulkEmailBroadcast definition to run.
    * @param paddr The preview address.
    * @param types The content types to preview.
    * @return The preview job.
    * @exception RemoteException If an error occurs.
    */
   public BulkEmailJob previewEmailBroadcast(BulkEmailBroadcast broadcast, String paddr, int types) throws RemoteException {
      String m = null;
      if(m_logging_level >= 3) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "previewEmailBroadcast");
         m_log.addNote(m);
      }
      return m_server.previewEmailBroadcast(m_context, broadcast, paddr, types);
   }


   /**
    * setGroupProperties() - This sets a property list on a given node of the broadcast hierarchy.
    *  This method does the permission checking and might trigger a server notification.
    *
    * @return The resulting group.
    * @param group The node to set.
    * @param p The Properties to store.
    * @exception RemoteException If an error occurs.
    */
   public BulkEmailBroadcastGroup setGroupProperties(BulkEmailBroadcastGroup group, Properties p) throws RemoteException {
      if(m_auth_level != 4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }

      InternalGroup ig = (InternalGroup)group;

      ig = (InternalGroup)m_server.setGroupProperties(m_context, group, p);

      if(ig instanceof ResourceGroup) {
         Properties pl = new Properties();
         pl.put("Group", ig);
         pl.put("User", m_context.getUserId());
         SupervisorThread.getListenerManager().fireOnServerNotify("ResGroupPropUpdate", pl);
      }
      return ig;
   }

   /**
    * getEmailBroadcasts() - Returns information about broadcasts modified since
    *  the given time.
    *
    * @param sinceTime The long value of the date and time.
    * @return The vector of broadcasts that have been modified since "sinceTime."
    * @exception RemoteException If an error occurs.
    */
   public Vector getEmailBroadcasts(long sinceTime) throws RemoteException {
      String m = null;
      if(m_logging_level >= 3) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "getEmailBroadcasts");
         m_log.addNote(m);
      }
      return m_server.getEmailBroadcasts(m_context, sinceTime);
   }

   /**
    * getGroupByMoniker() - This returns a broadcast group that has the specified moniker,
    *  anywhere in the hierarchy.
    *
    * @param moniker The moniker of the node to find.
    * @return The broadcast group object.
    * @exception RemoteException If no group is found or an error occurs.
    */
   public BulkEmailBroadcastGroup getGroupByMoniker(String moniker) throws RemoteException {
      Vector list = getAllGroups();      // Get whole hierarchy
      if(moniker.equalsIgnoreCase("Group_null") || moniker.equalsIgnoreCase("Group_root")) {
         BulkEmailBroadcastGroup root = getBroadcastGroup("\\");
         return root;
      }

      BulkEmailBroadcastGroupProxy hit = findGroup(list, moniker);
      if(hit != null) {
         return hit.getRemoteGroup();
      }
      // If the hit is null, then it might be the root node.
      if(hit == null) {
         BulkEmailBroadcastGroup root = getBroadcastGroup("\\");
         if(root.getMoniker().equalsIgnoreCase(moniker)) {
            return root;
         }
      }
      throw new RemoteException(m_props.getProperty("NoGroupFound.txt"));
   }

   // Recursively searches the proxy hierarchy for a group with the given moniker.
   private BulkEmailBroadcastGroupProxy findGroup(Vector v, String moniker) throws RemoteException {
      for(int i = 0; i < v.size(); i++) {
         BulkEmailBroadcastGroupProxy g = (BulkEmailBroadcastGroupProxy)v.get(i);
         if(g.getRemoteGroup().getMoniker().equalsIgnoreCase(moniker)) {
            return g;
         }

         Vector children = g.getSubGroupProxies();
         if(children != null && children.size() > 0) {
            BulkEmailBroadcastGroupProxy hit = findGroup(children, moniker);
            if(hit != null) {
               return hit;
            }
         }
      }
      return null;
   }


   /**
    * setGroupDescription() - This will set a group's description.
    *
    * @param group The group to update.
    * @param d the description string.
    * @exception RemoteException If an error occurs.
    */
   public void setGroupDescription(BulkEmailBroadcastGroup group, String d) throws RemoteException {
      InternalGroup ig = (InternalGroup)group;
      String m = null;
      if(m_logging_level >= 3) {
         m = BulkEmailUtils.formatMessage("UserLogMessage.txt", m_user, m_clienthost, "setGroupDescription");
         m_log.addNote(m);
      }
      if (m_auth_level < 2) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      if (m_context.getAuthLevel() != 4) {
         ig = (InternalGroup)group;
         if (!(ig.canWrite(m_context))) {
            m = BulkEmailUtils.formatMessage("WriteAccessDenied.txt", ig.getGroupPath());
            throw new RemoteException(m);
         }
      }
      m_server.setGroupDescription(m_context, group, d);
      if(ig instanceof ResourceGroup) {
         Properties p = new Properties();
         p.put("Group", ig);
         p.put("User", m_context.getUserId());
         SupervisorThread.getListenerManager().fireOnServerNotify("ResGroupPropUpdate", p);
      }
   }

	// Registered application Ids
	/**
	 * registerAppId() - Registers a calling application with the server
         * and stores its property list.
         *
	 * @param list A property list to be used 
         * to register this application.
	 * @return The resulting application identifier.
	 * @exception RemoteException If an error occurs.
	 */
	public String registerAppId(Properties list) throws RemoteException {
      if(m_auth_level < 3) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      String appid = Long.toString(System.currentTimeMillis(), 36);
      try {
         list.setProperty("Created", Long.toString(System.currentTimeMillis()));
          if (!list.containsKey("Description")) {
            list.setProperty("Description", "");
         }
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         FileOutputStream os = new FileOutputStream(pFile);
         list.store(os, "Application Identifier \"" + appid + "\" Properties");
         os.close();
         return appid;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }
   
	/**
	 * getRegisteredAppIdProperties() - This retrieves the property list of
	 *  a given registered application identifier.
	 *
	 * @param appid The ID to retrieve.
	 * @return The property list.
	 * @exception RemoteException If an error occurs.
	 */
	public Properties getRegisteredAppIdProperties(String appid) throws RemoteException {
      Properties p = new Properties();
      try {
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         FileInputStream is = new FileInputStream(pFile);
         p.load(is);
         is.close();
         return p;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }


	/**
	 * setRegisteredAppIdProperties() - This sets the application identifier properties.
	 *
	 * @param appid The ID to update.
	 * @param plist The property list to store.
	 * @return The property list.
	 * @exception RemoteException If an error occurs.
	 */
	public Properties setRegisteredAppIdProperties(String appid, Properties plist) throws RemoteException {
      if(m_auth_level < 3) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         FileOutputStream os = new FileOutputStream(pFile);
         plist.store(os, "Application Identifier \"" + appid + "\" Properties");
         os.close();
         return plist;
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }


	/**
	 * removeRegisteredAppId() - Removes a registered application identifier.
	 *
	 * @param appid The ID to remove.
	 * @exception RemoteException If an error occurs.
	 */
	public void removeRegisteredAppId(String appid) throws RemoteException {
      if(m_auth_level != 4) {
         throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
      }
      try {
         File apsDir = BulkEmailUtils.getAppIdsDir();
         File pFile = new File(BulkEmailUtils.joinPath(apsDir.getAbsolutePath(), "AppId_" + appid));
         pFile.delete();
      }
      catch(Exception e) {
         throw new RemoteException(e.getMessage());
      }
   }

}
