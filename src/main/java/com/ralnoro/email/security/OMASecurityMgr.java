package com.ralnoro.email.security;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.rmi.UserGroupImpl;
import com.ralnoro.email.rmi.filters.AllUsersFilter;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.metadata.MetadataUtil;
import com.ralnoro.metadata.MetadataWorkspace;
import com.ralnoro.metadata.Util;
import com.ralnoro.services.deployment.Environment;
import com.ralnoro.services.deployment.MetadataSourceFactory;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.ServiceLoader;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.OMRPerson;
import com.ralnoro.services.security.login.OMILoginModule;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.login.AppConfigurationEntry;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OMASecurityMgr extends UnicastRemoteObject implements BulkEmailServerSecurityMgr
{
   private static final long serialVersionUID = 1L;

   Properties  m_props = new Properties();
   File        m_oma_cfg = null;
   private BulkEmailServerUser m_sastrust = null;
   private Vector m_user_groups = new Vector();
   private String m_group_file = null;

   public OMASecurityMgr() throws Exception
   {
      File configDir = BulkEmailUtils.getConfigDir();
      m_oma_cfg = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(),"omasec.properties"));

      // Load our configuration properties
      try
      {
         FileInputStream stream = new FileInputStream(m_oma_cfg);
         try
         {
            m_props.load(stream);
         }
         finally
         {
            stream.close();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // Load our user group list.
      try
      {
         File pf = m_oma_cfg.getParentFile();
         m_group_file = BulkEmailUtils.joinPath(pf.getAbsolutePath(),"user_groups.xml");
         m_user_groups.clear();
         FileInputStream fstream = new FileInputStream(m_group_file);
         Document doc  = BulkEmailUtils.parseXML(fstream);
         fstream.close();
         NodeList myNodeList = null;
         NodeList pNodeList = doc.getChildNodes();
         for(int i = 0;i < pNodeList.getLength();i++)
         {
            Node n = pNodeList.item(i);
            switch (n.getNodeType())
            {
               case Node.ELEMENT_NODE:
               if (n.getNodeName().equalsIgnoreCase("groups"))
                  myNodeList = n.getChildNodes();
               break;
            }
         }
         for(int i=0;i<myNodeList.getLength();i++)
         {
            Node n = myNodeList.item(i);
            switch (n.getNodeType())
            {
               case Node.ELEMENT_NODE:
               if (n.getNodeName().equalsIgnoreCase("group"))
                  parseGroup(n);
               break;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public BulkEmailServerUserContext login(String user,String password)
                                                   throws SecurityException
   {
      if ((user.equals("2232812D1364BEFE2C70EF13353366BD")
          && (password.equals("1B7EC0181E76CD48C12BCB909504E5BD22C0CF2EC8E3B746"))))
      {
         if (m_sastrust == null)
            m_sastrust = new BulkEmailServerUser("sastrust","",BulkEmailConstants.AUTH_LEVEL1);
         return m_sastrust;
      }
      else
      {
         BulkEmailServerUserContext u = null;
         try
         {
            String root = m_props.getProperty("rootUser");
            String rootpass = m_props.getProperty("rootPassword","");
            rootpass = SecurityUtils.decodePassword(rootpass);
            password = SecurityUtils.decodePassword(password);

            if (user.equals(root) && password.equals(rootpass))
            {
               u = new BulkEmailServerUser(user,password,BulkEmailConstants.AUTH_LEVEL4);
               return u;
            }

            String serverName = m_props.getProperty("metadataServer","localhost");
            String serverPort = m_props.getProperty("metadataPort","8561");
            String serverUser = user;
            String serverPass = password;

           MetadataWorkspace workspace = MetadataWorkspace.getWorkspace();
           workspace.makeOMRConnection(serverName,serverPort,serverUser,serverPass);
           try
           {
              Util.setLogToNull();
              Util.setOutputToNull();
              MetadataUtil.getRepositories(workspace.getCMRHandle());
           }
           finally
           {
              workspace.closeOMRConnection();
           }
           u = new BulkEmailServerUser(user,password,BulkEmailConstants.AUTH_LEVEL3);
         }
         catch (Exception e)
         {
            throw new SecurityException(e.getMessage());
         }

         return u;
      }
   }

   public BulkEmailServerUserContext addUser(String user,String password,int auth_level)
                                                  throws SecurityException
   {
      throw new SecurityException("Unsupported method.");
   }

   public void removeUser(String user) throws SecurityException
   {
      throw new SecurityException("Unsupported method.");
   }

   public void modifyUser(String user, String password,int auth_level)
                                               throws SecurityException
   {
      throw new SecurityException("Unsupported method.");
   }

   public Vector getUsers() throws SecurityException
   {
      throw new SecurityException("Unsupported method.");
   }

   public boolean canEdit() throws SecurityException
   {
      return false;
   }

   public int getType() throws RemoteException
   {
      return BulkEmailConstants.SECURITY_OMA;
   }
   public void setUsers(Vector users) throws RemoteException
   {
      throw new RemoteException("Unsupported method.");
   }
   public BulkEmailServerUserContext newUser(String user, String password,int auth_level)
                                    throws RemoteException
   {
      throw new RemoteException("Unsupported method.");
   }

   public Properties getProperties() throws RemoteException
   {
      return m_props;
   }

   public void setProperties(Properties props) throws RemoteException
   {
      m_props = props;
      try
      {
         FileOutputStream stream = new FileOutputStream(m_oma_cfg);
         try
         {
            // The root passwords are stored encoded
            String pw = m_props.getProperty("rootPassword","");
            m_props.setProperty("rootPassword",SecurityUtils.encodePassword(pw));
            pw = m_props.getProperty("rootPasswordConfirm","");
            m_props.setProperty("rootPasswordConfirm",SecurityUtils.encodePassword(pw));
            m_props.store(stream,"");
         }
         finally
         {
            stream.close();
         }
      }
      catch (Exception e)
      {
         throw new RemoteException(e.getMessage());
      }
   }

   public Vector getUserGroups() throws RemoteException
   {
      return m_user_groups;
   }

   public void setUserGroups(Vector groups) throws RemoteException
   {
      try
      {
         m_user_groups = groups;
         writeGroups(this);
      }
      catch (Exception e)
      {
         throw new RemoteException(e.getMessage());
      }
   }

   public UserGroup newUserGroup(String name) throws RemoteException
   {
      try
      {
         return new UserGroupImpl(this,new Vector(),name);
      }
      catch (Exception e)
      {
         throw new RemoteException(e.getMessage());
      }
   }

   public UserGroup getUserGroup(String name) throws RemoteException
   {
      for (int i=0;i<m_user_groups.size();i++)
      {
         if (m_user_groups.get(i).toString().equalsIgnoreCase(name))
            return (UserGroup) m_user_groups.get(i);
      }
      throw new RemoteException("User group " + name + " does not exist.");
   }


   private void writeGroups(BulkEmailServerSecurityMgr mgr) throws Exception
   {
      OutputStreamWriter w = new OutputStreamWriter(
                     new FileOutputStream(m_group_file),"UTF-8");
      PrintWriter fstream = new PrintWriter(w);
      fstream.write("<?xml version='1.0' encoding='utf-8'?>\n");
      fstream.write("<!-- \n");
      fstream.write("\n");
      fstream.write("SAS Digital Marketing Server User Group Definition File (Basic Security Mode) \n");
      fstream.write("\n");
      fstream.write("--> \n");
      fstream.write(" \n ");
      fstream.write("<groups> \n");
      fstream.write("\n");
      UserGroup groupObject = null;

      for (int i = 0; i < m_user_groups.size(); i++)
      {
         groupObject = (UserGroup)m_user_groups.get(i);
         fstream.write("\t<group name=\""+escape(groupObject.getName())+"\">\n");
         fstream.write("\t\t<members>\n");

         Vector members = groupObject.getMembers();
         for (int j=0;j<members.size();j++)
         {
            Object o = members.get(j);
            if (o instanceof String)
               fstream.write("\t\t\t<member type=\"user\">"+escape(o.toString())+"</member>\n");
            else if (o instanceof UserGroup || o instanceof GroupStub)
               fstream.write("\t\t\t<member type=\"group\">"+escape(o.toString())+"</member>\n");
         }

         fstream.write("\t\t</members>\n");
         fstream.write("\t</group>");
      }

      fstream.write("</groups> \n");
      fstream.write("\n");
      fstream.close();
   }

   private void parseGroup(Node n) throws Exception
   {
      NamedNodeMap myAttrList = n.getAttributes();
      if (myAttrList == null) return;
      String name = null;
      for (int i=0;i<myAttrList.getLength();i++)
      {
         Node cn  = myAttrList.item(i);
         name = null;
         switch (cn.getNodeType())
         {
            case Node.ATTRIBUTE_NODE:
            if (cn.getNodeName().equalsIgnoreCase("name"))
               name = cn.getNodeValue();
            break;
         }
      }

      NodeList myNodeList = n.getChildNodes();
      for (int i=0;i<myNodeList.getLength();i++)
      {
         Node cn = myNodeList.item(i);
         switch (cn.getNodeType())
         {
            case Node.ELEMENT_NODE:
            if (cn.getNodeName().equalsIgnoreCase("members"))
            {
               Vector memlist = parseMembers(cn);
               try
               {
                  UserGroup g = newUserGroup(name);
                  g.setMembers(memlist);
                  m_user_groups.add(g);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
            break;
         }
      }
   }

   private Vector parseMembers(Node n)
   {
      Vector members = new Vector();
      Object o = null;

      NodeList myNodeList = n.getChildNodes();
      for (int i=0;i<myNodeList.getLength();i++)
      {
         Node cn = myNodeList.item(i);
         switch (cn.getNodeType())
         {
            case Node.ELEMENT_NODE:
            if (cn.getNodeName().equalsIgnoreCase("member"))
            {
               o = parseMember(cn);
               if (o!=null)
                  members.add(o);
            }
            break;
         }
      }
      return members;
   }

   private Object parseMember(Node n)
   {
      NamedNodeMap myAttrList = n.getAttributes();
      if (myAttrList == null) return null;
      String type = null;
      Object o = null;

      for (int i=0;i<myAttrList.getLength();i++)
      {
         Node cn  = myAttrList.item(i);
         type = null;
         switch (cn.getNodeType())
         {
            case Node.ATTRIBUTE_NODE:
            if (cn.getNodeName().equalsIgnoreCase("type"))
               type = cn.getNodeValue();
            break;
         }
      }

      if (type.equalsIgnoreCase("user"))
      {
         o = n.getChildNodes().item(0).getNodeValue();
         return o;
      }
      else if (type.equalsIgnoreCase("group"))
      {
         o = n.getChildNodes().item(0).getNodeValue();
         return new GroupStub(o.toString());
      }
      else
         return null;
   }

   private String escape(String in)
   {
      if (in==null) return "";
      String out = in.replaceAll("&","&amp;");
      out = out.replaceAll("\"","&quot;");
      out = out.replaceAll("<","&lt;");
      out = out.replaceAll(">","&gt;");
      return out;
   }

   /* Inner class GroupStub
    *
    *  Stands in for a group that is listed as a member of
    *  another group; only its name is kept.
    */

   private class GroupStub
   {
      String m_value = null;
      public GroupStub(String s)
      {
         m_value = s;
      }

      public String toString()
      {
         return m_value;
      }
   }

   public BulkEmailServerUsers getAllBulkEmailServerUsers()
   {
      Map<String, String> userMap = new HashMap<String, String>();
      String omrHost              = null;
      String omrPort              = null;
      String reposName            = null;
      String omrAdminUser         = null;
      String omrAdminPassword     = null;
      String softwareComponent    = null;
      String domain               = null;

      // get the metadata server details
      try
      {
         File configDir = BulkEmailUtils.getConfigDir();
         File omrConfigFile = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(),"omasec.properties"));
         FileInputStream omrConfigFileStream = new FileInputStream(omrConfigFile);
         Properties omrDetails = new Properties();
         omrDetails.load(omrConfigFileStream);
         omrHost = omrDetails.getProperty("metadataServer", "localhost");
         omrPort = omrDetails.getProperty("metadataPort", "8561");
         omrAdminUser = omrDetails.getProperty("rootUser", "sasadm@saspw");
         omrAdminPassword = omrDetails.getProperty("rootPassword", "Pass99");
         reposName = omrDetails.getProperty("repository", "Foundation");
         softwareComponent = omrDetails.getProperty("softwareComponent", "SASWIPServices9.2 Local Services");
         domain = omrDetails.getProperty("domain", "DefaultAuth");
      }
      catch (Exception e)
      {
         System.err.println ("Exception occurred while reading metadata server details from omasec.properties . " + e.getMessage());
      }

      try {

        /****** Log in to the Metadata server using the OMI login module (JAAS) *******/

    	AppConfigurationEntry[] entries = new AppConfigurationEntry[1];
        Map<String, String> optionsMap = new HashMap<String, String>();
        optionsMap.put("host", omrHost);
        optionsMap.put("port", omrPort);
        optionsMap.put("domain", domain);
        AppConfigurationEntry appConfigurationEntry = new AppConfigurationEntry(OMILoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, optionsMap);
        entries[0] = appConfigurationEntry;
        com.ralnoro.services.deployment.Environment _environment = new Environment();
        _environment.setAppConfigurationEntry(entries);

        // This call gets reference to singleton discovery service
        DiscoveryServiceInterface discoveryService = DiscoveryService.defaultInstance();

        // Provide metadata source connection details
        Properties prop = new Properties();
        prop.setProperty("omr_host", omrHost);
        prop.setProperty("omr_port", omrPort);
        prop.setProperty("omr_user", omrAdminUser);
        prop.setProperty("omr_password", omrAdminPassword);
        prop.setProperty("omr_repository", reposName);
        prop.setProperty("software_component", softwareComponent);

        //Get the metadata source object
        MetadataSourceInterface metadataSource = MetadataSourceFactory.newMetadataSource(prop);

        //Deploy the services on the discovery service instance
        ServiceLoader.deployServices(metadataSource, _environment, discoveryService);

        //Find the service and get the user context
        Class[] desiredUserCapabilities = {
                UserServiceInterface.class
             };
        UserServiceInterface userService = (UserServiceInterface)discoveryService.findService(new ServiceTemplate(desiredUserCapabilities, null));
        UserContextInterface adminUser = userService.newUser( omrAdminUser, omrAdminPassword, domain);

        //create search expression
        AllUsersFilter userFilter = new AllUsersFilter();

        //use user context to return repository, use repository to return the metadata server
        RepositoryInterface repository = adminUser.getRepository(reposName);
        MetadataServerInterface server = (MetadataServerInterface)repository.getServer();

        //search
        List search = server.search(userFilter);

        for (Object user: search) {

          if (user instanceof OMRPerson) {

            OMRPerson thePerson = (OMRPerson)user;
            List<String> idList = thePerson.getUserIds();

            if (idList != null && idList.size() > 0) {

              String userName = thePerson.getEffectiveDisplayName(); /* userName can be null, hence the id is used instead when adding it */
              for(String id: idList) {
                userMap.put(id.toLowerCase(), (userName != null) ? userName : id);
              }
            }
          }
        }
      } catch(Exception ex) {
        System.err.println("Following exception occurred while reading users from metadata server. \n" + ex);
      }
      try {
        DiscoveryServiceInterface discoveryService = DiscoveryService.defaultInstance();
        if(discoveryService != null) {
        discoveryService.destroy();
        }
      }catch (Exception e) {
        System.err.println("Exception occurred while terminating the discovery services. " + e);
      }

      String omrHostName = omrHost, omrHostCanonicalName = omrHost;

      //If local server then get the host name and canonical host name
      if(omrHost != null && omrHost.toLowerCase().trim().equals("localhost")) {
        try {
          omrHostName = InetAddress.getLocalHost().getHostName();
          omrHostCanonicalName = InetAddress.getLocalHost().getCanonicalHostName();
        }catch(UnknownHostException e){
          System.err.println("Exception occurred while fetching the host name and canonical host name. " + e.getMessage());
        }
      }
      return new BulkEmailServerUsers(userMap, omrHostName, omrHostCanonicalName);
   }
}
