/*
 * Lists the parameters of one stored procedure in a read-only three-column table and, on Windows,
 * can open its source text in an external viewer. The constructor opens its own data connection
 * from the named connection's settings, builds the components, centres itself over the parent
 * dialog and then reads the procedure's columns from JDBC metadata into ProcParm rows behind
 * ProcModel. Hiding the dialog through setVisible(false) closes that connection. View Source
 * writes the source lines to a temporary UTF-8 file and hands its URL to a thread that runs the
 * browser command.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ProcParmsDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * One table row; fields start as empty strings so unset values show as blanks rather than
     * null.
     */
    private class ProcParm {
        private String m_name="";
        private String m_dtype="";
        private String m_ptype="";
        
        public ProcParm() {
            
        }
        
        public String getName() {
            return m_name;
        }
        
        public void setName(String name) {
            m_name = name;
        }

        public String getDataType() {
            return m_dtype;
        }
        
        public void setDataType(String dtype) {
            m_dtype = dtype;
        }

        public String getParmType() {
            return m_ptype;
        }
        
        public void setParmType(String ptype) {
            m_ptype = ptype;
        }
    };

    /**
     * Serves rows straight from the given vector of ProcParm, overriding the count, value and name
     * methods rather than using DefaultTableModel's own row data.
     */
    private class ProcModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;

        private Vector m_parms = new Vector();

        public ProcModel(Vector parms)
        {
            super();
            m_parms = parms;
        }
        
        public boolean isCellEditable(int row,int col)
        {
            // Every cell is read-only.
            return false;
        }
        
        public int getColumnCount() 
        {
            return 3;
        }

        public int getRowCount()
        {
            // A null vector, left when the metadata read fails before the vector is created,
            // yields zero rows through the caught exception.
            try
            {
                return m_parms.size();
            }
            catch (Exception e)
            {
                return 0;
            }
        }

        public Object getValueAt(int row, int col)
        {
            // A row out of range, a null vector or a column beyond 2 all fall through to an empty
            // string.
            try
            {
                ProcParm pp = (ProcParm)m_parms.get(row);
                switch (col)
                {
                    case 0: return pp.getName();
                    case 1: return pp.getDataType();
                    case 2: return pp.getParmType();
                }
            }
            catch (Exception e)
            {
            }
            return "";
        }
    
        public String getColumnName(int col)
        {
            switch (col)
            {
                // Headers come from m_bundle, the outer class's copy of LibraryProperties.m_props.
                case 0: return m_bundle.getString("Name.txt");
                case 1: return m_bundle.getString("DType.txt");
                case 2: return m_bundle.getString("PType.txt");
            }
            return "";
        }
    };


    private JLabel instructionLabel = null;
    private JTable parmTable = null;
    private JButton okButton = null;
    private JButton viewButton = null;
    private JPanel buttonPanel = null;
	boolean okPressed = false;

    /**
     * Copied from the static bundle when the dialog is created, so LibraryProperties must have
     * loaded it first.
     */
    private ResourceBundle m_bundle = LibraryProperties.m_props;

    /**
     * Used to centre this dialog and as the owner of error dialogs raised by the browser thread.
     */
    Dialog parent = null;
    private String m_cat = null;
    private String m_schema = null;
    private String m_proc = null;
    /**
     * Opened in the constructor and closed by setVisible(false).
     */
    private Connection m_conn = null;

    public ProcParmsDialog(Dialog parent, JDBCNamedConnection nc, String cat, String schema, String proc) throws Exception
    {
        super(parent);
        // Opened here from the named connection's driver, URI and credentials rather than taken
        // from the caller; if this throws, the constructor throws and no dialog is built.
        m_conn = JDBCUtils.getDataConnection(nc.getDriver(), nc.getURI(), nc.getUserid(), nc.getPassword(), null);
        m_cat = cat;
        m_proc = proc;
        m_schema = schema;
        Vector v = null;
        this.parent = parent;

        // Must run before setDefaultButton and addKeyListeners, which need okButton and the
        // finished component tree.
        initComponents();
        getRootPane().setDefaultButton(okButton);
		setResizable(false);

		addKeyListeners(this, new cKeyHandler());
        
        setPreferredSize(new Dimension(500,300));
        // pack applies the 500x300 preferred size, so getSize below returns real dimensions for
        // centring.
        pack();
        
        Point start = parent.getLocation();
        Dimension size = parent.getSize();
        Dimension d = getSize();
        // Centres over the parent: a parent at (100,100) sized 800x600 and a 500x300 dialog give
        // (100+400-250, 100+300-150) = (250,250).
        setLocation(start.x+(size.width/2)-(d.width/2),start.y+(size.height/2)-(d.height/2));

        try
        {
            // A null column pattern asks for every parameter; catalog, schema and name come from
            // the row picked in ProceduresTab.
            ResultSet rs = m_conn.getMetaData().getProcedureColumns(m_cat, m_schema, m_proc, null);
            v = new Vector();
            while (rs.next())
            {
                String dtype = rs.getString("TYPE_NAME");
                String name = rs.getString("COLUMN_NAME");
                int ptype = rs.getInt("COLUMN_TYPE");
        
                String tname="";
                // Maps the JDBC column kind to a fixed English label; any unknown kind shows N/A.
                switch (ptype)
                {
                    case DatabaseMetaData.procedureColumnIn: tname="Input"; break;
                    case DatabaseMetaData.procedureColumnInOut: tname="Input/Output"; break;
                    case DatabaseMetaData.procedureColumnResult: tname="Result Set"; break;
                    case DatabaseMetaData.procedureColumnOut: tname="Output"; break;
                    case DatabaseMetaData.procedureColumnReturn: tname="Return"; break;
                    default: tname="N/A"; break;
                }
                
                ProcParm pp = new ProcParm();
                pp.setDataType(dtype);
                pp.setName(name);
                pp.setParmType(tname);
                v.add(pp);
            }
        }
        catch (Exception e)
        {
            // On failure v is either null or holds the rows read so far; ProcModel handles both.
            e.printStackTrace();
        }
        ProcModel pm = new ProcModel(v);
        parmTable.setModel(pm);
    }

    private void initComponents()
    {
        GridBagConstraints gbc = new GridBagConstraints();

        // Everything from the first ';' on is dropped from the shown name, so PROC;1 is titled
        // PROC.
        int pos = m_proc.indexOf(";");
        String p = m_proc;
        if (pos != -1)
            p = m_proc.substring(0,pos);
        setTitle(JDBCUtils.formatMessage("StoredProc.txt", p.toUpperCase()));
        addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
			{
                dispose();
			}
		});

        String proc = p;
        // With a non-blank catalog the label shows CAT.SCHEMA.PROC, otherwise SCHEMA.PROC; catalog
        // SALES, schema dbo and proc getx;1 give SALES.DBO.GETX.
        if (m_cat != null && m_cat.trim().length()>0)
            proc = m_cat+"."+m_schema+"."+proc;
        else
            proc = m_schema + "." + proc;
        proc = proc.toUpperCase();
        String instructionText = JDBCUtils.formatMessage("ParmsFor.txt",proc);
        instructionLabel = new JLabel(instructionText);

        parmTable = new JTable();
        okButton = new JButton("OK");
        viewButton = new JButton("View Source");
        
        buttonPanel = new JPanel();
        
        // Both buttons take the wider preferred size, as in LibraryProperties.
        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = viewButton.getPreferredSize();
        if (ok_dim.getWidth() > cancel_dim.getWidth()) {
            viewButton.setPreferredSize(ok_dim);
        }
        else
            okButton.setPreferredSize(cancel_dim);
        
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // View Source is added only when the OS name contains WIN, because getBrowserCommand runs
        // explorer.
        String osname = System.getProperty("os.name");
        osname = osname.toUpperCase();
        if (osname.indexOf("WIN")!=-1)
            buttonPanel.add(viewButton);
        buttonPanel.add(okButton);

        getContentPane().setLayout(new GridBagLayout());
        // Rows are placed top to bottom by incrementing y: label, table, then buttons.
        int y=0;

        // - instructionLabel
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        // The 20-pixel bottom inset separates the label from the table.
        gbc.insets = new Insets(4, 5, 20, 5);
        gbc.gridx = 0;
        gbc.gridy = y;
        getContentPane().add(instructionLabel, gbc);
        y++;

        // - parmTable
        JScrollPane sp = new JScrollPane(parmTable);
        sp.setPreferredSize(new Dimension(450,150));
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = y;
        getContentPane().add(sp, gbc);
        y++;

        // - buttonPanel
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(15, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = y;
        getContentPane().add(buttonPanel, gbc);

        // - ActionListener
        okButton.addActionListener(this);
        viewButton.addActionListener(this);
    }

    public boolean post()
	{
		setVisible(true);
		return (okPressed);
	}

	/**
	 * Hiding also closes m_conn, so any path through setVisible(false) ends this dialog's database
	 * use; a close failure is only printed.
	 */
	public void setVisible(boolean flag)
	{
		super.setVisible(flag);
		if (!flag)
		{
			try
			{
				if (m_conn != null)
					m_conn.close();
			}
			catch (Exception e)
			{
				// throw the connection away
				e.printStackTrace();
			}
		}
	}

	public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton)
        {
            // setVisible(false) comes before dispose so the override closes the connection.
            setVisible(false);
            dispose();
        }
        else if (e.getSource() == viewButton)
        {
            // Strips the ';' suffix again, as in initComponents, for the file prefix and the
            // Oracle lookup.
            int sp = m_proc.indexOf(";");
            String p = m_proc;
            if (sp != -1)
                p = m_proc.substring(0,sp);
            
            PrintWriter out = null;
            Statement st = null;
            try
            {
                // The stripped name is the temp file prefix; createTempFile rejects a prefix
                // shorter than three characters, and that exception reaches the catch below.
                File tmp = File.createTempFile(p, ".txt");
                OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tmp),"UTF-8");
                out = new PrintWriter(w);

                String sql = "";
                
                // The driver is recognised from the connection's class name: one containing
                // microsoft uses sp_helptext in the catalog's sys schema, one containing oracle
                // reads user_source.
                String cls = m_conn.getClass().toString();
                if (cls.indexOf("microsoft")!=-1)
                {
                    // our first clue
                    p = "'"+("\""+m_cat+"\""+".\""+m_schema+"\""+"."+p).replace("'", "''")+"'";
                    // Double quotes in the catalog are doubled so it stays a single quoted
                    // identifier.
                    sql = "exec \""+m_cat.replace("\"", "\"\"")+"\".sys.sp_helptext "+p;
                }
                else if (cls.indexOf("oracle")!=-1)
                {
                    // our first clue
                    sql = "select text from user_source where name='"+p.replace("'", "''")+"' order by line";
                }

                st = m_conn.createStatement();
                ResultSet rs = st.executeQuery(sql);
                // Each row is one chunk of source, written followed by CRLF.
                while (rs.next())
                {
                    out.print(rs.getString(1));
                    out.print("\r\n");
                }
                
                // Closed before launching the viewer so the file is flushed; the second close in
                // finally has no further effect.
                out.close();
                rs.close();

                // The viewer is started on its own thread so the exec call does not run on the
                // event thread.
                ExternalBrowserThread bt = new ExternalBrowserThread(tmp.toURL().toExternalForm());
                bt.start();
            }
            catch (Exception ee)
            {
                // Any failure, from file creation to the query, is shown in an exception dialog.
                JDBCUtils.postExceptionDialog(this, ee);
            }
            finally
            {
                if (out != null)
                    out.close();
                try
                {
                    if (st != null)
                        st.close();
                }
                catch (Exception ce)
                {
                    ce.printStackTrace();
                }
            }
        }
    }

	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
				// escape - anywhere
				case KeyEvent.VK_ESCAPE:
                    // Escape hides and disposes, and leaves okPressed false.
                    setVisible(false);
                    dispose();
					break;
			}
		}
	}
	
	/**
	 * Recursive walk that gives every nested component the Escape handler, as in
	 * LibraryProperties.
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
	
    //============== start Thread Class ===================
    private class ExternalBrowserThread extends Thread {
        String m_current_url;
        public ExternalBrowserThread(String current_url) {
            m_current_url = current_url;
        }

        public void run() {
            try {
                if (m_current_url != null) {
                    String command;
                    // The file URL replaces the {0} placeholder in getBrowserCommand's template.
                    command = Message.format(getBrowserCommand(), m_current_url);
                    Runtime.getRuntime().exec(command);
                }
            } catch (Exception ex) {
                // Errors are reported against the parent dialog.
                JDBCUtils.postExceptionDialog(parent, ex);
            }
        }
    }

    /**
     * A fixed Windows explorer command; {0} marks where the quoted URL goes.
     */
    public static String getBrowserCommand() {
        return "explorer \"{0}\"";
    }
}
