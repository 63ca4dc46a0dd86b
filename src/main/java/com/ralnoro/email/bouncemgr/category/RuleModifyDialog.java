/*
 * Shows a modal Swing form for creating or editing one bounce classification rule within a
 * category, and writes the result into the calling rules tab's table model. A null rule puts the
 * dialog in add mode; otherwise the fields are filled from the rule and a snapshot of it is kept.
 * On OK, blank match fields become "*", and every other value is checked by compiling it as a
 * regular expression. The rule is then appended to the model, or replaces the snapshot in it. OK,
 * Cancel and Escape all close the dialog.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.ClassificationRuleImpl;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceClassificationRule;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class RuleModifyDialog extends ClientDialog implements
		Serializable, ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanel m_panel = null;

	private BulkEmailBounceConfig m_config = null;

	private JButton okBtn = null;
	
	private JButton cancelBtn = null;
	
	/**
	 * Supplies the label, button and title text through the property keys used in initWindow.
	 */
	Properties m_props = ReplyManagerUtils.getProperties();

	private BounceClassificationRule m_rule = null;

	private JTextField m_senderMatch = null;

	private JTextField m_subjectMatch = null;

	private JTextField m_bodyMatch = null;

	private JLabel m_id = null;

	private JSpinner m_priority = null;

	/**
	 * The saved_* strings hold the values the fields start with, taken either from the rule being
	 * edited or from the add-mode defaults.
	 */
	private String saved_sender = null;

	private String saved_subject = null;

	private String saved_body = null;

	private String saved_id = null;

	private String saved_priority = null;
	
	/**
	 * This is true only when the constructor receives a null rule. It selects the window title and
	 * which branch of the OK handler runs.
	 */
	private boolean adding_new_rule = false;

	private String m_category = null;
	
	RulesTab m_caller = null;

	/**
	 * Built only in edit mode, from the rule's original values. It is passed with new_rule to
	 * updateRule; in add mode it stays null.
	 */
	ClassificationRuleImpl old_rule = null;

	ClassificationRuleImpl new_rule = null;

	public RuleModifyDialog(Dialog parent, String category,
			BounceClassificationRule rule, BulkEmailBounceConfig config, RulesTab caller) {
		super(parent);
		
		m_caller = caller;
		m_rule = rule;
		if (rule == null)
			adding_new_rule = true;
		// The config is read from the caller tab, and in add mode its rule-id counter is written
		// back to that tab.
		m_config = caller.getBulkEmailBounceConfig();
		m_category = category;
		// The dialog is modal, so once shown it blocks its caller until dispose. initWindow must
		// run here because actionPerformed relies on the fields it creates.
		setModal(true);
		initWindow();
	}

	private void initWindow() {
		ReplyManagerUtils.setLookAndFeel(this);
		
		JPanel buttonPanel = new JPanel();
		//Use from properties
		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
		
		// Gives both buttons the same size by copying the wider button's preferred size, height
		// included, onto the other. For example, OK at 60 px and Cancel at 75 px both end up at
		// Cancel's dimension.
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		
		if(ok_dim.getWidth() > cancel_dim.getWidth()) {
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

		GridBagConstraints c = new GridBagConstraints();

		m_panel = new JPanel();
		m_panel.setLayout(new GridBagLayout());

		JLabel m_sender_label = new JLabel(m_props.getProperty("SenderMatchColon.txt"));

		JLabel m_subject_label = new JLabel(m_props.getProperty("SubjectMatchColon.txt"));

		JLabel m_body_label = new JLabel(m_props.getProperty("BodyMatchColon.txt"));

		JLabel m_id_label = new JLabel(m_props.getProperty("IDColon.txt"));

		JLabel m_priority_label = new JLabel(m_props.getProperty("PriorityColon.txt"));
		
		if(m_rule != null) {
			// In edit mode the fields start from the rule's current values.
			saved_sender = m_rule.getSender();
			saved_subject = m_rule.getSubjectMatch();
			saved_body = m_rule.getBodyMatch();
			saved_id = m_rule.getId();
			saved_priority = m_rule.getPriority();
			old_rule = new ClassificationRuleImpl(m_category, saved_id,
					saved_sender, saved_subject, saved_body,
					saved_priority);
		} else {
			// In add mode each match defaults to the "*" wildcard and the id comes from the
			// config's counter. The counter is only incremented when OK confirms, so a cancelled
			// add does not use up an id.
			saved_sender = "*";
			saved_subject = "*";
			saved_body = "*";
			saved_id = new Integer(m_config.getNewRuleId()).toString();
			saved_priority = "1";
		}
		m_senderMatch = new JTextField(saved_sender);
		
		m_subjectMatch = new JTextField(saved_subject);
		
		m_bodyMatch = new JTextField(saved_body);
		
		m_id = new JLabel(saved_id);
		
		m_priority = new JSpinner();
		
		// Priority is limited to 1 through 100 in steps of 1. A non-numeric saved priority throws
		// NumberFormatException, and one outside the range makes SpinnerNumberModel throw
		// IllegalArgumentException.
		SpinnerNumberModel priorityModel = new SpinnerNumberModel(new Integer(saved_priority), new Integer(1), new Integer(100), new Integer(1));
		m_priority.setModel(priorityModel);
		
		// The label column has weightx .1 and the value column has heavy (10), so nearly all extra
		// width goes to the values. The outer sides are inset by borderSize, 25 px.
		int row = 0;
		int borderSize = 25;
		int bottomBorder = 10;
		int heavy = 10;
		
		// ID label
		c.weightx = .1;
		c.gridx = 0;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5,borderSize,0,0);  
		m_panel.add(m_id_label, c);
		
		// ID value
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,0,borderSize);  
		m_panel.add(m_id, c);

		// The rows run ID, subject, body, sender, priority. Each one reuses the same constraints
		// object, resetting every field before each add.
		row++;
		
		// Subject label
		c.weightx = .1;
		c.gridx = 0;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5,borderSize,0,0);  
		m_panel.add(m_subject_label, c);
		
		// Subject value
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,0,borderSize);  
		m_panel.add(m_subjectMatch, c);

		row++;
		
		// body label
		c.weightx = .1;
		c.gridx = 0;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5,borderSize,0,0);  
		m_panel.add(m_body_label, c);
		
		// body value
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,0,borderSize);  
		m_panel.add(m_bodyMatch, c);

		row++;

		// Sender label
		c.weightx = .1;
		c.gridx = 0;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.NONE;
		// The sender row has a top inset of bottomBorder, 10 px, which sets it apart from the
		// subject and body rows above.
		c.insets = new Insets(bottomBorder,borderSize,5,0);  
		m_panel.add(m_sender_label, c);

		// Sender value
		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(bottomBorder,0,5,borderSize);  
		m_panel.add(m_senderMatch, c);
		
		row++;

		// Priority label
		c.weightx = .1;
		c.gridx = 0;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.NONE;
		// The last row has a bottom inset of 10 px above the button panel.
		c.insets = new Insets(5,borderSize,bottomBorder,0);  
		m_panel.add(m_priority_label, c);
		
		// Priority Value

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;  
		c.gridwidth = 1; 
		c.gridheight = 1; 
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,bottomBorder,borderSize);  
		m_panel.add(m_priority, c);

		Container contentPane = this.getContentPane();
		contentPane.add(m_panel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		setWindowTitle();

		this.setSize(420, 320);
		ReplyManagerUtils.centerDialog(this);

		// This runs after every component has been added, because addKeyListeners walks only the
		// components that exist at the time of the call.
		addKeyListeners(this, new cKeyHandler());
		
		// Enter triggers OK from any focused field.
		getRootPane().setDefaultButton(okBtn);

	}

	private void setWindowTitle() {
		// If setting the title fails, the exception is swallowed and the title is left unset.
		try {
			if (adding_new_rule) {
				this.setTitle(m_props.getProperty("NewRule.txt"));
			} else {
				this.setTitle(m_props.getProperty("ModifyRule.txt"));
			}
		} catch (Exception e) {
		}
	}

	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();
		if (source == okBtn) {

			// Blank fields are turned into "*" before validation, and the normalised text remains
			// in the field even if validation then fails.
			if((m_bodyMatch.getText() == null) ||
					(m_bodyMatch.getText().length()==0))
				m_bodyMatch.setText("*");
			
			if((m_subjectMatch.getText() == null) ||
					(m_subjectMatch.getText().length()==0))
				m_subjectMatch.setText("*");

			if((m_senderMatch.getText() == null) ||
					(m_senderMatch.getText().length()==0))
				m_senderMatch.setText("*");

			// "*" is skipped because on its own it is not a valid regular expression:
			// Pattern.compile("*") throws a PatternSyntaxException for the dangling metacharacter.
			// Any other text must compile.
			try{
				if(! m_senderMatch.getText().equalsIgnoreCase("*") )
					Pattern.compile(m_senderMatch.getText());
				if(! m_bodyMatch.getText().equalsIgnoreCase("*") )
					Pattern.compile(m_bodyMatch.getText());
				if(! m_subjectMatch.getText().equalsIgnoreCase("*") )
					Pattern.compile(m_subjectMatch.getText());
			}
			catch (Exception ex){
				// Any invalid pattern shows an error dialog, and the return keeps this dialog open
				// for correction.
				EmailServerClientUtils.postExceptionDialog(this, ex);
				return;
			}

			RulesTab.CategoryRulesModel rulesModel = m_caller.getTheModel();

			if (adding_new_rule) {
				ClassificationRuleImpl bounce_rule = new ClassificationRuleImpl(
						m_category, m_id.getText(), m_senderMatch.getText(),
						m_subjectMatch.getText(), m_bodyMatch.getText(), m_priority.getValue().toString());
				// The rule is built with the id currently shown before the counter moves. If the
				// label shows 7, the rule is saved as 7, the counter becomes 8, and the config is
				// handed back to the caller.
				m_config.setNewRuleId(m_config.getNewRuleId() + 1);

				m_caller.setBulkEmailBounceConfig(m_config);

				rulesModel.addRow(bounce_rule);

			} else {
				// The id is a read-only label, so the edited rule keeps its original id. Only the
				// match fields and priority can change.
				new_rule = new ClassificationRuleImpl(m_category, m_id
						.getText(), m_senderMatch.getText(), m_subjectMatch
						.getText(), m_bodyMatch.getText(), m_priority.getValue().toString());
				rulesModel.updateRule(old_rule, new_rule);
				
			}
			// Disposing ends the modal block in the code that showed the dialog.
			setVisible(false);
			dispose();
		} else if (source == cancelBtn) {

			setVisible(false);
			dispose();

		}
	}

	/* KEYBOARD SHORTCUTS */
	// Closes the dialog when Escape is pressed in any of its components.
	protected class cKeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			// Escape is the only key acted on; every other key passes through unhandled.
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
			case KeyEvent.VK_ESCAPE:
				setVisible(false);
				dispose();
				break;
			default:
				break;
			} // end switch
		}
	}

	/** Add key listeners to all of the components inside of the container. */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		// Attaches the same handler to every child and recurses into each child that is itself a
		// Container. Because Swing components are Containers, this reaches nested panels and their
		// fields.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}

}
