/*
 * Builds a fixed-size properties window for one database entity, holding a LibraryTabber above a
 * right-aligned OK/Cancel row. The constructor stores its arguments and loads the static bundle
 * m_props before initWindow builds the tabber, because LibraryTabber and ProcParmsDialog read
 * m_props when they are created. OK asks the tabber's doOK and closes only when it returns true,
 * setting okPressed; Cancel and Escape close without setting it. post() positions the window over
 * the parent, shows it and returns okPressed.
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

public class LibraryProperties extends ClientDialog implements Serializable, ActionListener
{
    private static final long serialVersionUID = 1L;

	// private properties
	private LibraryTabber tabber = null;
	/**
	 * Stays false unless doOK closes the dialog after the tabber accepts; post() returns it.
	 */
	boolean okPressed = false;
    private JButton okBtn = null;
    private JButton cancelBtn = null;
    /**
     * Static and shared: each construction replaces it, and LibraryTabber and ProcParmsDialog copy
     * it into their own fields when they are built.
     */
    protected static ResourceBundle m_props = null;

    private JFrame m_parent = null;

    private JDBCNamedConnection m_connection = null;
    private Connection m_jdbc_connection = null;
    private String m_entity = null;
    private boolean m_has_catalogs = false;

    public LibraryProperties(JFrame parent, String entity, boolean has_catalogs, ExplorerConsole console, JDBCNamedConnection connection, Connection jdbc_connection)
    {
		super(parent);
		setResizable(false);

        try
        {
            m_has_catalogs = has_catalogs;
            m_entity = entity;
            m_connection = connection;
            m_jdbc_connection = jdbc_connection;
            // Loaded before initWindow, which needs it for the button captions and, through
            // LibraryTabber, the tab titles.
            m_props = JDBCUtils.getResourceBundle(JDBCExplorer.class);
            m_parent = parent;
            initWindow();
        }
        catch (Exception e)
        {
            // The error is only printed and construction carries on, so a failure inside
            // initWindow leaves whatever components were already added.
            e.printStackTrace();
        }
    }

    /**
     *  Set up the components
     */
    private void initWindow()
    {
        JPanel buttonPanel = new JPanel();

        // - OK/Cancel buttons
        okBtn = new JButton(m_props.getString("OK.txt"));
        cancelBtn = new JButton(m_props.getString("Cancel.txt"));

        // Both buttons end up with the wider preferred size, so captions measuring 60 and 75
        // pixels both become 75 wide.
        Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        if (ok_dim.getWidth() > cancel_dim.getWidth())
            cancelBtn.setPreferredSize(ok_dim);
        else
            okBtn.setPreferredSize(cancel_dim);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);
        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);

        tabber = new LibraryTabber(m_connection,m_entity,m_has_catalogs,m_jdbc_connection);
 
        Container contentPane = getContentPane();
        contentPane.add(tabber, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        
		setWindowTitle();
        setSize(520,450);

		// Runs after all components are added, because addKeyListeners walks only the components
		// present at the time of the call.
		addKeyListeners(this, new cKeyHandler());
		// Enter triggers OK through the root pane's default button.
		getRootPane().setDefaultButton(okBtn);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
			{
			}
		});
		
    }
    
	/**
	 *  Add the object name to the end of the window title.
	 */
	private void setWindowTitle()
	{
		try
		{
			// Any failure while formatting the title is swallowed, leaving the title unset.
			setTitle(JDBCUtils.formatMessage("PropertiesTit.txt", m_entity));
		}
		catch (Exception e){}
	}

    public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == okBtn)
		{
			doOK();
		}
        else if (source == cancelBtn)
        {
            setVisible(false);
            dispose();
        }
	}

	/**
	 * Escape closes the dialog without setting okPressed; every other key is ignored.
	 */
	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
				// escape - anywhere
				case KeyEvent.VK_ESCAPE:
                    setVisible(false);
                    dispose();
					break;
			}
		}
	}
	
	/**
	 * Recurses depth-first so every nested component, not just the direct children, gets the
	 * handler, and Escape works wherever focus is.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		int iComp;
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
			{
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}
	

	/**
	 * The user pressed the OK button. Validate the fields.
	 */
	private void doOK()
	{
		// LibraryTabber.doOK returns true, so OK always closes the dialog.
		boolean dismiss = tabber.doOK();
		if (dismiss)
		{
			okPressed = true;
            setVisible(false);
            dispose();
		}
	}
	
	/**
	 *  post and display the dialog box
	 */
	public boolean post()
	{
		// Positioned before it is shown so the window appears over the parent.
		setLocationRelativeTo( m_parent );
		setVisible(true);
		return (okPressed);
	}
}
