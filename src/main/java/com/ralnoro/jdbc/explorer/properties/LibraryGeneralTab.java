/*
 * Shows a read-only summary of one catalog or schema. The summary has a heading with the entity
 * name and an icon, then the entity name, the database's own term for a catalog or schema, and the
 * database product name, then the named connection's name, driver and URI. populate first loads
 * the icon and the metadata, then builds labels from the LibraryProperties bundle and fills
 * non-editable text fields. It then lays everything out in a nine-row GridBagLayout, with labels
 * in column 0 and fields spanning columns 1 and 2. doOK accepts in every case, and actionPerformed
 * does nothing.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class LibraryGeneralTab extends JPanel implements ActionListener {
  private static final long serialVersionUID = 1L;

  /**
   * Set to this in populate, so the layout and every add go to the tab itself.
   */
  private JPanel m_panel = null;

  // connection to be worked on
  private JDBCNamedConnection m_connection = null;

  // connection to be worked on
  protected Connection m_jdbc_connection = null;

  // metadata for the connection being worked on
  private DatabaseMetaData m_metadata = null;

  // resources from props file
  private ResourceBundle m_props = LibraryProperties.m_props;

  private JLabel m_top_label = null;

  /**
   * One separator sits below the heading and the other between the entity rows and the connection
   * rows.
   */
  private JSeparator m_sep1 = new JSeparator();

  private JLabel m_name_label = null;

  private JTextField m_name_field = null;

  private JLabel m_type_label = null;

  private JTextField m_type_field = null;

  private JLabel m_db_label = null;

  private JTextField m_db_field = null;

  private JSeparator m_sep2 = new JSeparator();

  private JLabel m_cname_label = null;

  private JTextField m_cname_field = null;

  private JLabel m_cdriver_label = null;

  private JTextField m_cdriver_field = null;

  private JLabel m_curi_label = null;

  private JTextField m_curi_field = null;

  // value to work on, given in constructor
  private String m_entity = null;

  // indicates if connection has catalogs or schemas
  private boolean m_has_catalogs = false;

  /**
   * Connection properties
   * @param connection named conection from explorer tree
   * @param entity for catalog/schema
   * @param hasCatalogs true for catalogs, false for schemas
   * @param jdbc_connection for metadata
   */
  public LibraryGeneralTab(JDBCNamedConnection connection, String entity,
      boolean hasCatalogs, Connection jdbc_connection) {
    // Every field is assigned before populate runs, because populate reads all of them.
    m_entity = entity;
    m_has_catalogs = hasCatalogs;
    m_connection = connection;
    m_jdbc_connection = jdbc_connection; // may be null!

    populate();
  }

  private void populate() {
    ImageIcon icon = null;

    // The icon and the metadata are loaded in separate try blocks. A null connection leaves
    // m_metadata null, and the type and database fields below then show the not-available
    // text.
    try {
      URL img = XMLUtility
          .urlFromFile("com/ralnoro/jdbc/explorer/res/LibraryBig.gif");
      // If loading fails, icon stays null and the heading is shown as text only.
      icon = new ImageIcon(img);
    } catch (Exception e) {
      // just ignore
    }

    try {
      m_metadata = m_jdbc_connection.getMetaData();
    } catch (Exception e) {
      // just ignore
    }

    m_panel = this;
    m_top_label = new JLabel(m_entity);

    if (icon != null) {
      m_top_label.setIcon(icon);
      // Leaves 25 pixels between the heading icon and the entity name.
      m_top_label.setIconTextGap(25);
    }

    m_name_label = new JLabel(m_props.getString("NameColon.txt"));
    m_cdriver_label = new JLabel(m_props.getString("DriverColon.txt"));
    m_cname_label = new JLabel(m_props.getString("ConnectionColon.txt"));
    m_curi_label = new JLabel(m_props.getString("UriColon.txt"));
    m_db_label = new JLabel(m_props.getString("DatabaseColon.txt"));
    m_type_label = new JLabel(m_props.getString("TypeColon.txt"));

    // Thirty columns sets each field's preferred width; the layout may stretch it further.
    m_name_field = new JTextField(30);
    m_cdriver_field = new JTextField(30);
    m_curi_field = new JTextField(30);
    m_db_field = new JTextField(30);
    m_type_field = new JTextField(30);
    m_cname_field = new JTextField(30);

    // All six fields only display values, so none is editable.
    m_name_field.setEditable(false);
    m_cdriver_field.setEditable(false);
    m_curi_field.setEditable(false);
    m_db_field.setEditable(false);
    m_type_field.setEditable(false);
    m_cname_field.setEditable(false);

    m_name_field.setText(m_entity);

    try {
      if (m_has_catalogs) {
        // The database's term is upper-cased for display; for example, a catalog term of "catalog"
        // shows as CATALOG.
        m_type_field.setText(m_metadata.getCatalogTerm().toUpperCase());
      } else {
        m_type_field.setText(m_metadata.getSchemaTerm().toUpperCase());
      }

      m_db_field.setText(m_metadata.getDatabaseProductName());
    } catch (Exception e) {
      m_type_field.setText(m_props.getString("NotAvailable.txt"));
      m_db_field.setText(m_props.getString("NotAvailable.txt"));
    }

    // These three values come from the named connection, not from the metadata, so they are shown
    // even when metadata is unavailable.
    m_cname_field.setText(m_connection.getName());
    m_cdriver_field.setText(m_connection.getDriver());
    m_curi_field.setText(m_connection.getURI());

    // borderSize is the left and right margin in pixels. Labels get weightx 0.1 and fields get
    // heavy (2), so widening the panel mostly widens the fields.
    int borderSize = 25;
    int heavy = 2;

    try {
      // One GridBagConstraints object is reused for every add. GridBagLayout copies it on each
      // add, which is why every block sets all its values again before adding.
      GridBagConstraints c = new GridBagConstraints();
      m_panel.setLayout(new GridBagLayout());

      // The trailing comments track the row value, from 0 for the heading down to 8 for the URI.
      int row = 0; // 0

      // label
      c.weightx = 0.1;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      // Every row has weighty 1, so extra height is shared evenly among the nine rows.
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      // The heading gets a 10 pixel top inset; the URI field mirrors it with a 10 pixel bottom
      // inset.
      c.insets = new Insets(10, borderSize, 5, 0);
      m_panel.add(m_top_label, c);
      row++; // 1

      // separator
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      // HORIZONTAL fill stretches the separator across all three columns, inside the 25 pixel
      // margins.
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, borderSize, 0, borderSize);
      m_panel.add(m_sep1, c);
      row++; // 2

      // name
      c.weightx = 0.1;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, borderSize, 5, 5);
      m_panel.add(m_name_label, c);

      c.weightx = heavy;
      c.gridx = 1;
      c.gridy = row;
      // A field spans columns 1 and 2. Column 2 is only ever covered by spanning components, never
      // used alone.
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, 0, 5, borderSize);
      m_panel.add(m_name_field, c);

      row++; // 3

      // type
      c.weightx = 0.1;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, borderSize, 5, 5);
      m_panel.add(m_type_label, c);

      c.weightx = heavy;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, 0, 5, borderSize);
      // The type field shows the catalog or schema term, or the not-available text.
      m_panel.add(m_type_field, c);

      row++; // 4

      // database
      c.weightx = 0.1;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, borderSize, 5, 5);
      m_panel.add(m_db_label, c);

      c.weightx = heavy;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, 0, 5, borderSize);
      // The database field shows the product name from the metadata.
      m_panel.add(m_db_field, c);
      row++; // 5

      // separator
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, borderSize, 0, borderSize);
      m_panel.add(m_sep2, c);
      row++; // 6

      // connection name
      c.weightx = 0.1;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, borderSize, 5, 5);
      // The connection rows repeat the same label and field pattern as the entity rows above.
      m_panel.add(m_cname_label, c);

      c.weightx = heavy;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, 0, 5, borderSize);
      m_panel.add(m_cname_field, c);

      row++; // 7

      // connection driver
      c.weightx = 0.1;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, borderSize, 5, 5);
      m_panel.add(m_cdriver_label, c);

      c.weightx = heavy;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(5, 0, 5, borderSize);
      m_panel.add(m_cdriver_field, c);

      row++; // 8

      // connection uri
      c.weightx = 0.1;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, borderSize, 5, 5);
      m_panel.add(m_curi_label, c);

      c.weightx = heavy;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      // The bottom inset of 10 instead of 5 closes the form under the last row.
      c.insets = new Insets(5, 0, 10, borderSize);
      m_panel.add(m_curi_field, c);

    } catch (Exception e) {
      // A failure while laying out leaves only the components added before it on the panel.
      e.printStackTrace();
    }
  }

  /**
   * This tab has no verifyValid; it accepts in every case.
   */
  public boolean doOK() {
    return true;
  }

  // simple action listener
  public void actionPerformed(ActionEvent e) {
  }
}
