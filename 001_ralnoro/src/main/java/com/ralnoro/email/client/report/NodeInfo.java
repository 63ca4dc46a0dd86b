package com.ralnoro.email.client.report;

import com.ralnoro.email.rmi.EmailSummaryView;

/**
 * This class is used to populate the display values for the nodes in the 
 * tree hierarchy. The node text is displayed by toString().
 */
public class NodeInfo {

	private EmailSummaryView 	m_view 		= null;
	private String 								m_label 	= "";
	
	public NodeInfo(EmailSummaryView view) {
		m_view = view;
	}
	
	public NodeInfo(String label) {
		m_label = label;
	}
	
	/**
	 * A set view takes precedence over the label. Any exception from the view yields an empty
	 * string, so tree painting never fails here.
	 */
	@Override
	public String toString() {
		try {
			if(m_view!=null)
				return m_view.getPrintableName();
			else
				return m_label;
		}
		catch(Exception ee) {
			
		}
		return "";
	}

	public EmailSummaryView getSummaryView() {
		return m_view;
	}
}
