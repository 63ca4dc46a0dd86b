/*
 * Runs a Swing wizard that collects bulk email server settings and saves them, using a long screen
 * flow in controller mode and a short one in grid node mode. main reads command-line flags and
 * either only stops, unregisters or re-registers the OS service and returns, or builds the config
 * objects and shows the wizard. The panels share the NewConfigInfo held here and reach the server
 * and bounce configs through getters, and registered listeners hear about config changes through
 * fireNewConfigChangedListener. Finish saves the config, may register and start the service, and
 * in controller mode hands off to writeWarFiles under a progress dialog, which builds the web
 * archives and ends the process.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ConfigImpl;
import com.ralnoro.email.server.ConnectionManagerImpl;
import com.ralnoro.email.servlets.config.ConfigurationInfo;
import com.ralnoro.email.servlets.config.ConnectionSelectionPanel;
import com.ralnoro.email.servlets.config.LinkTableSelectionPanel;
import com.ralnoro.email.servlets.config.OptOutTableSelectionPanel;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

public class BulkEmailConfigWizard extends BulkEmailWizard  {

	/**
	 * Built only by wizinit, so it stays null in grid node mode, and Finish uses that null to
	 * decide which panel answers the register-service question.
	 */
	protected SummaryPanel final_panel;
	/**
	 * Holds class/listener pairs in the layout EventListenerList uses, which
	 * fireNewConfigChangedListener walks two slots at a time.
	 */
	protected EventListenerList newConfigChangeListenerList = new EventListenerList();
	private static final long serialVersionUID = 1L;

	/**
	 * Text resources looked up by key for titles, messages and dialog captions.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * Working copy of the settings that the panels edit; Finish copies it back into m_config
	 * through updateConfigObject.
	 */
	private NewConfigInfo m_newConfig = new NewConfigInfo();
	private BulkEmailServerConfig m_config = null;
	private BulkEmailBounceConfig m_bounce_config = null;
	/**
	 * Set by both init methods, so Finish can always validate it or ask it about service
	 * registration.
	 */
	private TrackingTabPanel m_tracking_panel = null;

	private ImageIcon m_image_header;
	private ImageIcon m_image_source;
	private ImageIcon m_image_summary;
	private ImageIcon m_image_type;
	private ImageIcon m_image_links;
	private ImageIcon m_image_new;
	private ImageIcon m_image_data;

	/**
	 * Creates the configuration wizard for the given server and bounce configuration.
	 */
	public BulkEmailConfigWizard(BulkEmailServerConfig config, BulkEmailBounceConfig bconfig, JFrame parent) throws Exception
    {
		// Modal dialog owned by the parent frame; the empty title is replaced just below from the
		// resources.
		super(parent, "", true);

		// Removes the two archives under the app home's mid folder; File.delete just returns false
		// when a file is absent, and any exception is printed without stopping the wizard.
		try {
			File appDir = BulkEmailUtils.getAppHome();

			String delDir = BulkEmailUtils.joinPath(appDir.getAbsolutePath(), "mid", "sdm.war");
			File delFile = new File(delDir);
			delFile.delete();

			delDir = BulkEmailUtils.joinPath(appDir.getAbsolutePath(), "mid", "bess.war");
			appDir = BulkEmailUtils.getAppHome();
			delFile = new File(delDir);
			delFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

        setTitle(m_props.getProperty("Config.WizardTitle.txt"));
		// Installs the connection manager globally through the factory before any panel is built.
		JDBCNamedConnectionManager n = new ConnectionManagerImpl(true);
        JDBCNamedConnectionFactory.setConnectionManager(n);

        // save the configuration data that was passed in
		m_config = config;
		m_bounce_config = bconfig;
		// Sync happens before the panels are built because several of them receive m_newConfig's
		// servlet config in their constructors.
		m_newConfig.syncConfigObject(config);

		if (config.getServerMode() == BulkEmailConstants.SERVER_CONTROLLER){
			wizinit();
		} else {
			gridwizinit();
		}

		// Rewrites the service config files on a background thread while the wizard UI comes up.
		Thread t = new ServiceCommandThread();
		t.start();

		setLocationRelativeTo(null);
		pack();

		// When the owner frame is hidden, it is moved to half the dialog's position with zero
		// size; for example, dialog bounds at (400, 300) put the parent at (200, 150).
		if (!parent.isVisible()){
			Rectangle bounds = getBounds();
			parent.setBounds(bounds.x / 2, bounds.y / 2, 0, 0);
		}
    }

	public ImageIcon getImage(){
		return m_image_new;
	}

	protected void wizinit()
	{
		EmailServerClientUtils.setLookAndFeel(this);

		// Missing icon resources are ignored, leaving the matching icon fields null.
		try {
			m_image_new = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_new_broadcast.gif"));
			m_image_source = m_image_new;
			m_image_header = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_header_information.gif"));
			m_image_type = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_broadcast_type.gif"));
			m_image_summary = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/gen_summary.gif"));
			m_image_data = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_data_table.gif"));
			m_image_links = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_links_tracking.gif"));
		} catch (Exception e){
		}

		String title = m_props.getProperty("ConfigWizardTitle.txt");

		/* Define a screen flow for the wizard using a transition model. */
		WATransitionWizardModel model = new WATransitionWizardModel();
		this.setWizardModel(model);

		/* Add the individual panels to the wizard. */
		Intro intro = new Intro();
		// The second string is the screen id that the transition table below refers to, so the two
		// must match exactly.
		addTab(title, "intro", intro, "intro", m_image_new, false);

		LicensePanel lp = new LicensePanel(m_newConfig);
		addTab(title, "license", lp, "license", m_image_new, false);

		AdditionalJarsPanel jarsPanel = new AdditionalJarsPanel(this);
		addTab(title, "jars", jarsPanel, "jars", m_image_data, false);

		JDBCPanel dp = new JDBCPanel(this);
		addTab(title, "jdbc", dp, "jdbc", m_image_data, false);

		LoggingTabPanel p7 = new LoggingTabPanel(this);
		addTab(title, "logging", p7, "logging", m_image_new, false);

	    try {
			ReplyTabPanel p8 = new ReplyTabPanel(this);
			addTab(title, "bounce", p8, "bounce", m_image_header, false);
	    } catch (Exception e){
	    	e.printStackTrace();
	    }

		SendTabPanel p2 = new SendTabPanel(this);
		addTab(title, "send", p2, "send", m_image_header, false);

		ThreadsTabPanel p3 = new ThreadsTabPanel(this);
		addTab(title, "general", p3, "general", m_image_new, false);

		TrackingTabPanel p6 = new TrackingTabPanel(this);
		addTab(title, "tracking", p6, "tracking", m_image_links, false);
		m_tracking_panel = p6;

		DynamicTabPanel p4 = new DynamicTabPanel(this);
		addTab(title, "dynamic", p4, "dynamic", m_image_type, false);

		SecurityTabPanel sp = new SecurityTabPanel(this);
		addTab(title, "security", sp, "security", m_image_type, false);

		TinyMCETabPanel ttp = new TinyMCETabPanel(this);
		addTab(title, "tinymce", ttp, "tinymce", m_image_new, false);

		JMSConfigTabPanel jp = new JMSConfigTabPanel(this);
		addTab(title, "jms", jp, "jms", m_image_type, false);

		final_panel = new SummaryPanel(this);
		addTab(title, "summary", final_panel, "summary", m_image_summary, false);
		// The summary panel is registered so it hears every fireNewConfigChangedListener call.
		this.addNewConfigChangedListener(final_panel);

		ConnectionSelectionPanel connectionPanel = new ConnectionSelectionPanel(null, m_newConfig.getServletConfig());
		addTab(title, "jdbc2", connectionPanel, "jdbc2", m_image_links, false);

		LinkTableSelectionPanel linkTablePanel = new LinkTableSelectionPanel(null, m_newConfig.getServletConfig());
		addTab(title, "ltable", linkTablePanel, "ltable", m_image_links, false);

		OptOutTableSelectionPanel optoutTablePanel = new OptOutTableSelectionPanel(null, m_newConfig.getServletConfig());
		addTab(title, "optout", optoutTablePanel, "optout", m_image_links, false);

		/* Add the transitions for each screen in the wizard. */
		String[][] saTransitions = {
			{"intro", "NEXT", "license"},
			{"license", "NEXT", "jars"},
			{"jars", "NEXT", "jdbc"},
			{"jdbc", "NEXT", "send"},
			{"send", "NEXT", "tracking"},
			{"tracking", "existing", "dynamic"},
			{"tracking", "new", "jdbc2"},
			{"jdbc2", "NEXT", "ltable"},
			{"ltable", "NEXT", "optout"},
			{"optout", "NEXT", "dynamic"},
			{"dynamic", "NEXT", "logging"},
			{"logging", "NEXT", "bounce"},
			{"bounce", "NEXT", "security"},
			{"security", "NEXT", "tinymce"},
			{"tinymce", "NEXT", "general"},
			{"general", "NEXT", "summary"}
		};

		model.addTransitions(saTransitions);

		// Closing the window ends the whole JVM, not just the dialog.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	protected void gridwizinit()
	{
		EmailServerClientUtils.setLookAndFeel(this);

		try {
			// Grid mode loads only two images and reuses the first one for the header, source and
			// type icons.
			m_image_new = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_new_broadcast.gif"));
			m_image_source = m_image_new;
			m_image_header = m_image_new;
			m_image_type = m_image_new;
			m_image_summary = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/gen_summary.gif"));
		} catch (Exception e){
		}

		String title = m_props.getProperty("ConfigWizardTitle.txt");

		/* Define a screen flow for the wizard using a transition model. */
		WATransitionWizardModel model = new WATransitionWizardModel();
		this.setWizardModel(model);

		/* Add the individual panels to the wizard. */
		GridIntro intro = new GridIntro();
		addTab(title, "intro", intro, "intro", m_image_new, false);

		ThreadsTabPanel p3 = new ThreadsTabPanel(this);
		addTab(title, "threads", p3, "threads", m_image_header, false);

		SendTabPanel p2 = new SendTabPanel(this);
		addTab(title, "send", p2, "send", m_image_source, false);

		TrackingTabPanel p6 = new TrackingTabPanel(this);
		// The tracking panel is the last screen in this flow, so Finish validates it and asks it
		// whether to register the service.
		p6.setConfigDialogVariant(true);
		m_tracking_panel = p6;
		addTab(title, "tracking", p6, "tracking", m_image_type, true);

		/* Add the transitions for each screen in the wizard. */
		String[][] saTransitions = {
			{"intro", "NEXT", "threads"},
			{"threads", "NEXT", "send"},
			{"send", "NEXT", "tracking"}
		};

		model.addTransitions(saTransitions);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

    protected boolean onCancel() {
    	// Cancel does nothing, so cancelling always just exits the process.
    	Cancel();
    	System.exit(0);
        return true;
    }

    protected boolean onFinish() {
    	// Exits only when Finish returns true, which in controller mode it does not; there
    	// writeWarFiles ends the process itself after the archives are written.
    	if(Finish()){
    		System.exit(0);
    		return true;
    	} else {
    		return false;
    	}
    }

    protected void onHelp() {
    }


	public void centerWindow(Window window)
	{
		 Dimension size = window.getSize();
		 Dimension screenSize = window.getToolkit().getScreenSize();
		 // Centers by subtracting half the window size from half the screen size; a 600x400 window
		 // on a 1920x1080 screen is placed at (660, 340).
		 window.setLocation( (screenSize.width / 2) - (size.width / 2), (screenSize.height / 2) - (size.height / 2));
	}

	public Frame getParentFrame(Component comp)
	{
		Frame parentFrame = null;
		Component parent = comp;
        // Walks up the parent chain and stops at the first Frame, returning null when the chain
        // ends without one.
        while(parent != null) {
            if (parent instanceof Frame){
                parentFrame = (Frame)parent;
                parent = null;
             } else {
                 parent = parent.getParent();
             }
         }
         return parentFrame;
	}

    public void addNewConfigChangedListener(NewConfigInfoChangeListener l)
    {
    	newConfigChangeListenerList.add(NewConfigInfoChangeListener.class, l);
    }

    public void removeNewConfigChangedListener(NewConfigInfoChangeListener l)
    {
    	newConfigChangeListenerList.remove(NewConfigInfoChangeListener.class, l);
    }

    public void fireNewConfigChangedListener(String updatedPart)
    {
    	Object[] listeners = newConfigChangeListenerList.getListenerList();

    	// Pairs are stored as class then listener, so index i is the class and i+1 the listener;
    	// walking from the end notifies the most recently added listener first.
    	for (int i = listeners.length-2; i>=0; i-=2) {
    		if (listeners[i]==NewConfigInfoChangeListener.class) {
    			((NewConfigInfoChangeListener)listeners[i+1]).onNewConfigUpdated(updatedPart);
    		}
    	}
    }

    public NewConfigInfo getNewConfig(){
    	return m_newConfig;
    }

    public BulkEmailServerConfig getServerConfigObject(){
    	return this.m_config;
    }

    public BulkEmailBounceConfig getBounceConfigObject() {
    	return this.m_bounce_config;
    }

	public void setBusy(boolean busy)
	{
		Cursor c = null;
		// The cursor is applied through a utility method, and setBusy(false) restores the default
		// cursor.
		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		} else {
			c = new Cursor(Cursor.DEFAULT_CURSOR);
		}
		EmailServerClientUtils.setCursor(this, c);
	}

	public static void main(String[] args) {
		int mode = BulkEmailConstants.SERVER_CONTROLLER;
		boolean internal = false;
		boolean uninstall = false;
		boolean register = false;

		// Flags are case-insensitive and may appear in any order; -grid and -gridnode both select
		// grid node mode, and -debug sets the service.debug property that the service helpers
		// check.
		for (int i=0; i<args.length; i++){
			if (args[i].equalsIgnoreCase("-grid") || args[i].equalsIgnoreCase("-gridnode")){
				mode = BulkEmailConstants.SERVER_GRID_NODE;
			}
			if (args[i].equalsIgnoreCase("-internal")){
				internal = true;
			}
			if (args[i].equalsIgnoreCase("-uninstall")){
				uninstall = true;
			}
			if (args[i].equalsIgnoreCase("-register")){
				register = true;
			}
			if (args[i].equalsIgnoreCase("-debug")){
				System.setProperty("service.debug", "true");
			}
		}

		// Register is checked before uninstall, so if both flags are given only the stop,
		// unregister, register, start sequence runs. Each helper catches its own errors, so every
		// step is attempted.
		if (register){
			try {
				stopService(mode);
				unregisterService(mode);
				registerService(mode);
				startService(mode);
			} catch (Exception e){
				e.printStackTrace();
			}
			return;
		}

		if (uninstall){
			try {
				stopService(mode);
				unregisterService(mode);
			} catch (Exception e){
				e.printStackTrace();
			}
			return;
		}

		try {
			BulkEmailServerConfig config = new ConfigImpl(mode);
			String title = EmailServerClientUtils.getProperties().getProperty("ConfigWizardTitle.txt");
			BulkEmailBounceConfig bconfig = new ReplyMgrConfigImpl();

			JFrame parent = new JFrame(title);
			// The owner frame is placed off screen at 1x1 and made visible, and it carries the
			// window icon.
			parent.setBounds(-1000, -1000, 1, 1);
			try {
				ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailConfigWizard.gif"));
				parent.setIconImage(ic.getImage());
			} catch (Exception e){
			}
			parent.setVisible(true);

			BulkEmailConfigWizard wiz = new BulkEmailConfigWizard(config, bconfig, parent);
			// With -internal the model is advanced three times before the wizard is shown, passing
			// over the first screens of the flow.
			if (internal){
				wiz.getWizardModel().next();
				wiz.getWizardModel().next();
				wiz.getWizardModel().next();
			}
			wiz.show();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public boolean Finish()
	{
		try
	    {
			BulkEmailServerConfig config = getServerConfigObject();

			// in grid node mode, validate the tracking panel first
			if (config.getServerMode() != BulkEmailConstants.SERVER_CONTROLLER) {
				boolean proceed = m_tracking_panel.validateData();
				if (!proceed){
					return false;
				}
			}

	        // copy the collected settings into the config object and save it
    	    getNewConfig().updateConfigObject(config);
    	    // The config is written before any service work, so it is saved even if registration
    	    // fails later.
    	    ConfigImpl.write(config);
    	    File sss = getNewConfig().getLicenseFile();

    	    //register service
    	    try {
    	    	String cbase = "sem.conf";
    	    	if (config.getServerMode() != BulkEmailConstants.SERVER_CONTROLLER){
    	    		cbase = "gridnode.conf";
    	    	}

    	    	boolean register = false;
    	    	// final_panel is non-null only in controller mode, so grid node mode takes the
    	    	// registration choice from the tracking panel.
    	    	if (final_panel!=null){
    	    		register = final_panel.registerService();
    	   	   } else {
    	   	   		register = m_tracking_panel.registerService();
    	   	   }

    	    	if (register){
        	    	File configDir = EmailServerClientUtils.getConfigDir();
        	    	String wrapperConfig = EmailServerClientUtils.joinPath(configDir.getAbsolutePath(), cbase);
        	    	// Maps a node config directory path onto the controller config directory, so
        	    	// both service definitions are read from the same place.
        	    	wrapperConfig = wrapperConfig.replaceAll("nodeconfig", "config");

        	    	File appDir = EmailServerClientUtils.getAppHome();
        	    	String cmd = EmailServerClientUtils.joinPath(appDir.getAbsolutePath(), "Wrapper.exe");

        	    	String cmd1 = "\"" + cmd + "\" -r \"" + wrapperConfig + "\"";
        	    	String cmd2 = "\"" + cmd + "\" -i \"" + wrapperConfig + "\"";

        	    	if (Boolean.getBoolean("sem.debug")){
        	    		System.out.println("NOTE: Register Command 1 - \n\n" + cmd1 + "\n");
        	    	}

        	    	// Runs the wrapper with -r and then -i, waiting for each one, so any existing
        	    	// service registration is removed before installing again.
        	    	Process p = Runtime.getRuntime().exec(cmd1);
        	    	p.waitFor();

        	    	if (Boolean.getBoolean("sem.debug")){
        	    		String s = BulkEmailUtils.getStreamString(p.getErrorStream());
        	    		System.out.println("NOTE: Register Command 1 Results - \n\n" + s);
        	    		System.out.println("NOTE: Register Command 2 - \n\n" + cmd2 + "\n");
        	    	}

        	    	p = Runtime.getRuntime().exec(cmd2);
        	    	p.waitFor();

        	    	if (Boolean.getBoolean("sem.debug")){
        	    		String s = BulkEmailUtils.getStreamString(p.getErrorStream());
        	    		System.out.println("NOTE: Register Command 2 Results - \n\n" + s);
        	    	}

        	    	String msg = m_props.getProperty("Service1.txt");
        	    	if (config.getServerMode() != BulkEmailConstants.SERVER_CONTROLLER){
        	    		msg = m_props.getProperty("Service2.txt");
        	    	}
        	    	JOptionPane.showMessageDialog(this, msg, m_props.getProperty("ServiceTit.txt"), JOptionPane.INFORMATION_MESSAGE);

        	    	startService(config.getServerMode());
    	    	}
    	    } catch (Exception e){
    	    	EmailServerClientUtils.postExceptionDialog(this, e);
    	    }

    	    // When a license file was chosen, it is copied into the config directory as bes.sss.
    	    if (sss != null){
    	    	File configDir = EmailServerClientUtils.getConfigDir();
    	    	String sid = EmailServerClientUtils.joinPath(configDir.getAbsolutePath(), "bes.sss");
    	    	FileOutputStream destination = new FileOutputStream(sid);
    	        FileInputStream source = new FileInputStream(sss);
    	    	BulkEmailUtils.copyStream(source, destination);
    	    }

	        // Grid node mode has no archives to build, so it finishes here and onFinish exits.
	        if (config.getServerMode() != BulkEmailConstants.SERVER_CONTROLLER){
			    return true;
	        }

    	    String tit = m_props.getProperty("ProgressTitle.txt");
    	    String msg = m_props.getProperty("ProgressStart.txt");

    	    ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
    	    m_OpRequestUI.setMessagePreferredSize(new Dimension(300, 50));
    	    m_OpRequestUI.setTitle(tit);
    	    m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);

    	    Object[] plist = new Object[1];
    	    plist[0] = m_OpRequestUI;

    	    // The method is named by a string, so renaming writeWarFiles would break this
    	    // hand-off; the dialog is passed as the single argument.
    	    m_OpRequestUI.exec(this, "writeWarFiles", plist);

    	    // Returns false so onFinish does not exit while the archives are still being written.
    	    return false;
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	JOptionPane.showMessageDialog(this, e.getMessage(), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
		    return false;
	    }
	}

	public void Cancel()
	{
	}

	private class ServiceCommandThread extends Thread {

		public void run(){
			try {
				String beshome = System.getProperty("bulkemail.home");
				// Backslashes are doubled because replaceAll treats backslash as an escape in the
				// replacement string; a home of C:\app becomes C:\\app here and is written back as
				// C:\app.
				String beshomesub = beshome.replaceAll("\\\\", "\\\\\\\\");

				String vjrpath = System.getProperty("sas.app.repository.path");
				String vjrpathsub = vjrpath.replaceAll("\\\\", "\\\\\\\\");

				String jre = System.getProperty("java.home");
				String jcmd = BulkEmailUtils.joinPath(jre, "bin", "java.exe");
				jcmd = jcmd.replaceAll("\\\\", "\\\\\\\\");

				File configDir = BulkEmailUtils.getConfigDir();
				// Both files are read from the controller config directory, even when the current
				// one is a node config directory.
				String cd = configDir.getAbsolutePath().replaceAll("nodeconfig", "config");
				configDir = new File(cd);

				File semFile = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "sem.conf"));
				FileInputStream inStream = new FileInputStream(semFile);
				String configText = BulkEmailUtils.getStreamString(inStream, "UTF-8");

				// Every matching line gets the new value, and its old value is kept as a comment
				// on the next line; set.SDM_HOME=D:\old becomes set.SDM_HOME=C:\new followed by #
				// Old SDM Home Path - D:\old.
				configText = configText.replaceAll("set.VJR_PATH=", "set.VJR_PATH="+ vjrpathsub +"\r\n# Old VJR Path - ");
				configText = configText.replaceAll("set.SDM_HOME=", "set.SDM_HOME="+ beshomesub +"\r\n# Old SDM Home Path - ");
				configText = configText.replaceAll("wrapper.java.command=", "wrapper.java.command="+ jcmd +"\r\n# Old java command - ");

	       		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(semFile), "UTF-8");
	       		PrintWriter out = new PrintWriter(w);
	       		out.write(configText);
	       		w.close();
	       		out.close();

	       		// The same three substitutions are applied to the grid node service file, so both
	       		// modes stay in step whatever mode runs the wizard.
	       		semFile = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "gridnode.conf"));
				inStream = new FileInputStream(semFile);
				configText = BulkEmailUtils.getStreamString(inStream, "UTF-8");

				configText = configText.replaceAll("set.VJR_PATH=", "set.VJR_PATH="+ vjrpathsub +"\r\n# Old VJR Path - ");
				configText = configText.replaceAll("set.SDM_HOME=", "set.SDM_HOME="+ beshomesub +"\r\n# Old SDM Home Path - ");
				configText = configText.replaceAll("wrapper.java.command=", "wrapper.java.command="+ jcmd +"\r\n# Old java command - ");

	       		w = new OutputStreamWriter(new FileOutputStream(semFile), "UTF-8");
	       		out = new PrintWriter(w);
	       		out.write(configText);
	       		w.close();
	       		out.close();

			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

    public void writeWarFiles(ProgressDialog pdlg){
    	try	    {
    	    BulkEmailConfigSetup becs = new BulkEmailConfigSetup();
    	    // Files supplied by the setup class are added to each archive's extra jar list along
    	    // with the contents of the jars directory.
    	    File[] vjrjars = becs.getFileList();

    		// Update the tracking servlet war, if servlets are to be configured
    		if (getNewConfig().configureServlets()){
    			ConfigurationInfo sInfo = getNewConfig().getServletConfig();

    	    	Vector jarVector = new Vector();
    	    	File jarDir = BulkEmailUtils.getJarsDir();
    	    	File[] jars = jarDir.listFiles();

    	    	// If the jars directory cannot be listed, no jars are added at all, not even the
    	    	// setup files, and an empty list is set.
    	    	if (jars != null){
	    	    	for (int i=0; i<jars.length; i++){
	    	    		jarVector.add(jars[i].getAbsolutePath());
	    	    	}
	    	    	for (int i=0; i<vjrjars.length; i++) {
	    	    		jarVector.add(vjrjars[i].getAbsolutePath());
	    	    	}
	    	    	Collections.sort(jarVector);
    	    	}

    	    	sInfo.setAdditionalJars(jarVector);

    	    	File appDir = BulkEmailUtils.getAppHome();
    	    	File depDir = new File(BulkEmailUtils.joinPath(appDir.getAbsolutePath(), "deployments"));
    	    	if (!depDir.exists()){
    	    		depDir.mkdir();
    	    	}

    	    	File outWar = new File(BulkEmailUtils.joinPath(depDir.getAbsolutePath(), "bess.war"));
    	    	if (!outWar.exists()){
    	    	}

    	    	getNewConfig().getTrackingWarUpdater().updateNodes();
    	    	getNewConfig().getTrackingWarUpdater().dumpDocument();
    	    	getNewConfig().getTrackingWarUpdater().populateZipList(sInfo.getInZipName()); //populate arraylist used for copying war file
    	    	getNewConfig().getTrackingWarUpdater().CopyZip(sInfo.getInZipName(), outWar.getAbsolutePath(), pdlg);
    		}

    		// Update the SDM application servlet
    		ConfigurationInfo sInfo = getNewConfig().getServletConfig();

	    	// Same jar list rule as above, rebuilt for the application archive.
	    	Vector jarVector = new Vector();
	    	File jarDir = BulkEmailUtils.getJarsDir();
	    	File[] jars = jarDir.listFiles();

	    	if (jars != null){
		    	for (int i=0; i<jars.length; i++){
		    		jarVector.add(jars[i].getAbsolutePath());
		    	}
		    	for (int i=0; i<vjrjars.length; i++) {
		    		jarVector.add(vjrjars[i].getAbsolutePath());
		    	}
		    	Collections.sort(jarVector);
	    	}

	    	sInfo.setAdditionalJars(jarVector);

	    	File appDir = BulkEmailUtils.getAppHome();
	    	File depDir = new File(BulkEmailUtils.joinPath(appDir.getAbsolutePath(), "deployments"));
	    	if (!depDir.exists()){
	    		depDir.mkdir();
	    	}

	    	File outWar = new File(BulkEmailUtils.joinPath(depDir.getAbsolutePath(), "sdm.war"));

	    	// Validate the input .war file
    		String semWar = BulkEmailUtils.joinPath(appDir.getAbsolutePath(), "mid", "sdm.war");
    		// Opening and closing the stream checks that the source archive exists and can be
    		// read; a missing file throws and lands in the catch below.
    		FileInputStream stream = new FileInputStream(semWar);
			stream.close();
			// The updater is pointed at the source archive before its nodes are updated, so the
			// steps that follow work on that archive.
			getNewConfig().getTrackingWarUpdater().validateAndParseWar(semWar);
			getNewConfig().getServletConfig().setInZipName(semWar);

	    	getNewConfig().getTrackingWarUpdater().updateNodes();
	    	getNewConfig().getTrackingWarUpdater().dumpDocument();

	    	String tinyPath = getNewConfig().getTinyMCE();
	    	// With no editor path the archive is copied as it is; otherwise the editor files at
	    	// tinyPath are added to the copy list and the copy.
	    	if (tinyPath == null){
		    	getNewConfig().getTrackingWarUpdater().populateZipList(sInfo.getInZipName()); //populate arraylist used for copying war file
		    	getNewConfig().getTrackingWarUpdater().CopyZip(sInfo.getInZipName(), outWar.getAbsolutePath(), pdlg);
	    	} else {
		    	getNewConfig().getTrackingWarUpdater().populateZipList(sInfo.getInZipName(), tinyPath); //populate arraylist used for copying war file
		    	getNewConfig().getTrackingWarUpdater().CopyZip(sInfo.getInZipName(), outWar.getAbsolutePath(), tinyPath, pdlg);
	    	}

	    } catch (Exception e) {
	    	// On failure the progress dialog is closed and the error shown, and the process keeps
	    	// running so the user can try again.
	    	pdlg.dispose();
	    	EmailServerClientUtils.postExceptionDialog(this, e);
	    	return;
	    }
	    // Reached only on success, and it ends the process.
	    System.exit(0);
	}

    private static void stopService(int mode){
    	String os = System.getProperty("os.name");
    	// Service control is skipped on non-Windows systems, with a warning printed only in debug
    	// mode.
    	if (os.indexOf("Windows") == -1){
        	if (Boolean.getBoolean("service.debug")){
        		System.out.println("WARNING: Service registration only applicable to Windows.");
        	}
        	return;
    	}

	    	try {
	    	String cmd = "netstop.cmd \"SAS Digital Marketing Server 5.3\"";
	    	if (mode == BulkEmailConstants.SERVER_GRID_NODE){
	    		cmd = "netstop.cmd \"SAS Digital Marketing Grid Node 5.3\"";
	    	}

	    	if (Boolean.getBoolean("service.debug")){
	    		System.out.println("NOTE: Net stop command - \n\n\"" + cmd + "\"\n");
	    	}

	    	// In debug mode the command's standard output is read before its error output, and
	    	// both are trimmed and printed.
	    	Process p = Runtime.getRuntime().exec(cmd);
	    	if (Boolean.getBoolean("service.debug")){
	    		String s1 = BulkEmailUtils.getStreamString(p.getInputStream());
	    		String s2 = BulkEmailUtils.getStreamString(p.getErrorStream());
	    		System.out.println("NOTE: Net stop command results - \n");
	    		if (s1 != null){
	    			System.out.println(s1.trim());
	    		}
	    		if (s2 != null){
	    			System.out.println(s2.trim());
	    		}
	    		System.out.println();
	    	}
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
    }

    /**
     * Starts the service matching the mode; the same early return for non-Windows systems applies.
     */
    private static void startService(int mode){
    	String os = System.getProperty("os.name");
    	if (os.indexOf("Windows") == -1){
        	if (Boolean.getBoolean("service.debug")){
        		System.out.println("WARNING: Service registration only applicable to Windows.");
        	}
        	return;
    	}

	    try {
	    	String cmd = "netstart.cmd \"SAS Digital Marketing Server 5.3\"";
	    	if (mode == BulkEmailConstants.SERVER_GRID_NODE){
	    		cmd = "netstart.cmd \"SAS Digital Marketing Grid Node 5.3\"";
	    	}

	    	if (Boolean.getBoolean("service.debug")){
	    		System.out.println("NOTE: Net start command - \n\n\"" + cmd + "\"\n");
	    	}

	    	Process p = Runtime.getRuntime().exec(cmd);
	    	if (Boolean.getBoolean("service.debug")){
	    		String s1 = BulkEmailUtils.getStreamString(p.getInputStream());
	    		String s2 = BulkEmailUtils.getStreamString(p.getErrorStream());
	    		System.out.println("NOTE: Net start command results - \n");
	    		if (s1 != null){
	    			System.out.println(s1.trim());
	    		}
	    		if (s2 != null){
	    			System.out.println(s2.trim());
	    		}
	    		System.out.println();
	    	}
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
    }

    private static void unregisterService(int mode){
    	String os = System.getProperty("os.name");
    	if (os.indexOf("Windows") == -1){
        	if (Boolean.getBoolean("service.debug")){
        		System.out.println("WARNING: Service registration only applicable to Windows.");
        	}
        	return;
    	}

	    	try {
	    	String cbase = "sem.conf";
	    	// Any mode other than controller uses the grid node service file.
	    	if (mode != BulkEmailConstants.SERVER_CONTROLLER){
	    		cbase = "gridnode.conf";
	    	}
	    	File configDir = EmailServerClientUtils.getConfigDir();
	    	String wrapperConfig = EmailServerClientUtils.joinPath(configDir.getAbsolutePath(), cbase);
	    	wrapperConfig = wrapperConfig.replaceAll("nodeconfig", "config");

	    	File appDir = EmailServerClientUtils.getAppHome();
	    	String cmd = EmailServerClientUtils.joinPath(appDir.getAbsolutePath(), "Wrapper.exe");

	    	// -r asks the wrapper to remove the service described by the given config file.
	    	String cmd1 = "\"" + cmd + "\" -r \"" + wrapperConfig + "\"";

	    	if (Boolean.getBoolean("service.debug")){
	    		System.out.println("NOTE: Unregister Command - \n\n" + cmd1 + "\n");
	    	}

	    	// Waits for the wrapper to finish so that a following register call does not overlap
	    	// it.
	    	Process p = Runtime.getRuntime().exec(cmd1);
	    	p.waitFor();

	    	if (Boolean.getBoolean("service.debug")){
	    		String s = BulkEmailUtils.getStreamString(p.getErrorStream());
	    		System.out.println("NOTE: Unregister Command Results - \n\n" + s);
	    	}
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
    }

    private static void registerService(int mode){
    	String os = System.getProperty("os.name");
    	if (os.indexOf("Windows") == -1){
        	if (Boolean.getBoolean("service.debug")){
        		System.out.println("WARNING: Service registration only applicable to Windows.");
        	}
        	return;
    	}

	    	try {
	    	String cbase = "sem.conf";
	    	if (mode != BulkEmailConstants.SERVER_CONTROLLER){
	    		cbase = "gridnode.conf";
	    	}
	    	File configDir = EmailServerClientUtils.getConfigDir();
	    	String wrapperConfig = EmailServerClientUtils.joinPath(configDir.getAbsolutePath(), cbase);
	    	wrapperConfig = wrapperConfig.replaceAll("nodeconfig", "config");

	    	File appDir = EmailServerClientUtils.getAppHome();
	    	String cmd = EmailServerClientUtils.joinPath(appDir.getAbsolutePath(), "Wrapper.exe");

	    	// -i asks the wrapper to install the service described by the given config file; main
	    	// calls this after unregisterService.
	    	String cmd1 = "\"" + cmd + "\" -i \"" + wrapperConfig + "\"";

	    	if (Boolean.getBoolean("service.debug")){
	    		System.out.println("NOTE: Unregister Command - \n\n" + cmd1 + "\n");
	    	}

	    	Process p = Runtime.getRuntime().exec(cmd1);
	    	p.waitFor();

	    	if (Boolean.getBoolean("service.debug")){
	    		String s = BulkEmailUtils.getStreamString(p.getErrorStream());
	    		System.out.println("NOTE: Unregister Command Results - \n\n" + s);
	    	}
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
    }
}
