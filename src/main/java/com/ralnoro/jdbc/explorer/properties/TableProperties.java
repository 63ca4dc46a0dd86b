/*
 * Shows a table's properties in a fixed-size dialog. The constructor stores the table, entity,
 * type, catalog flag, console and both connection objects, and loads the shared resource bundle.
 * It then calls initWindow, which builds a TableTabber from those fields and places a
 * right-aligned OK/Cancel bar below it. OK asks the tabber's doOK and closes the dialog only when
 * that returns true, setting okPressed on the way. Cancel and Escape close the dialog without
 * setting it, and post shows the dialog over its parent and returns the flag.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.explorer.ExplorerConsole;
import com.ralnoro.jdbc.explorer.JDBCExplorer;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.sql.Connection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * TableProperties is the general tabber window for table properties.
 */
public class TableProperties extends ClientDialog implements Serializable, ActionListener
{
  private static final long serialVersionUID = 1L;
  private TableTabber tabber = null;
  /**
   * Stays false unless doOK dismisses the dialog; post returns it.
   */
  boolean okPressed = false;
  /**
   * The OK button.
   */
  private JButton okBtn = null;
  /**
   * The Cancel button.
   */
  private JButton cancelBtn = null;

  /**
   * The properties file.
   */
  protected static ResourceBundle m_props = null;

  private JFrame m_parent = null;
  private JDBCNamedConnection m_connection = null;
  private Connection m_jdbc_connection = null;
  private ExplorerConsole m_console = null;
  private String m_entity = null;
  private boolean m_has_catalogs = false;
  private String m_table = null;
  private String m_type = null;

  /**
   * Construct a new TableProperties dialog.
   *
   * @param parent Frame that invoked this constructor.
   */
  public TableProperties(JFrame parent,
                         String entity,
                         String table, String type,
                         boolean catalogs,
                         ExplorerConsole console,
                         JDBCNamedConnection connection,
                         Connection jdbc_connection)
  {
    super(parent);
    setResizable(false);
    try
    {
      m_table = table;
      m_type = type;
      m_has_catalogs = catalogs;
      m_entity = entity;
      m_console = console;
      m_connection = connection;
      m_jdbc_connection = jdbc_connection;

      // m_props is static and TableTabber copies it in a field initializer, so it must be loaded
      // before initWindow constructs the tabber, or the tab label lookups fail.
      m_props = JDBCUtils.getResourceBundle(JDBCExplorer.class);
      m_parent = parent;
      // Every field above must be assigned first, since initWindow reads them to build the tabber.
      initWindow();
    } catch (Exception e)
    {
      // A setup failure is only printed; the dialog object still exists, possibly without its
      // components.
      e.printStackTrace();
    }
  }

  /**
   * Initialize the GUI components.
   */
  private void initWindow()
  {
    JPanel buttonPanel = new JPanel();
    okBtn = new JButton(m_props.getString("OK.txt"));
    cancelBtn = new JButton(m_props.getString("Cancel.txt"));

    Dimension ok_dim = okBtn.getPreferredSize();
    Dimension cancel_dim = cancelBtn.getPreferredSize();
    // Both buttons get the wider preferred size: with OK 60 wide and Cancel 75, both become 75.
    // Equal widths take the else branch, which gives OK the Cancel size.
    if (ok_dim.getWidth() > cancel_dim.getWidth())
      cancelBtn.setPreferredSize(ok_dim);
    else
      okBtn.setPreferredSize(cancel_dim);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okBtn);
    buttonPanel.add(cancelBtn);
    okBtn.addActionListener(this);
    cancelBtn.addActionListener(this);

    tabber = new TableTabber(m_connection, 
                             m_entity,
                             m_table,
                             m_type,
                             m_has_catalogs,
                             m_jdbc_connection,
                             m_console);

    Container contentPane = this.getContentPane();
    contentPane.add(tabber, BorderLayout.CENTER);
    contentPane.add(buttonPanel, BorderLayout.SOUTH);

    setWindowTitle();

    setSize(520, 450);

    // Must follow every add above, because addKeyListeners only walks children that exist at call
    // time; anything added later will not react to Escape.
    addKeyListeners(this, new cKeyHandler());
    // Pressing Enter fires the OK button, which runs the same path as clicking it.
    this.getRootPane().setDefaultButton(okBtn);

    addWindowListener(
            new WindowAdapter()
            {
              // Adds no behaviour on window close, so okPressed is left unchanged.
              public void windowClosing(WindowEvent e)
              {
              }
            });
  }

  /**
   * Set the windows title.
   */
  private void setWindowTitle()
  {
    try
    {
      // If formatting the title throws, the exception is swallowed and the title is left as it
      // was.
      this.setTitle(JDBCUtils.formatMessage("PropertiesTit.txt", m_table));
    } catch (Exception ignore)
    {
    }
  }

  /**
   * Handle the action events.
   *
   * @param e ActionEvent object.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == okBtn)
    {
      // Routed through doOK, which may keep the dialog open if the tabber refuses.
      doOK();
    } else if (source == cancelBtn)
    {
      setVisible(false);
      dispose();
    }

  }

  /**
   * cKeyHandler inner class to handle key events.
   */
  protected class cKeyHandler extends KeyAdapter
  {
    /**
     * Create a new key handler.
     */
    public cKeyHandler()
    {
    }

    /**
     * Handle key events.
     *
     * @param e KeyEvent Object
     */
    public void keyPressed(KeyEvent e)
    {
      int eKeyCode = e.getKeyCode();
      switch (eKeyCode)
      {
      case KeyEvent.VK_ESCAPE:
        // Escape acts like Cancel: hides and disposes without setting okPressed.
        setVisible(false);
        dispose();
        break;
      default:
        break;
      }

    }
  }

  /**
   * Add key listeners to the components.
   *
   * @param container The Container Object that we are adding listeners to.
   * @param keyHandler The cKeyHandler Object
   */
  protected void addKeyListeners(Container container, cKeyHandler keyHandler)
  {
    // Recurses into every nested Container, so Escape works whichever descendant has focus.
    Component[] aComps = container.getComponents();
    int nComps = aComps.length;
    for (int iComp = 0; iComp < nComps; iComp++)
    {
      aComps[iComp].addKeyListener(keyHandler);
      if (aComps[iComp] instanceof Container)
        addKeyListeners((Container) aComps[iComp], keyHandler);
    }
  }

  /**
   * Process the OK button.
   */
  private void doOK()
  {
    // TableTabber.doOK as shown always returns true, so OK always dismisses.
    boolean dismiss = tabber.doOK();
    if (dismiss)
    {
      okPressed = true;
      setVisible(false);
      dispose();
    }
  }

  public boolean post()
  {
    // The flag is read as soon as setVisible returns, so it reflects the OK choice only when that
    // call waits until the dialog closes.
    this.setLocationRelativeTo(m_parent);
    setVisible(true);
    return okPressed;
  }
}
