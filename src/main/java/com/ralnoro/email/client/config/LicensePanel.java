/*
 * Lets the user choose a license file during configuration and checks it before accepting. The
 * path is pre-filled from bes.sss or sid.txt in the config directory, or else from a preferences
 * export in the user's home directory, and any existing file found is recorded in the shared
 * NewConfigInfo. validateData copies the setinit block from the chosen file into a temporary file
 * and asks the setinit verifier to lease one product. It warns when the lease is close to expiry,
 * then copies the extracted block into the config directory as sid.txt and returns true.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.swing.visuals.util.Util;
import com.ralnoro.util.setinit.LeasableProduct;
import com.ralnoro.util.setinit.ProductLease;
import com.ralnoro.util.setinit.ProductNotLicensedException;
import com.ralnoro.util.setinit.ProductSetinitException;
import com.ralnoro.util.setinit.Setinit;
import com.ralnoro.util.setinit.SetinitVerifierInterface;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class LicensePanel extends WAPropertyTab implements ActionListener
{
   private static final long serialVersionUID = 1L;
   /**
    * Source of every label and message shown here, looked up by property key.
    */
   private Properties	     m_props;
   private JLabel	     m_header;
   private JSeparator	     m_separator;
   /**
    * User home directory, used as the folder that holds the preferences export file.
    */
   private String	     m_defdir;
   private JLabel	     m_flabel;
   private BrowseButton	     m_browse2;
   private JTextField	     m_sidfile;
   private WAPanel	     m_panel;
   /**
    * Caller's configuration object; this panel stores the accepted license file in it.
    */
   private NewConfigInfo	 newConfig;
   /**
    * Static, so the values are shared by all instances; m_pfilePath is set only when neither
    * bes.sss nor sid.txt exists, and readSSNPreferences reads it.
    */
   private static String	   m_pfile;
   private static String	   m_pfilePath;
   private static Preferences	userRoot;

   /**
    * Properties must be loaded before initialize, since every label comes from them, and
    * layoutWidgets places widgets that initialize creates.
    */
   public LicensePanel(NewConfigInfo c)
   {
      super();

      newConfig = c;

      m_props = EmailServerClientUtils.getProperties();

      initialize();
      layoutWidgets();
   }

   /**
    * Looks for a license in this order: bes.sss in the config directory, then sid.txt there, then
    * the LastSidFile preference. For example, if neither file exists and the preference names an
    * existing file, that file is recorded and shown; otherwise the field shows the
    * config-directory sid.txt path and nothing is recorded.
    */
   protected void initialize()
   {
      String mtxt = null;
      String txt = null;
      int mkey = 0;

      m_header = new JLabel(m_props.getProperty("TopLine.txt"));
      m_separator = new JSeparator();

      mtxt = m_props.getProperty("File.txt");
      txt = Util.getLabelWithoutMnemonic(mtxt);
      mkey = Util.getDisplayedMnemonic(mtxt);
      m_flabel = new JLabel(m_props.getProperty("FileInfo.txt"));
      m_sidfile = new JTextField();

      // The property text carries a mnemonic marker, which Util splits into display text and key.
      mtxt = m_props.getProperty("Browse2.txt");
      txt = Util.getLabelWithoutMnemonic(mtxt);
      mkey = Util.getDisplayedMnemonic(mtxt);
      m_browse2 = new BrowseButton(txt, m_defdir, JFileChooser.FILES_ONLY,
	 m_sidfile);
      m_browse2.setMnemonic(mkey);
      m_panel = new WAPanel();
      m_defdir = System.getProperty("user.home");

      File configDir = EmailServerClientUtils.getConfigDir();
      String sid = EmailServerClientUtils.joinPath(configDir.getAbsolutePath(),
	 "bes.sss");
      File sss = new File(sid);

      // No SIDFile
      if(!sss.exists())
      {
	 // Check if sid.txt is there
	 sid = EmailServerClientUtils.joinPath(configDir.getAbsolutePath(),
	    "sid.txt");
	 sss = new File(sid);

	 // No SID
	 if(!sss.exists())
	 {
	    // The export file name depends on the OS: outside Windows a leading dot makes it a hidden
	    // file.
	    String os = System.getProperty("os.name");

	    if(os.indexOf("Windows") > -1)
	       m_pfile = "ssnprefs.xml";
	    else
	       m_pfile = ".ssnprefs.xml";

	    m_pfilePath = EmailServerClientUtils.joinPath(m_defdir, m_pfile);

	    // Check if we have the last LicenseFile in java preferences
	    sid = readSSNPreferences();
	    // The null check avoids building a File from null, and trim makes a whitespace-only value
	    // count as absent.
	    if((sid != null) && (sid.trim().length() > 0))
	       sss = new File(sid);

	    if((sid != null) && (sid.trim().length() > 0) && (sss.exists()))
	       newConfig.setLicenseFile(new File(sid));
	    else
	       sid = EmailServerClientUtils.joinPath(configDir.getAbsolutePath(),
		  "sid.txt");

	 }
	 // SID exists
	 else
	 {
	    newConfig.setLicenseFile(new File(sid));
	 }
      }
      // SIDFile exists
      else
      {
	 newConfig.setLicenseFile(sss);
      }
      // sid is non-null here on every branch, because a null preference falls back to the sid.txt
      // path.
      m_sidfile.setText(sid);
   }

   protected void layoutWidgets()
   {
      GridBagConstraints c = new GridBagConstraints();
      m_panel.setLayout(new GridBagLayout());

      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(25, 0, 5, 0);
      m_panel.add(m_header, c);

      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, 0, 5, 0);
      m_separator.setForeground(m_panel.getForeground());
      m_panel.add(m_separator, c);

      c.gridx = 1;
      c.gridy = 2;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(30, 0, 5, 0);
      m_panel.add(m_flabel, c);

      c.gridx = 1;
      c.gridy = 3;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      // A weight of 100 gives the text-field row almost all of the extra vertical space.
      c.weighty = 100.00;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(10, 0, 10, 0);
      m_sidfile.setPreferredSize(new Dimension(400, 20));
      m_panel.add(m_sidfile, c);

      c.gridx = 2;
      c.gridy = 3;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.EAST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, 10, 5, 0);
      m_panel.add(m_browse2, c);

      c.gridx = 1;
      c.gridy = 7;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(25, 0, 5, 0);
      // The inner grid panel is added to the tab using the tab's own layout.
      add(m_panel);
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
   }

   /**
    * Returns false after showing a dialog on each failure, and true only after the license is
    * verified and copied.
    */
   @Override
   public boolean validateData()
   {
      File sid = new File(m_sidfile.getText());
      File sss = null;
      String m = null;

      try
      {
	 // A missing or unreadable file is reported using the exception's own message. If no start
	 // line is found, extractSetInit returns null and the NullPointerException from sss.toURL()
	 // lands in the final catch, which shows LicenseInvalid.txt.
	 FileReader reader = new FileReader(sid);
	 sss = extractSetInit(reader);
      }
      catch(Exception fe)
      {
	 JOptionPane.showMessageDialog(this, fe.getMessage(),
	    EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	 return false;
      }

      try
      {
	 SetinitVerifierInterface verifier;
	 try
	 {
	    verifier = Setinit.getSetinitValidator(sss.toURL());
	 }
	 catch(MalformedURLException ex)
	 {
	    m = m_props.getProperty("NoLicenseFile.txt");
	    JOptionPane.showMessageDialog(this, m,
	       EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	    return false;
	 }

	 LeasableProduct[] products =
	 {new LeasableProduct("PRODNUM168")};

	 // leases is indexed in parallel with products, so leases[i] pairs with products[i] in the
	 // warning loop.
	 ProductLease[] leases = verifier.leaseProducts(products, 0L);
	 if(verifier.isProductLicensed(products[0]) == false)
	 {
	    String error = m_props.getProperty("ExpiredLicense.txt");
	    JOptionPane.showMessageDialog(this, error,
	       EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	    return false;
	 }

	 Locale loc = Locale.getDefault();
	 try
	 {
	    // Compares the verifier's warning period with each lease's remaining duration. For
	    // example, a period of 30 and a duration of 12 shows the warning with the expiry date and
	    // 12.
	    int warningPeriod = verifier.getWarningPeriod();
	    for(int i = 0; i < leases.length; i++)
	    {
	       long daysTilExpiration = leases[i].getLeaseExpirationDuration();
	       if(warningPeriod > daysTilExpiration)
	       {
		  Date expire = verifier.getProductExpirationDate(products[i]);
		  DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM,
		     loc);
		  String warn = EmailServerClientUtils.formatMessage(
		     "LicenseWarning.txt", formatter.format(expire),
		     String.valueOf(daysTilExpiration));

		  JOptionPane.showMessageDialog(this, warn,
		     EmailServerClientUtils.warningString(),
		     JOptionPane.INFORMATION_MESSAGE);
	       }
	    }

	    // The temporary extracted file becomes the license file, so the copy below writes only the
	    // extracted block.
	    newConfig.setLicenseFile(sss);

	    // Make sure the sidfile is copied to the config directory
	    // with the string "sid.txt"

	    File configDir = EmailServerClientUtils.getConfigDir();
	    String copysid = EmailServerClientUtils.joinPath(
	       configDir.getAbsolutePath(), "sid.txt");

	    FileInputStream inStream = new FileInputStream(
	       newConfig.getLicenseFile());
	    FileOutputStream outStream = new FileOutputStream(copysid);
	    BulkEmailUtils.copyStream(inStream, outStream);

	    return true;
	 }
	 catch(ProductSetinitException pse)
	 {
	    JOptionPane.showMessageDialog(this,
	       m_props.getProperty("LicenseInvalid.txt"),
	       EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	    return false;
	 }
      }
      catch(ProductNotLicensedException pnl)
      {
	 // Reached when leasing or the licensed check throws ProductNotLicensedException.
	 JOptionPane.showMessageDialog(this,
	    m_props.getProperty("NoSEMLicense.txt"),
	    EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	 return false;
      }
      catch(Exception e)
      {
	 // Also catches IOExceptions from the copy, which show the same invalid-license message.
	 JOptionPane.showMessageDialog(this,
	    m_props.getProperty("LicenseInvalid.txt"),
	    EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	 return false;
      }
   }

   @Override
   public String getHelpTopic()
   {
      // The help topic is keyed by the fully qualified class name.
      return getClass().getName();
   }

   /**
    * Copies from the first line containing both SETINIT and PROC, ignoring case, through the next
    * line containing RUN; or SAVE;, inclusive. If the input ends first, the copied part is kept. A
    * later line matching both start words reopens the file and restarts the copy. With no start
    * line it returns null.
    */
   private File extractSetInit(Reader reader) throws Exception
   {
      // Created in the system temp directory and deleted when the JVM exits.
      File sss = File.createTempFile("bes", ".sss");
      sss.deleteOnExit();
      BufferedReader d = new BufferedReader(reader);

      BufferedWriter writer = null;
      String input;
      while((input = d.readLine()) != null)
      {
	 String test = input.toUpperCase();
	 if((test.indexOf("SETINIT") != -1) && (test.indexOf("PROC") != -1))
	 {
	    writer = new BufferedWriter(new FileWriter(sss));
	 }

	 if(writer != null)
	 {
	    writer.write(input);
	    writer.newLine();
	 }
	 // Checked after the write, so the terminating line is included in the output.
	 if((test.indexOf("RUN;") != -1) && (writer != null))
	 {
	    writer.close();
	    return sss;
	 }
	 if((test.indexOf("SAVE;") != -1) && (writer != null))
	 {
	    writer.close();
	    return sss;
	 }
      }

      if(writer != null)
      {
	 writer.close();
	 return sss;
      }
      return null;

   }

   /**
    * Importing the XML loads its entries into the JVM's persistent preferences store, and
    * LastSidFile is then read from the /ssn91 user node. Returns "" when the key is absent and
    * null when the file is missing, unreadable or malformed. m_pfilePath must already be set.
    */
   public String readSSNPreferences()
   {
      try
      {
	 FileInputStream fstream = new FileInputStream(m_pfilePath);
	 Preferences.importPreferences(fstream);
	 userRoot = Preferences.userRoot().node("/ssn91");
	 String lastSid = userRoot.get("LastSidFile", "");
	 return lastSid;
      }
      catch(IOException e)
      {
	 ;
      }
      catch(InvalidPreferencesFormatException ex)
      {
	 ex.printStackTrace();
      }

      return null;
   }

}
