/*
 * Modal Swing dialog that collects one text value per column and inserts them as a new row into
 * the parent viewer's table. initWindow builds a grid of labels and text fields in the same order
 * as columnNames. post shows the dialog and returns true only after OK led createRow to report
 * success. createRow binds every value as a string. If that throws, doDiscoveryAddRow reads the
 * column metadata and retries, turning the text NULL into SQL NULL for non-character columns.
 * After a successful insert, the parent is refreshed with its current where clause.
 */
package com.ralnoro.jdbc.util.viewer;

import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class AddRowDialog extends ClientDialog
		implements Serializable, ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	private JButton okBtn 					= null;
	private JButton cancelBtn 				= null;
	private JDBCTableViewer m_parent		= null;
	private JLabel m_header 				= null;
	
	/**
	 * Text fields held in the same order as columnNames; the inserts bind parameter i+1 from
	 * element i, so both vectors must stay aligned.
	 */
	private Vector entry_fields				= new Vector();
	private JScrollPane scrollPane			= new JScrollPane();
	private JPanel panel					= new JPanel();
	/**
	 * Set true only in doOK after createRow succeeds; post reads it once the modal dialog has
	 * closed.
	 */
	private boolean okPressed				= false;
	private ResourceBundle m_bundle			= JDBCUtils.getResourceBundle();
	private Vector columnNames               = null;

	
	/**
	 * columnNames drives both the field layout and the INSERT column list, so it must be assigned
	 * before initWindow runs.
	 */
	public AddRowDialog(JDBCTableViewer parent, Vector columnNames, JDBCTable table) {
		super(parent);
		m_parent= parent;
		this.columnNames = columnNames;
		initWindow();
	}
	
	private void initWindow() {
	    setSize(550,450);
	    scrollPane.setPreferredSize(new Dimension(450,300));
		setResizable(false);	
		setModal(true);
		
		Utils.setLookAndFeel(this);
		JPanel buttonPanel = new JPanel();
	
		okBtn = new JButton(m_bundle.getString("OK.txt"));
		cancelBtn = new JButton(m_bundle.getString("Cancel.txt"));
	
		// Make sure that the ok and cancel buttons are the same size
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim  = cancelBtn.getPreferredSize();
	
			// Gives the narrower button the other's full preferred size; on equal widths the OK
			// button takes Cancel's size.
			if (ok_dim.getWidth() > cancel_dim.getWidth())
				cancelBtn.setPreferredSize(ok_dim);
			else
				okBtn.setPreferredSize(cancel_dim);
	
			buttonPanel.setLayout(
			    new FlowLayout(FlowLayout.RIGHT)
			);
			buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
	
		// Add action listeners to buttons
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		// Set up header row
		m_header = new JLabel(m_bundle.getString("InsertRowHead.txt"));
	
	//Adds the field labels and text fields to the panel
	//One column with labels, one with textfields
	    GridBagConstraints c = new GridBagConstraints();
	    int heavy = 100;
		int row=0;
		int sideMargins = 20;
		panel.setLayout(new GridBagLayout());
		row=0;
		JLabel columnName_label	= null;
		JTextField columnValue_entry =null;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridheight = 1;	
		// One grid row per column: the label goes in grid column 0 and a 40-column text field in
		// grid column 1. The shared constraints object is reassigned before each add.
		for (int z = 0; z < columnNames.size(); z++) {
			
			columnName_label =  new JLabel( (String) columnNames.get(z) + ":");
			columnValue_entry = new JTextField(40);
			entry_fields.add(columnValue_entry);
			
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
                        c.weighty=1.0;
                        c.insets = new Insets(5,sideMargins,0,10);
			panel.add(columnName_label,c);
	    
			c.fill = GridBagConstraints.HORIZONTAL;
	    
			c.gridx = 1;
			c.gridy = row;
	            c.gridwidth = 1;
	            c.weightx = heavy;
	            c.insets = new Insets(5,0,0,sideMargins);
			panel.add(columnValue_entry,c);
			row++;		
		}
			
	 	scrollPane.getViewport().add(panel);
	
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
	
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = 0;
	    	c.gridwidth = 1;
	    	c.gridheight = 1;
	    	c.anchor = GridBagConstraints.WEST;
	    	c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,sideMargins,0,sideMargins);
		mainPanel.add(m_header, c);
		
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = 1;
	    	c.gridwidth = 1;
	    	c.gridheight = 1;
	    	c.anchor = GridBagConstraints.WEST;
	    	c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,sideMargins,0,sideMargins);
		mainPanel.add(scrollPane, c);
	
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = 2;
	    	c.gridwidth = 2;
	    	c.gridheight = 1;
	    	c.anchor = GridBagConstraints.WEST;
	    	c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,sideMargins,0,sideMargins);
		c.weightx = heavy;
		c.gridx = 0;
		c.gridy = 3;
	    	c.gridwidth = 2;
	    	c.gridheight = 1;
	    	c.anchor = GridBagConstraints.WEST;
	    	c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,sideMargins,0,sideMargins);
	
		Container contentPane = getContentPane();
		contentPane.add(mainPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		setWindowTitle();
		
		Utils.centerDialog(this);
		// Runs after the content pane is filled, because it walks only the components present now;
		// anything added later would not react to Escape.
		addKeyListeners(this, new cKeyHandler());

		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okBtn);
		
		//ATTACH WINDOW LISTENER
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});
		
	}
	  
	/**
	 * A lookup that throws, such as a missing key, leaves the title unset.
	 */
	private void setWindowTitle() {
		try{
			setTitle(m_bundle.getString("InsertRowTit.txt"));
		} catch (Exception e) {			
		}
	  }
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
	
	
		if (source == okBtn) {
			doOK();
		}
	
		else if (source == cancelBtn) {
			// Cleared explicitly so post returns false after Cancel.
			okPressed = false;
			setVisible(false);			
			dispose();
		}
	}
	
	/**
	 * Escape closes the dialog without touching okPressed, so post returns false unless OK had
	 * already succeeded.
	 */
	protected class cKeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
				case KeyEvent.VK_ESCAPE:
					setVisible(false);					
					dispose();
					break;
			}
		}
	};

	/**
	 * Recurses into nested containers so text fields inside the scroll pane also get the Escape
	 * handler.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
		if (aComps[iComp] instanceof Container) {
			   addKeyListeners((Container) aComps[iComp], keyHandler);
			  }
		}
	}
	
	/**
	 * When createRow returns false, the dialog stays open so the user can correct the values. An
	 * exception escaping createRow is printed, and the dialog closes with okPressed unchanged.
	 */
	private void doOK() {
		try {
			if(! createRow())
				return;
			
			okPressed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			setVisible(false);
			dispose();
	}
	
	/**
	 * setVisible blocks until the modal dialog is hidden, so okPressed is read only after OK,
	 * Cancel or Escape.
	 */
	public boolean post() {
		setVisible(true);
		return okPressed;
	}
	
	/**
	 * An empty column list returns true without opening a connection. For columns A and B on table
	 * T, the built text is "INSERT INTO T (A,B) \n VALUES(?,?) \n".
	 */
	private boolean createRow() {
		boolean success = true;
		
		if (columnNames.size()==0)
			return success;
		
	
		Connection connection = null;
		PreparedStatement s = null;
		try {
			boolean first = true;	
			
			//Build statement:			
			StringBuffer statementStr = new StringBuffer("INSERT INTO "+ m_parent.getTable() + " (" );

			//Set column names:
			first=true;
			for (int i=0; i < columnNames.size(); i++) {
				String name = (String) columnNames.get(i);
				String c =",";
				if (first)
					c ="";
				first = false;
				statementStr.append(c + name);
			}
			statementStr.append(") \n");
			//Set values:
			first=true;
			for (int i=0; i < entry_fields.size(); i++) {
				// The VALUES keyword is written only before the first placeholder.
				if(i==0)
					statementStr.append(" VALUES(");
				String c =",";
				if (first) 
					c ="";
				first = false;
				statementStr.append(c + "?" );

				}
			statementStr.append(") \n");
		
			//Create connection
			connection = JDBCUtils.getDataConnection(m_parent.getProvider());
			s= connection.prepareStatement(statementStr.toString());
			for (int i=0; i < entry_fields.size(); i++)
				s.setString(i+1, ((JTextField) (entry_fields.get(i))).getText());
			s.execute();
			s.close();
			connection.close();
			
			//Refresh the displayed table 
			m_parent.refresh(m_parent.m_where_clause);							
	
		} catch (Exception exc) {
				// Close errors are ignored so the retry still runs; the retry's result becomes
				// this method's result.
				try { if (s != null) s.close(); } catch (Exception e) {}
				try { if (connection != null) connection.close(); } catch (Exception e) {}
				return doDiscoveryAddRow();
			}
			return true;
	}
	/*
	 * Alternative method used to type the entered values. First query the metadata: a character-typed
	 * column takes the entered text as it is, another column takes NULL when NULL is entered.
	 */
	private boolean doDiscoveryAddRow() {
		boolean first = true;	
		Connection connection = null;
		PreparedStatement s = null;
		HashMap  quoteItMap = new HashMap();
		Vector values = new Vector();
		
			try {
				connection = JDBCUtils.getDataConnection(m_parent.getProvider());
				DatabaseMetaData dbmd = connection.getMetaData();
				String[] parts;
				// A double dot splits on ".." and anything else on "."; for example "db..orders"
				// gives {"db","orders"} and "sales.orders" gives {"sales","orders"}.
				if (m_parent.getTable().indexOf("..") != -1)
					parts = m_parent.getTable().split("\\.\\.");
				else
					parts = m_parent.getTable().split("\\.");
				
			     //Verify "has catalogs" by reading them
			     boolean m_has_catalogs=false;
			     // Catalogs count as present only when getCatalogs returns at least one row; an
			     // exception leaves the flag false.
			     try {
			    	 ResultSet cats =null;
			    	  cats = dbmd.getCatalogs();
				      if (cats != null) {
				    	  if (cats.next()) {
				    		  m_has_catalogs=true;
				    		  cats.close();
				    		  cats = dbmd.getCatalogs();
				    	  } else
				    		  m_has_catalogs=false;
				    	  cats.close();
				      } else
				    	  m_has_catalogs=false;
			     } catch (Exception ex) {
			     }
			     ResultSet colrs=null;
			     // A single part is looked up as the table name alone. With two parts, the first
			     // is passed as the catalog when catalogs exist and otherwise as the schema.
			     if (parts.length == 1)
			    	 colrs = dbmd.getColumns(null,null,parts[0],null);
			     else if (m_has_catalogs)
			    	 colrs = dbmd.getColumns(parts[0],null,parts[1],null);    	 
			     else
			    	 colrs = dbmd.getColumns(null,parts[0],parts[1],null);
				 // In JDBC getColumns results, column 4 is COLUMN_NAME and column 5 is DATA_TYPE,
				 // a java.sql.Types code.
				 while (colrs.next()) {	 
					 String name = colrs.getString(4).trim();
					 int colType = colrs.getInt(5);
					 boolean quoteIt = false;
					 // Only the four character types (LONGVARCHAR, CHAR, VARCHAR, CLOB) map to
					 // true; every other type maps to false.
					 switch (colType) {
					 case Types.BIT:
					 case Types.BOOLEAN:
						 quoteIt=false;
						 break;
					 case Types.LONGVARBINARY:
					 case Types.BINARY:
					 case Types.BLOB:
					 /*we don't insert/update into some column types, we'll just skip them by letting the db decide what to do*/
						quoteIt=false;
						break;
					 case Types.LONGVARCHAR:
					 case Types.CHAR:
					 case Types.VARCHAR:
					 case Types.CLOB:
						quoteIt=true;
						break;
					 case Types.DATE: 
						 quoteIt=false;
					 	break;		 
					 case Types.TIME:
					 case Types.TIMESTAMP: 
						 quoteIt=false;
					 	break;		 
					 case Types.ARRAY:		
						quoteIt=false;
						break;
					 default:
						quoteIt=false;
						break;
			     }
					// Keys are upper-cased so the lookup below matches the entered column names
					// regardless of case.
					quoteItMap.put(name.toUpperCase(), new Boolean(quoteIt));
					}
				colrs.close();

				StringBuffer statementStr = new StringBuffer("INSERT INTO "+ m_parent.getTable() + " (" );
			
				//Set column names:
				first=true;
				for (int i=0; i < columnNames.size(); i++) {
					String name = (String) columnNames.get(i);
					String c =",";
					if (first)
						c ="";
					first = false;
					statementStr.append(c + name);
				}
				statementStr.append(") \n");
				//Set values:
				first=true;
				for (int i=0; i < entry_fields.size(); i++) {
					if(i==0)
						statementStr.append(" VALUES(");
					String c =",";
					if (first) 
						c ="";
					first = false;
					String v = ((JTextField) (entry_fields.get(i))).getText();
					boolean quoteIt=false;
					// A column missing from the metadata is treated as non-character.
					Object o = quoteItMap.get(((String)columnNames.get(i)).toUpperCase());
					if (o != null) {
						quoteIt= ((Boolean)o).booleanValue();
					}
					if (quoteIt) {
						values.add(v);
					}
					else
						values.add(v.equalsIgnoreCase("NULL") ? null : v);
					statementStr.append(c+ "?");
				}
				statementStr.append(") \n");
				s = connection.prepareStatement(statementStr.toString());
				for (int i=0; i < values.size(); i++) {
					if (values.get(i) == null)
						s.setNull(i+1, Types.NULL);
					else
						s.setString(i+1, (String) values.get(i));
				}
				s.execute();
				s.close();
				
				m_parent.refresh(m_parent.m_where_clause);							
			} catch (Exception exc) {
				// The failure is shown to the user, and returning false keeps the dialog open
				// through doOK.
				Utils.postExceptionDialog(this, exc);
				return false;
			} finally {
				// Runs on both paths, so the connection is closed whether the insert succeeded or
				// failed.
				try { if (connection != null) connection.close(); } catch (Exception e) {}
			}
			return true;
	}
}
