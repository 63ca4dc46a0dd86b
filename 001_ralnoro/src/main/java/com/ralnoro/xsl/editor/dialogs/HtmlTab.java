package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.browser.BrowserUtils;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.Utils;
import com.ralnoro.xsl.editor.util.XslEditorActions;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The HTML tab is dedicated to listing the options for specifying how
 * to invoke a web browser on a document.
 */

public class HtmlTab extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  private JLabel          browseCmdLabel = null;
  private JTextField      browseCmdEntry = null;
  private JButton         testButton = null;
  private MainPanel       ceditor = null;
  private Properties      m_props = Utils.getProperties();
  private boolean         webBrowserOn = false;
  private JCheckBox       useWebBrowser = null;
  
  public HtmlTab( MainPanel xed ) {
    super();

    // Store the reference to the editor
    ceditor = xed;
    testButton = new JButton(m_props.getProperty("Test.txt"));
    testButton.addActionListener( this );
    browseCmdLabel = new JLabel(m_props.getProperty("Cmd.txt"));
    browseCmdLabel.setPreferredSize(new Dimension(280,20));
    browseCmdEntry = new JTextField(20);

    useWebBrowser = new JCheckBox(m_props.getProperty("WindowsWebBrowser.txt"));

    GridBagConstraints c = new GridBagConstraints();
    setLayout(new GridBagLayout());

    int i = 0;
    c.gridx=i; c.gridy=0; c.gridwidth=3; c.gridheight=1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets( 10, 10, 5, 5 );
    add( browseCmdLabel, c );

    c.gridx=i; c.gridy=1; c.gridwidth=2; c.gridheight=1;
    // The entry takes the spare width on row 1; the button keeps its preferred size.
    c.weightx=10;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets( 5, 10, 5, 5 );
    add( browseCmdEntry, c );
    c.gridx=2; c.gridy=1; c.gridwidth=1; c.gridheight=1;
    c.weightx=0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets( 5, 0, 5, 10 );
    add( testButton, c );

    if ( useWebBrowser != null ) {
      c.gridx=i; c.gridy=2; c.gridwidth=3; c.gridheight=1;
      c.weightx=0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets( 30, 0, 0, 10 );
      add( useWebBrowser, c );
    }
    // Runs last because it fills the components created above.
    init();
  } // HtmlTab

  public void init() {
    if ( ceditor != null ) {
      browseCmdEntry.setText( XslEditorActions.getBrowserCommand() );
    }

    // Check the stored browser preference (2 = native web browser)
    webBrowserOn = BrowserUtils.getBrowserPreference() == 2;
    useWebBrowser.setSelected( webBrowserOn );

    // no point to show this feature if not direct access
    if ( ! BrowserUtils.isInternetExplorerSupported() ) {
      // A hidden box keeps its loaded state, so doOK sees no change and writes nothing.
      useWebBrowser.setVisible( false );
    }
    
  }

  public void doOK() {
    if (ceditor != null) {
      // The command is saved whether or not the native browser box is checked.
      ceditor.getPreferences().put("browser.cmd",browseCmdEntry.getText());
    }

    // Compared against the value loaded in init, so the preference is written (2 for native, 1
    // otherwise) and the notice is shown only when the box was toggled.
    if ( useWebBrowser!=null && useWebBrowser.isSelected() != webBrowserOn ) {
      BrowserUtils.setBrowserPreference( useWebBrowser.isSelected() ? 2 : 1 );
      JOptionPane.showMessageDialog( this, m_props.getProperty("WebBrowsePref.txt"),
           m_props.getProperty("WebNext.txt"), JOptionPane.INFORMATION_MESSAGE );
    }
  }
  
  /**
   * A more serious test of the browser command by actually
   * running it.
   */
  public void actionPerformed(ActionEvent e) {
    // An ActionPerformed just happened; it was the button
    // so this is what is done...
    
    try {
      // First determine if we can execute this command or not;
      // do a simple test...
      String value = browseCmdEntry.getText();
      // The command must contain the {0} placeholder, because the temp file path is substituted
      // there; without it the test page would never reach the browser, so the test stops here.
      if (value.indexOf("{0}") == -1) {
        JOptionPane.showMessageDialog(
          this,
          m_props.getProperty("BrowserTestFailure.txt"),
          Utils.errorString(),
          JOptionPane.ERROR_MESSAGE);
        return;
      }
      // then, try to run it...
        File f = File.createTempFile("browserTest",".html");
        // The browser starts asynchronously, so the file is kept until the JVM exits rather than
        // deleted right after launch.
        f.deleteOnExit();
        // Use a print writer to get an UTF-8 file.
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
        PrintWriter out = new PrintWriter(w);
        out.write(m_props.getProperty("BrowserTextHtml.txt"));
        // Closing flushes the page to disk before the browser is started and reads it.
        out.close();
        // The path replaces {0}; for example "browser {0}" becomes "browser
        // /tmp/browserTest123.html".
        StringTokenizer  st = new StringTokenizer(browseCmdEntry.getText());
        String[]         command = new String[st.countTokens()];
        for (int i = 0; i < command.length; i++)
          command[i] = Message.format(st.nextToken(), f.getAbsolutePath());
        Runtime.getRuntime().exec(command);
    } catch (Exception ex) {
          Utils.postExceptionDialog(this, ex);
    } 
  } // actionPerformed
}
