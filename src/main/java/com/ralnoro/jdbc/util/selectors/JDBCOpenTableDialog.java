/*
 * Shows a modal dialog in which the user picks a JDBC provider and table through an embedded
 * JDBCTableSelectionPanel, optionally checks that the choice can be opened, and remembers it in
 * user preferences. Each constructor builds the panel around okBtn. Then initWindow lays out the
 * message, panel and buttons, and wires up OK, Cancel, window close and Escape. Callers invoke
 * post(), which blocks while the modal dialog is visible. doOK sets execute only after validation,
 * and post then stores the table, connection name and manager name under the three key fields
 * before returning execute.
 */
package com.ralnoro.jdbc.util.selectors;

import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
	Opens a table from the configured JDBC Providers
*/

public class JDBCOpenTableDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Result returned by post(); only doOK sets it to true, after its checks pass, so Cancel,
     * Escape and window close leave it false.
     */
    protected boolean execute = false;

	/**
	 * Used only to position the dialog; it is null in the constructors without a parent, where
	 * setLocationRelativeTo(null) centers the dialog on the screen.
	 */
	protected Component m_parent;

	protected JButton okBtn = null;
	protected JButton cancelBtn = null;
	protected JPanel topPanel = new JPanel();
	protected JLabel topLine = null;

	protected ResourceBundle m_bundle = JDBCUtils.getResourceBundle();
	protected JDBCTableSelectionPanel m_src_panel = null;

    /**
     * When true, doOK checks the connection and reads the table's columns before accepting the
     * choice; JDBCSaveTableDialog sets it to false.
     */
    protected boolean verify = true;

	/** Last Table selected */
	protected String lastTableKey = "lastTableOpened";

	/** Name of  Last Connection Selected */
	protected String lastConnectionKey = "lastConnectionForOpen";

	/** Name of last Manager selected */
	protected String lastManagerKey = "lastManagerForOpen";

    /**
     * Static, so every instance, subclasses included, reads and writes the same preference node;
     * the three key fields decide which entries are used.
     */
    protected static Preferences m_prefs = Preferences.userNodeForPackage(JDBCOpenTableDialog.class);
    
    /** get last table selected */
    protected String getLastTable() {return m_prefs.get(lastTableKey, "");}
    
	/** Name of Last Connection Selected*/
	protected String getLastConnection() {return m_prefs.get(lastConnectionKey, "Default Connection");}
	
	/** get last Manager Selected */
	protected String getLastManager() {return m_prefs.get(lastManagerKey, "My Connections");}


	/**
	 * Reads the last table and connection from preferences but not the last manager, and uses the
	 * panel constructor that takes no manager argument.
	 */
	public JDBCOpenTableDialog() {

		okBtn = new JButton(m_bundle.getString("OK.txt"));
		String lastTable = getLastTable();
		String lastConnection = getLastConnection();

		// The OK button has to exist before the panel is built, because the panel receives it.
		m_src_panel = new JDBCTableSelectionPanel(okBtn, new Dimension(450, 195), lastConnection, lastTable);

		this.m_parent = null;
		this.setResizable(false);
		this.setModal(true);
		initWindow();
		JDBCUtils.centerDialog(this);
	}

	/**
	 * The only constructor that also restores the last manager, passing it to the five-argument
	 * panel constructor.
	 */
	public JDBCOpenTableDialog(Frame parent) {
		super(parent);

		okBtn = new JButton(m_bundle.getString("OK.txt"));
		String lastTable = getLastTable();
		String lastConnection = getLastConnection();
		String lastManager = getLastManager();

		m_src_panel = new JDBCTableSelectionPanel(okBtn, new Dimension(450, 195), lastManager, lastConnection, lastTable);

		this.m_parent = parent;
		this.setResizable(false);
		this.setModal(true);
		initWindow();
	}

	public JDBCOpenTableDialog(Dialog parent) {
		super(parent);

		okBtn = new JButton(m_bundle.getString("OK.txt"));
		String lastTable = getLastTable();
		String lastConnection = getLastConnection();

		m_src_panel = new JDBCTableSelectionPanel(okBtn, new Dimension(450, 195), lastConnection, lastTable);

		this.m_parent = parent;
		this.setResizable(false);
		this.setModal(true);
		initWindow();
	}

	/**
	 * Starts from the given provider and table instead of saved preferences, so none of the
	 * preference getters run here.
	 */
	public JDBCOpenTableDialog(String provider, String table) {

		okBtn = new JButton(m_bundle.getString("OK.txt"));

		m_src_panel = new JDBCTableSelectionPanel(okBtn, new Dimension(450, 195), provider, table);

		this.m_parent = null;
		this.setResizable(false);
		this.setModal(true);
		initWindow();
		JDBCUtils.centerDialog(this);
	}

	public JDBCOpenTableDialog(Frame parent, String provider, String table) {
		super(parent);

		okBtn = new JButton(m_bundle.getString("OK.txt"));

		m_src_panel = new JDBCTableSelectionPanel(okBtn, new Dimension(450, 195), provider, table);

		this.m_parent = parent;
		this.setResizable(false);
		this.setModal(true);
		initWindow();
	}

	public JDBCOpenTableDialog(Dialog parent, String provider, String table) {
		super(parent);

		okBtn = new JButton(m_bundle.getString("OK.txt"));

		m_src_panel = new JDBCTableSelectionPanel(okBtn, new Dimension(450, 195), provider, table);

		this.m_parent = parent;
		this.setResizable(false);
		this.setModal(true);
		initWindow();
	}

	/**
	 * Must run after m_src_panel and okBtn are set, since both are placed and sized here.
	 */
	private void initWindow() {

		JPanel buttonPanel = new JPanel();
		JPanel offsetPanel = new JPanel();
		cancelBtn = new JButton(m_bundle.getString("Cancel.txt"));
		topLine = new JLabel(m_bundle.getString("OpenTableMessage.txt"));

		GridBagConstraints c = new GridBagConstraints();

		topPanel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 22, 5, 0);
		topPanel.add(topLine, c);

		c = new GridBagConstraints();
		offsetPanel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 20);
		offsetPanel.add(buttonPanel, c);

		// Gives both buttons the wider preferred size. For example, OK at 50 wide and Cancel at 75
		// makes OK take Cancel's whole Dimension, height included; on equal widths the else branch
		// copies Cancel's size to OK.
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();

		if (ok_dim.getWidth() > cancel_dim.getWidth()) {
			cancelBtn.setPreferredSize(ok_dim);
		}
		else {
			okBtn.setPreferredSize(cancel_dim);
		}

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		// The window's close button acts like Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelBtn.doClick();
			}
		});

		Container contentPane = getContentPane();

		contentPane.add(topPanel, BorderLayout.NORTH);
		contentPane.add(m_src_panel, BorderLayout.CENTER);
		contentPane.add(offsetPanel, BorderLayout.SOUTH);

		setWindowTitle(m_bundle.getString("OpenTable.txt"));

		setSize(500,350);
		setLocationRelativeTo(m_parent);
		// Runs after every component has been added, because addKeyListeners reaches only the
		// components present at the time of the call.
		addKeyListeners(this, new cKeyHandler());

        /* Make the OK button the default (will be clicked if user presses enter) */
		getRootPane().setDefaultButton(okBtn);

       }

   private void setWindowTitle(String title) { setTitle(title);   }
   public void setWindowMessage(String msg) { topLine.setText(msg);   }

   /**
    * OK may leave the dialog open if validation fails; Cancel hides and disposes it and closes the
    * panel's connection, leaving execute false.
    */
   public void actionPerformed(ActionEvent e) {

	   Object source = e.getSource();

		 if (source == okBtn) doOK();
	else if (source == cancelBtn) { this.setVisible(false); dispose(); m_src_panel.closeConnection(); }
   }

   protected class cKeyHandler extends KeyAdapter {
		@Override
        public void keyPressed(KeyEvent e)
		{
			int eKeyCode;

			eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:	// When escape is pressed

                JDBCOpenTableDialog.this.setVisible(false);
                JDBCOpenTableDialog.this.dispose();
                m_src_panel.closeConnection();

				break;

			default:
				break;
			}
		}
	}/* class cKeyHandler */

	/**
	 * Walks the component tree depth first, giving each component the same handler and recursing
	 * into containers, so Escape works wherever focus is.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[]	aComps;
		int			nComps;

		aComps = container.getComponents();
		nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {

			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container)aComps[iComp], keyHandler);
			}
		}
	}

   /**
    * A null, empty or whitespace-only table name only beeps and returns, keeping the dialog open
    * with execute unchanged.
    */
   private void doOK() {

       String t = m_src_panel.getTable();

       if (t==null || t.trim().length()==0) {
            Toolkit.getDefaultToolkit().beep();
            return ;
       }

       // If the panel has no connection, the provider is tested first; then the table's columns
       // are read to confirm the table exists. Any failure shows an exception dialog and returns,
       // so the dialog stays open with execute false.
       if (verify) {
            JDBCDataProvider p = m_src_panel.getProvider();

           try {

               try {
                    if (m_src_panel.getConnection() == null) JDBCUtils.testProvider(p);   // need to verify connection

               } catch (Exception bdc) {
                    JDBCUtils.postExceptionDialog(this, bdc);
                    return;
               }
               try {
                        JDBCUtils.getTableColumns(m_src_panel.getConnection(), m_src_panel.getTable(), false); // want to verify that table exists

               } catch (Exception re) {
                    JDBCUtils.postExceptionDialog(this, re);
                    return;
               }
           } catch (Exception exception) {
                    JDBCUtils.postExceptionDialog(this, exception);
                    return;
           }

       }

       // Set before hiding, because hiding the modal dialog lets post() continue and read it.
       execute = true;

	   this.setVisible(false);

	   this.dispose();

       // The panel's connection is closed on every way out: OK, Cancel, Escape and window close.
       m_src_panel.closeConnection();
   }//doOK


   /**
    * Blocks in setVisible until the modal dialog is hidden, and saves the choice only when it was
    * accepted. Any exception while saving, such as from a null provider or manager, is ignored and
    * execute is still returned.
    */
   public boolean post() {

		this.setVisible(true);
		
		try {
			
			if (execute) {
				m_prefs.put(lastTableKey, m_src_panel.getTable());
				m_prefs.put(lastConnectionKey, m_src_panel.getProvider().getConnectionName());
				m_prefs.put(lastManagerKey, m_src_panel.getSelectedConnectionManager().getName());
			}
		}
		
		catch (Exception e) {}
		
		return execute;
   }

   /**
    * Reads the panel directly, so it gives the panel's current table even after a cancel; check
    * post()'s result first.
    */
   public String getTable() {
		return m_src_panel.getTable();
   }

   public JDBCDataProvider getProvider() {

       JDBCDataProvider p;

       p = m_src_panel.getProvider();
       return p;
   }


}//class
