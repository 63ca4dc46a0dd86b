package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Wizard tab that lists the links found in the text content and lets the user choose which ones to
 * track. The tab can belong to either a BroadcastWizard or a NewBroadcastContentWizard. Each
 * constructor sets only one of m_wizard and m_ctwizard, and the other stays null.
 */
public class TextContentPanel extends WAPropertyTab implements
		NewBroadcastInfoChangeListener
{
	private static final long serialVersionUID = 1L;
	private WAPanel m_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	private JLabel m_linkTrack;
	private JScrollPane m_scrollPane;
	private JTable link_table;
	private BulkEmailServer m_emailServer;
	private Properties m_props;
	private NewBroadcastInfo newBroadcast;
	private BroadcastWizard m_wizard = null;
	/**
	 * Holds the links in the same order as the table rows, so a selected row index can be used to
	 * look up its link. Stays null until a "DynamicContent1" update arrives while a text link
	 * editor exists.
	 */
	private Vector m_links;

	private NewBroadcastContentWizard m_ctwizard = null;

	public TextContentPanel(BroadcastWizard wizard)
	{
		this.m_emailServer = wizard.getBulkEmailServer();
		this.m_props = EmailServerClientUtils.getProperties();
		this.newBroadcast = wizard.getNewBroadcast();
		this.m_wizard = wizard;
		initialize();
		layoutWidgets();
	}
	
	public TextContentPanel(NewBroadcastContentWizard wizard)
	{
		this.m_ctwizard = wizard;
		this.m_emailServer = wizard.getServer();
		this.m_props = EmailServerClientUtils.getProperties();
		this.newBroadcast = wizard.getNewBroadcast();
		initialize();
		layoutWidgets();
	}

	protected void initialize()
	{
		this.m_header = new JLabel(m_props.getProperty("TextTracking.txt"));
		m_header.setPreferredSize(new Dimension(500, 90));
		this.m_separator = new JSeparator();
		this.m_panel = new WAPanel();
		this.m_linkTrack = new JLabel(m_props.getProperty("WhichTrack.txt"));
		this.link_table = new JTable();
		this.m_scrollPane = new JScrollPane(link_table);
		m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		m_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		link_table.setPreferredScrollableViewportSize(new Dimension(300, 220));
	}

	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_linkTrack, c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_scrollPane, c);

		add(m_panel);
	}

	public void onNewBroadcastUpdated(String updatedPart)
	{
		// Matches on a substring, so any part name containing "DynamicContent1" reloads the table.
		// updatedPart must not be null.
		if (updatedPart.indexOf("DynamicContent1")==-1) return;
		
		populateTable();

	}

	public boolean validateData()
	{
		return true;
	}

	/**
	 * Picks the next wizard state: "aol", "mobile", "tracked" or "not_tracked". When no row is
	 * selected, it first clears the track columns and fires "DynamicContent3", whatever state is
	 * returned.
	 */
	public String getConditionState()
	{
		String tracked_vars = null;
		String addr = null;
		String rtablebase = null; 
		String columns = null;
		boolean one_data_model = false;

		tracked_vars = ServerProperties.getProperty(m_emailServer, "EmailTrackedVariables", null);
		addr = ServerProperties.getProperty(m_emailServer, "EmailAddressVariable", null);
		rtablebase = ServerProperties.getProperty(m_emailServer, "ResponseTableBase", null); 
		columns = ServerProperties.getProperty(m_emailServer, "EmailVariables", null);

		// Counts as a single data model only when all four server properties are set. If any one
		// is missing, a tracked broadcast goes to "tracked".
		if (tracked_vars != null && addr != null && rtablebase != null && columns != null)
			one_data_model = true;

		int[] selected_rows = link_table.getSelectedRows();
		if (selected_rows == null || selected_rows.length == 0)
		{
			newBroadcast.setTrackColumns(new Vector());
			// Notifies whichever wizard this tab was built with.
			if(m_wizard != null){m_wizard.fireNewBroadcastChangedListener("DynamicContent3");}
			else
				m_ctwizard.fireNewBroadcastChangedListener("DynamicContent3");
		}
		
		boolean edit_tracking = true;
		if(m_wizard != null) { edit_tracking = m_wizard.showTrackingParmPanel(); }
		// Asks the same owning wizard whether the tracking parameter panel should be shown.
		// Defaults to true.
		if(m_ctwizard != null) { edit_tracking = m_ctwizard.showTrackingParmPanel(); }
		
		// AOL and mobile links take precedence over the tracking checks.
		if (newBroadcast.hasTrackableAolLinks()) return "aol"; 
		if (newBroadcast.hasTrackableMobileLinks()) return "mobile"; 
		
		if(newBroadcast.isTracked())
		{
			if (!edit_tracking) return "not_tracked";
			// A tracked broadcast reaches "tracked" only when the panel is enabled and the server
			// lacks a full data model.
			return((one_data_model)?"not_tracked":"tracked");
		}
		
		return "not_tracked";
	}

	/**
	 * Stores the links in the selected rows as the text track list. With no selection, the stored
	 * list is empty.
	 */
	public void onNext()
	{
		int[] selected_rows = link_table.getSelectedRows();

		Vector selected_links = new Vector();
		for (int j = 0; j < selected_rows.length; j++)
		{
			selected_links.add(m_links.get(selected_rows[j]).toString());
		}

		newBroadcast.setTextTrackList(selected_links);
	}

	private void populateTable()
	{
		HtmlContentLinkEditor h;
		Vector links;
		// When there is no link editor, the table keeps its previous model and m_links is left
		// unchanged.
		h = newBroadcast.getTextLinkEditor();
		if (h != null)
		{
			links = h.getLinks();

			LinkModel model = new TextContentPanel.LinkModel(links);
			link_table.setModel(model);
			// getLinks is called again here, and its result must match the order used to build the
			// model, because onNext maps row indices into m_links.
			m_links = h.getLinks();
		}

		// Every link starts out selected, so all links are tracked unless they appear in the omit
		// list.
		link_table.selectAll();

		Vector omitList = newBroadcast.getLinksToOmit();
		if (omitList == null || omitList.size() == 0) return;

		//Remove the omit links from selected
		if (h != null)
		{
			for (int i = 0; i < link_table.getModel().getRowCount(); i++)
			{
				for (int j = 0; j < omitList.size(); j++)
				{

					//Check if the links exists in the list
					int pos = containsLink(omitList.get(j).toString(), h.getLinks());
					if (pos != -1)
					{
						link_table.getSelectionModel().removeSelectionInterval(pos, pos);
					}
				}
			}
		}
	}

	public String getHelpTopic()
	{
		return this.getClass().getName();
	}

	/**
	 * Returns the index of the first entry whose string equals link, ignoring case. Returns -1
	 * when v is null or nothing matches. link must be non-null.
	 */
	private int containsLink(String link, Vector v)
	{
		if (v == null) return -1;
		int j;

		for (j = 0; j < v.size(); j++)
		{
			if (link.equalsIgnoreCase(v.get(j).toString())) { return j; }
		}

		return -1;
	}

	/**
	 * Read-only, single-column model that holds the string form of each link.
	 */
	class LinkModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		private Properties m_props = EmailServerClientUtils.getProperties();

		Vector links;

		Vector m_col0 = null;

		/**
		 * After every refresh, num_rows equals m_col0.size().
		 */
		int num_rows = 0;

		public LinkModel(Vector links)
		{
			refresh(links);
		}

		/**
		 * Refresh the contents of the table
		 * 
		 * @param links - The dynamic content links
		 */
		public void refresh(Vector links)
		{
			resetTableModel();
			populateTableModel(links);
		}

		/**
		 * Reset table contents so that they can be repopulated
		 * 
		 */
		public void resetTableModel()
		{
			// Reuses the existing vector, so a refresh does not replace it.
			if (m_col0 == null)
				m_col0 = new Vector();
			else
				m_col0.clear();

			num_rows = 0;
		}

		/**
		 * Fill table model with the given links
		 * 
		 */
		public void populateTableModel(Vector links)
		{
			try
			{
				// A null or empty vector leaves the model with zero rows.
				if ((links != null) && (links.size() > 0))
				{
					for (int j = 0; j < links.size(); j++)
					{
						String l = links.get(j).toString();
						// Inserting at num_rows appends to the end. The counter is incremented
						// only after the add succeeds, so it stays equal to the vector size.
						m_col0.add(num_rows, l);
						num_rows++;
					}
				}

			} catch (Exception e)
			{
				// If an exception occurs partway through, the rows added before it are kept.
				System.out.println(e);
			}
		}

		/**
		 * Get the number of columns in the model. 1
		 * 
		 * @return The number of columns in the model.
		 */
		public int getColumnCount()
		{
			return 1;
		}

		/**
		 * Returns the total number of records
		 * 
		 * @return The number of rows in the model.
		 */
		public int getRowCount()
		{
			return num_rows;
		}

		/**
		 * Returns the name of the column
		 * 
		 * @param col
		 *            The column number
		 * @return The column name
		 */
		public String getColumnName(int col)
		{
			switch (col)
			{

				case 0:
					return m_props.getProperty("Href.txt");
			}

			// Any column other than 0 gets this name. The model reports only one column.
			return "WTF";
		}

		/**
		 * Returns the value for the cell at col and row.
		 * 
		 * @param row
		 *            the row whose value is to be queried
		 * @param col
		 *            the column whose value is to be queried
		 * @return the value Object at the specified cell
		 */
		public Object getValueAt(int row, int col)
		{

			if (m_col0 == null) return "";

			// A row past the end returns an empty string instead of throwing.
			if (row >= m_col0.size()) return "";

			switch (col)
			{
				case 0:
					return m_col0.get(row);

			}

			return "";

		}

		/**
		 * Cells are read-only; only prints a message.
		 * 
		 * @param aValue
		 *            the new value; this can be null
		 * @param row
		 *            the row whose value is to be changed
		 * @param col
		 *            the column whose value is to be changed
		 */
		public void setValueAt(Object aValue, int row, int col)
		{
			System.out.println("WTF");
		}

		/**
		 * Specify which cells are editable. none
		 * 
		 * @param row
		 *            The row in the table model.
		 * @param col
		 *            The column in the table model.
		 * @return The boolean value which specifies editable cells in the
		 *         table.
		 */
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}

}
