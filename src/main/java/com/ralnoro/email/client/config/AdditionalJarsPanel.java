package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.FileTypeFilter;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>Provides a GUI that allows a user to select and deselect 
 * additional jar(s) in a bulkemail server/engine installation
 */
public class AdditionalJarsPanel extends WAPropertyTab 
implements ActionListener, ListSelectionListener {

  /**
   * default serial version UID 
   */
  private static final long serialVersionUID = 1L;

  // basic guts
  private WAPanel m_panel;
  private JLabel m_header;
  private JSeparator m_separator;
  private JLabel m_jarLabel;
  private JList m_jarList;
  private JButton addJar_button;
  private JButton remove_button;
  private JScrollPane scrollPane;
  private ImageIcon jarIcon = null;

  // bag of details...
  private Properties m_props;

  // the wizard context to which this panel uniquely belongs
  private BulkEmailConfigWizard m_wizard;

  private Vector jarVector = new Vector();

  /**
   *  Constructor 
   *  @param wizard is the wizard this panel belongs to
   */
  public AdditionalJarsPanel(BulkEmailConfigWizard wizard) {
    super();


    try {
      // The icon is optional. If loading fails, jarIcon stays null and MyRenderer shows rows as
      // text only.
      jarIcon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/JARFile.gif"));
    }
    catch(Exception e) {
      // do nothing...
    }

    m_wizard = wizard;
    m_props = EmailServerClientUtils.getProperties();
    initialize();
    layoutWidgets();
  }

  /**
   * Create Swing elements used by this panel
   */
  protected void initialize() {
    m_panel = new WAPanel();
    m_header = new JLabel(m_props.getProperty("JarHeader.txt"));
    m_header.setPreferredSize(new Dimension(500, 110));

    m_separator = new JSeparator();
    m_jarLabel = new JLabel(m_props.getProperty("Jar.txt"));

    // The list reads jarVector directly. Changing the vector fires no list events, so
    // populateJarList calls updateUI after refilling it.
    m_jarList = new JList(jarVector);
    m_jarList.setCellRenderer(new MyRenderer());
    scrollPane = new JScrollPane(m_jarList);
    scrollPane.setPreferredSize(new Dimension(300, 225));
    m_jarList.addListSelectionListener(this);

    addJar_button = new JButton(m_props.getProperty("AddJar.txt"));
    addJar_button.addActionListener(this);

    remove_button = new JButton(m_props.getProperty("Remove.txt"));
    remove_button.addActionListener(this);

    // This must run after the list and the Remove button exist, because populateJarList ends by
    // updating the Remove button state.
    populateJarList();
  }

  private void populateJarList() {
    // add all pre-selected jars to the list
    jarVector.clear();
    File jarDir = BulkEmailUtils.getJarsDir();
    // listFiles gives null when the jars directory is missing or unreadable. The vector has
    // already been cleared, so the list then shows nothing.
    File[] jars = jarDir.listFiles();
    // let's be sure not to try adding a null reference
    if (jars != null) {
      for (int i = 0; i < jars.length; i++)
        jarVector.add(jars[i].getName());

      // Rows appear in name order. The remove handler indexes this same vector, so selected
      // indices map straight to file names.
      Collections.sort(jarVector);
      m_jarList.updateUI();
    }
    m_jarList.getSelectionModel().clearSelection();
    // A null event is fine because valueChanged ignores its argument. Remove is disabled again
    // after every reload, since the selection was just cleared.
    valueChanged(null);
  }

  /**
   * Place Swing elements used by this panel
   */
  protected void layoutWidgets() {
    GridBagConstraints c = new GridBagConstraints();
    m_panel.setLayout(new GridBagLayout());

    // row 0 is the header (a multi-line msg)
    c.weightx = 1;                            // weight relative to other components
    c.gridx = 0;                              // col 0
    c.gridy = 0;                              // row 0
    c.gridwidth = 3;                          // span over three
    c.gridheight = 1;                         // single height
    c.anchor = GridBagConstraints.WEST;       // expand space to the east
    c.weighty = 1;                            // weight relative to other components
    c.fill = GridBagConstraints.NONE;         // sole occupant
    c.insets = new Insets(5, 0, 5, 0);        // set insets 5 u from sides
    m_panel.add(m_header, c);                 // and bottom

    // row 1 is for a full width separator
    c.gridx = 0;                              // col 0
    c.gridy = 1;                              // row 1
    c.gridwidth = 3;                          // span over three
    c.gridheight = 1;                         // single height
    c.anchor = GridBagConstraints.WEST;       // expand space to the east
    c.weighty = 1;                            // weight relative to other components
    c.fill = GridBagConstraints.HORIZONTAL;   // shared horizontal space with other comp.
    c.insets = new Insets(5, 0, 5, 0);        // set insets 5 u from sides
    m_panel.add(m_separator, c);              // and bottom

    // row 2 is for the jar label
    c.gridx = 0;                              // col 0
    c.gridy = 2;                              // row 2
    c.gridwidth = 3;                          // span over three
    c.gridheight = 1;                         // single height
    c.anchor = GridBagConstraints.WEST;       // expand space to the east
    c.weighty = 1;                            // weight relative to other components
    c.fill = GridBagConstraints.VERTICAL;     // use the vertical space if offered
    c.insets = new Insets(25, 0, 5, 0);       // set insets 25 u from top
    m_panel.add(m_jarLabel, c);               // and 5 u from bottom

    // row 3 is for the jar list
    c.gridx = 0;                              // col 0
    c.gridy = 3;                              // row 3
    c.gridwidth = 1;                          // span over one
    c.gridheight = 2;                         // span over two vertical elements
    c.anchor = GridBagConstraints.WEST;       // expand space to the east
    c.weighty = 1;                            // weight relative to other components
    c.fill = GridBagConstraints.HORIZONTAL;   // use the horizontal space if offered
    c.insets = new Insets(5, 5, 5, 0);        // set insets 5 u from sides and bottom
    m_panel.add(scrollPane, c);              // and bottom

    // row 3 is also home to the add jar button 
    c.gridx = 1;                              // col 1
    c.gridy = 3;                              // row 3
    c.gridwidth = 1;                          // span over one
    c.gridheight = 1;                         // single height
    c.anchor = GridBagConstraints.NORTH;      // anchor at the top
    c.weighty = 1;                            // weight relative to other components
    c.fill = GridBagConstraints.HORIZONTAL;   // shared horizontal space with other comp.
    c.insets = new Insets(15, 15, 5, 15);     // set insets 15 u from sides
    m_panel.add(addJar_button, c);           // and 5 u from bottom

    // row 4 is home to be the remove button 
    c.gridx = 1;                              // col 1
    c.gridy = 4;                              // row 4
    c.gridwidth = 1;                          // span over one
    c.gridheight = 1;                         // single height
    c.anchor = GridBagConstraints.NORTH;      // anchor at the top
    // The remove row takes most of the extra height. With NORTH anchors, both buttons stay near
    // the top beside the list.
    c.weighty = 10;                           // give it weight, lots!!!
    c.fill = GridBagConstraints.HORIZONTAL;   // shared horizontal space with other comp.
    c.insets = new Insets(15, 15, 5, 15);     // set insets 15 u from sides
    m_panel.add(remove_button, c);            // and 5 u from bottom

    // add panel to self (no ivar here, since this is the starting point)
    add(m_panel);

    // do some dynamic setup of comp
    remove_button.setEnabled(false);
  }

  // behind-the-scenes helper method
  private void setRemoveButtonState() {
    int[] idx = m_jarList.getSelectedIndices();
    // Remove is enabled exactly when at least one row is selected.
    if (idx.length == 0) {
      remove_button.setEnabled(false);
    }
    else {
      remove_button.setEnabled(true);
    }
  }

  /**
   * coerce the value-driven dynamic UI state
   * @param e is the ListEvent that was selected
   */
  public void valueChanged(ListSelectionEvent e) {
    setRemoveButtonState();
  }

  /**
   * <p>Called when user clicks <b>Next</b> button in Config Wizard 
   */
  public void onNext() {
    // clean exit!
    return;
  }

  /**
   * <p>Receives events back from callback objects and invokes on them appropriate behaviors 
   */
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();

    if (obj == addJar_button) {
      int returnVal = 0;
      String uFile = null;
      FileTypeFilter filter = new FileTypeFilter("jar");
      FileTypeFilter filter2 = new FileTypeFilter("class");
      JFileChooser chooser = new ClientFileChooser(this);

      chooser.setAcceptAllFileFilterUsed(false);
      chooser.addChoosableFileFilter(filter2);
      chooser.addChoosableFileFilter(filter);
      // Both jar and class files may be picked, and the jar filter is the one shown first.
      chooser.setFileFilter(filter);
      chooser.setMultiSelectionEnabled(true);

      returnVal = chooser.showOpenDialog(this.m_wizard);

      if (returnVal == JFileChooser.APPROVE_OPTION) {
        File[] file = chooser.getSelectedFiles();
        for(int i = 0; i < file.length; i++) {
          File f = file[i];
          uFile = f.getPath();
          if (uFile != null) {
            try {
              FileInputStream inStream = new FileInputStream(uFile);
              File cd = BulkEmailUtils.getJarsDir();
              // Each chosen file is copied into the jars directory under its own name, replacing
              // any file of that name there. A failure shows a dialog, and the loop goes on with
              // the next file.
              String of = BulkEmailUtils.joinPath(cd.getAbsolutePath(), f.getName());
              FileOutputStream outStream = new FileOutputStream(of);
              BulkEmailUtils.copyStream(inStream, outStream);
            }
            catch(Exception ouch) {
              EmailServerClientUtils.postExceptionDialog(this, ouch);
            }
          }
        }
        // it would really be a much smarter approach to just add the selected
        // files to our list, but in case we don't have smart enough files
        // then we'll be better off in the long run to keep our view sorted
        // w/ respect to our known universe of jar spec's...
        populateJarList();
      }
    }

    if (obj == remove_button) {
      int[] idx = m_jarList.getSelectedIndices();
      // delete each selected jar from both the jars and lib directories
      for (int i = idx.length - 1; i > -1; i--) {
        // Names are read from jarVector, which stays unchanged until populateJarList runs after
        // the loop, so every selected index still maps to its own file name. Each name is deleted
        // from both the jars directory and the lib directory.
        String f = jarVector.get(idx[i]).toString();
        File jd = BulkEmailUtils.getJarsDir(); 
        String p1 = BulkEmailUtils.joinPath(jd.getAbsolutePath(), f);
        File df = new File(p1);
        df.delete();
        jd = BulkEmailUtils.getLibDir();
        p1 = BulkEmailUtils.joinPath(jd.getAbsolutePath(), f);
        df = new File(p1);
        df.delete();
      }
      populateJarList();
    }

  }

  /**
   * provides a mechanism for validating data capture by the wizard panels 
   */
  public boolean validateData() {
    // we know how many jars there are in the set that the user chose to indicate
    // they'd prefer
    int size = m_jarList.getModel().getSize();

    // The flag gathers results over the whole loop, so the restart question is asked once, however
    // many jars were copied.
    boolean newJars = false;
    try {
      for (int i = 0; i < size; i++) {
        // get name of jar file as named by user for inclusion into server...
        String f = m_jarList.getModel().getElementAt(i).toString();
        // get the jars directory under server root...
        File jd = BulkEmailUtils.getJarsDir();
        File ld = BulkEmailUtils.getLibDir();
        String vp = BulkEmailUtils.joinPath(ld.getAbsolutePath(), f);
        // A list entry counts as new only when no file of that name exists in the lib directory,
        // so a jar already in lib is never copied over again. New entries are copied from the jars
        // directory into lib under the same name.
        File vf = new File(vp);
        // no point in copying over a file that already exists in exact same place
        // and exact same name if chosen...
        if (!vf.exists()) {
          // make sure we've got a new guy on the block so we can give user optional
          // opportunity to restart - but need flag since more than one might get
          // selected...
          newJars = true;
          // get a representation of file spec chosen by user
          File fspec = new File(BulkEmailUtils.joinPath(jd.getAbsolutePath(), f));

          FileInputStream inStream = new FileInputStream(fspec);
          File cd = BulkEmailUtils.getLibDir();
          String of = BulkEmailUtils.joinPath(cd.getAbsolutePath(), fspec.getName());
          FileOutputStream outStream = new FileOutputStream(of);
          BulkEmailUtils.copyStream(inStream, outStream);
        }
      }
      // only ask user if we had - at least one new jar
      if (newJars) {
        Object[] options = new Object[2];
        options[0] = new String(m_props.getProperty("Yes.txt"));
        options[1] = new String(m_props.getProperty("No.txt"));
        String msg = m_props.getProperty("Config.NewJars.txt");
        int n = JOptionPane.showOptionDialog(m_wizard, msg,
          EmailServerClientUtils.warningString(),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE,
          null,
          options,
          options[0]);
        // if Yes, Restart
        if (n == JOptionPane.YES_OPTION) {
          // get the bulkemail home...
          File home = BulkEmailUtils.getAppHome();
          // prefer the ebexe.cmd launcher, fall back to sconfig
          String ebexe = BulkEmailUtils.joinPath(home.getAbsolutePath(), "ebexe.cmd");
          // When ebexe.cmd exists, it is started with the wizard class name and -internal.
          // Otherwise sconfig is started with only -internal. The whole command goes to
          // Runtime.exec as one string.
          File f = new File(ebexe);
          if (!f.exists()) {
            ebexe = BulkEmailUtils.joinPath(home.getAbsolutePath(), "sconfig");
            ebexe += " -internal";
          }
          else {
            ebexe = "\"" + ebexe + "\" " + " com.ralnoro.email.client.config.BulkEmailConfigWizard -internal";
          }

          // The new process is started before this one ends with status 0. Along that path,
          // validateData never returns.
          Runtime.getRuntime().exec(ebexe);
          m_wizard.dispose();
          m_wizard.getParent().setVisible(false);
          System.exit(0);
        }
      }
      // since we've made it here, basic sanity verified
      return true;
    }
    catch(Exception e) {
      // Any copy or launch failure shows a dialog and rejects the panel. Jars already copied into
      // lib by this call stay there.
      EmailServerClientUtils.postExceptionDialog(this, e);
      return false;
    }
  }

  private class MyRenderer extends DefaultListCellRenderer {
    /**
     * The default serial version UID... 
     */
    private static final long serialVersionUID = 1L;

    /* (non-Javadoc)
     * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
     */
    public Component getListCellRendererComponent(JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean hasFocus) {
      JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
      label.setIcon(jarIcon);
      return label;
    }
  }

  /**
   *  <p>Provides a WAPropertyTab mechanism for provide a pointer to help relative to component 
   * @return the help topic, which is this class's name
   */
  public String getHelpTopic() {
    // The runtime class name is returned, so a subclass reports its own name rather than this one.
    return this.getClass().getName();
  }
}
