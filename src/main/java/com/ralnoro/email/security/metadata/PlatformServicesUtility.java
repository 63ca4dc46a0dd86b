package com.ralnoro.email.security.metadata;

import com.ralnoro.email.common.error.SDMException;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.Environment;
import com.ralnoro.services.deployment.MetadataSourceFactory;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.ServiceLoader;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.security.login.OMILoginModule;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * The server's link to the platform (metadata) services, set up once at start from
 * omasec.properties in the config directory: metadataServer, metadataPort, rootUser, rootPassword,
 * repository, softwareComponent and domain. Without that file the platform services are not
 * configured and nothing is started.
 */
public class PlatformServicesUtility {

	private static Properties m_omr_props = null;

	private static DiscoveryServiceInterface m_discovery = null;

	private static UserContextInterface m_user_context = null;

	/**
	 * Deploys the platform services described by the given omasec.properties file.
	 */
	public static synchronized void startServices(File omrConfigFile) throws ServiceException, SDMException {
		if (omrConfigFile == null || !omrConfigFile.exists())
			return;

		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(omrConfigFile);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new SDMException("Cannot read " + omrConfigFile.getAbsolutePath(), e);
		}
		m_omr_props = props;

		String host = props.getProperty("metadataServer", "localhost");
		String port = props.getProperty("metadataPort", "8561");
		String domain = props.getProperty("domain", "DefaultAuth");

		// log in through the platform's login module
		AppConfigurationEntry[] entries = new AppConfigurationEntry[1];
		Map<String, String> options = new HashMap<String, String>();
		options.put("host", host);
		options.put("port", port);
		options.put("domain", domain);
		entries[0] = new AppConfigurationEntry(OMILoginModule.class.getName(),
				AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, options);
		Environment environment = new Environment();
		environment.setAppConfigurationEntry(entries);

		Properties source = new Properties();
		source.setProperty("omr_host", host);
		source.setProperty("omr_port", port);
		source.setProperty("omr_user", props.getProperty("rootUser", ""));
		source.setProperty("omr_password", getRootPassword());
		source.setProperty("omr_repository", props.getProperty("repository", "Foundation"));
		source.setProperty("software_component", props.getProperty("softwareComponent", ""));

		DiscoveryServiceInterface discovery = DiscoveryService.defaultInstance();
		MetadataSourceInterface metadataSource = MetadataSourceFactory.newMetadataSource(source);
		ServiceLoader.deployServices(metadataSource, environment, discovery);
		m_discovery = discovery;
	}

	/**
	 * Logs the server's root user in to the foundation user service. Does nothing when the services
	 * were not started.
	 */
	public static synchronized void loginToFoundationService() throws ServiceException, SDMException {
		if (m_discovery == null)
			return;
		UserServiceInterface userService = (UserServiceInterface) m_discovery.findService(new ServiceTemplate(
				new Class[] { UserServiceInterface.class }, null));
		if (userService == null)
			throw new ServiceException("The foundation user service is not available.");
		m_user_context = userService.newUser(m_omr_props.getProperty("rootUser", ""), getRootPassword(),
				m_omr_props.getProperty("domain", "DefaultAuth"));
	}

	/**
	 * The named stored process, found through the deployed services.
	 */
	public static synchronized StoredProcess2Interface getStoredProcess(String name)
			throws ServiceException, RemoteException {
		if (m_discovery == null || m_user_context == null)
			throw new RemoteException("The platform services are not started.");
		StoredProcess2Interface sp = (StoredProcess2Interface) m_discovery.findService(new ServiceTemplate(
				new Class[] { StoredProcess2Interface.class }, new Object[] { name }));
		if (sp == null)
			throw new ServiceException("Stored process " + name + " is not available.");
		return sp;
	}

	private static String getRootPassword() throws SDMException {
		try {
			return SecurityUtils.decodePassword(m_omr_props.getProperty("rootPassword", ""));
		} catch (Exception e) {
			throw new SDMException(e);
		}
	}
}
