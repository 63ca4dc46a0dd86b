package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import com.ralnoro.email.rmi.BulkEmailConstants;

/**
 * Wizard flow: intro, then preview parameters, then the selection table. Finish sends the preview.
 */
public class PreviewWizard extends ExecuteWizard
{
	private static final long serialVersionUID = 1L;

	// widgets
	private PreviewParmPanel previewParms = null; // preview parameters: sample size
	private PreviewSelectionPanel selectionPanel = null; // recipient selection table: check individual recipients to preview

	/** Preview an individual broadcast.
	 *
	 * @param parent Frame
	 * @param emailServer BulkEmailServer
	 * @param broadcast BulkEmailBroadcast
	 */
	public PreviewWizard(final Frame parent, final BulkEmailServer emailServer, BulkEmailBroadcast broadcast) throws Exception
	{
		super(parent, true);

		// initialize args
		this.emailServer = emailServer;
		m_broadcast = broadcast;
		m_parent = parent;

		// get properties
		m_props = EmailServerClientUtils.getProperties();

		// init needs m_broadcast and emailServer set first, because wizinit reads the broadcast
		// name.
		init();

		addWindowListener( new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				setVisible(false);
				dispose();
			}
		});
	}

	private void init() throws Exception
	{
		wizinit();
		this.setLocationRelativeTo(null);
		pack();
		// move the hidden parent frame relative to this dialog
		if ( !m_parent.isVisible() )
		{
			Rectangle bounds = this.getBounds();
			m_parent.setBounds( bounds.x / 2, bounds.y / 2, 0, 0 );
		}
	}

	protected void wizinit() throws Exception
	{
		try
		{
			// If the image fails to load, m_image_content is left as it was.
			m_image_content = new ImageIcon ( XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_source_location.gif") );
		}
		catch ( Exception e ){}
		String title = EmailServerClientUtils.formatMessage("PreviewWizard.txt", m_broadcast.getName());

		// Build the Wizard Model
		WATransitionWizardModel model = new WATransitionWizardModel();
		setWizardModel( model );

		// add tabs to the wizard

		// intro
		erecipientsPanel = new ExecuteRecipientsPanel(this, m_broadcast, true, false);
		addTab( title, "intro", erecipientsPanel, "intro", m_image_content, false );

		// preview parms
		previewParms = new PreviewParmPanel(this, m_broadcast);
		addTab( title, "parms", previewParms, "parms", m_image_content, true );

		// preview selection table
		selectionPanel = new PreviewSelectionPanel(this, m_broadcast);
		addTab( title, "selection", selectionPanel, "selection", m_image_content, false );
		
		// transitions: source, action, destination
		String[][] transitions =
		{
			{ "intro", "NEXT", "parms" },
			{ "parms", "selection", "selection" }
		};
		// No transition leaves "selection"; "parms" reaches it only through the "selection"
		// action.
		model.addTransitions(transitions);
	}

	/**
	 * Invoked by name from onFinish via ProgressDialog.exec. The wizard is disposed only after a
	 * successful preview; a failed validation returns without disposing.
	 */
	public void onFinishImmediate(ProgressDialog pdlg)
	{
		setBusy(true);
		try
		{
			// validate preview parms. 
			if ( !previewParms.validateData(pdlg) ) return;

			erecipientsPanel.previewBroadcast(this, previewParms.getPreviewAddresses());
		}
		catch ( Exception e )
		{
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
			return;
		}
		finally { setBusy(false); }
		erecipientsPanel.close();
		dispose();
	}

	protected boolean onCancel()
	{
		erecipientsPanel.close();
		return true;
	}

	protected boolean onFinish()
	{
		setBusy(true);

		// Only type 4 broadcasts are cast to BulkEmailDynamicBroadcast and have their tracking
		// servlets checked.
		if ( m_broadcast.getType() == BulkEmailConstants.DYNAMIC )
		{
			BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)m_broadcast;
			// response table means they want to set up tracking pixels, click throughs.
			if ( !db.getResponseTable().equals("") )
			{
				try
				{
					BulkEmailServerConfig config = emailServer.getConfigObject();
					String trackerServlet = config.getTrackerHREF();
					String crumbServlet   = config.getCrumbHREF();
					try
					{
	  					if ( !BulkEmailUtils.testURL(crumbServlet) )
	  					{
	  						// showServletUnavail decides whether to go on; false aborts the finish
	  						// and clears busy.
	  						if ( !showServletUnavail() ) { setBusy(false); return false; }
	  					}
	  					// Falls back to the example link when sem.testlink is unset.
	  					String link = ServerProperties.getProperty(emailServer, "sem.testlink", "http://www.company.example");
	  					String u = trackerServlet + "?link=" + link;
	  					if ( !BulkEmailUtils.testURL(u) )
	  					{
	  						if ( !showServletUnavail() ) { setBusy(false); return false; }
	  					}
  					}
  					catch ( Exception except )
  					{
  						if ( !showServletUnavail() ) { setBusy(false); return false; }
  					}				
				} catch ( Exception eee )
				{
					setBusy(false);
					EmailServerClientUtils.postExceptionDialog(this, eee);
					return false;
				}
			}
		}
		setBusy(false);

		// put up progress dialog on another thread: otherwise NEXT button wont get grayed out in time
		// finish will invoke this method to preview the broadcast immediately i.e., the preview junk will be sent NOW.
		String tit = m_props.getProperty("PreviewProgressTit.txt");
		String msg = EmailServerClientUtils.formatMessage("PreviewProgressMsg.txt", m_broadcast.getName());
		ProgressDialog m_OpRequestUI = null;
		m_OpRequestUI = new ProgressDialog(this, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;

		m_OpRequestUI.exec(this, "onFinishImmediate", plist);		

		// Always returns false; closing is left to onFinishImmediate's dispose.
		return false;
	}

	private class GrayKludge extends Thread
	{
		/**
		 * Runs on its own thread with a null event, so PreviewParmPanel.actionPerformed must
		 * accept null.
		 */
		public void run(){ previewParms.actionPerformed(null); }
	}

	public void handleIntroOnNext()
	{
		GrayKludge t = new GrayKludge();
		t.start();
	}

	/**
	 * Get the Sample type chosen from the combo box.
	 * @return int
	 */
	public int getSampleType()
	{
		return previewParms.getSampleType();
	}
	/**
	 * Get the Sample size from the field.
	 * @return int
	 */
	public int getSampleSize()
	{
		return previewParms.getSampleSize();
	}
	/**
	 * Get the Number of preview types chosen from the combo box.
	 * @return int
	 */
	public int getPreviewTypes()
	{
		return previewParms.getPreviewTypes();
	}
	/** 
	 * Apply a where clause to the preview selection table.
	 * @param wc where clause
	 * @return true
	 */
	public boolean populateSelectionTable(String wc)
	{
		// Runs without a progress dialog and returns true even if loading fails; failures are
		// shown in an exception dialog instead.
		populateSelectionTableImmediate(null, wc);
		return true;
	}

	/**
	 * pdlg may be null; it is disposed only on failure.
	 */
	public boolean populateSelectionTableImmediate(ProgressDialog pdlg, String wc)
	{
		setBusy(true);
		try
		{
			// fetch the preview recipients matching the where clause
			ResultSet rs = erecipientsPanel.getPreviewSelectionTable(wc);
			// show them in the preview selection table
			selectionPanel.populateSelectionTable(rs);
			return true;
		}
		catch ( Exception e )
		{
			if ( pdlg != null ) pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
		finally { setBusy(false); }
	}

	protected UniqueValuesModel getUniqueModel(Vector uList)
	{
		UniqueValuesModel m = new UniqueValuesModel(
							m_broadcast.getAddrVar(), 
							erecipientsPanel.getProvider(),  
							erecipientsPanel.getTable(),
							uList 
							);
		return m;
	}
	/**
	 * Get an XML representaion of all preview selected recipients for subsequent print merge.
	 * @see BulkEmailServer
	 * @return BulkEmailServerRemoteStream
	 */
	protected BulkEmailServerRemoteStream getPreviewXML() throws Exception
	{
		return selectionPanel.getPreviewXML();
	}
}
