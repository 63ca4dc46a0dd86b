/*
 * A modal dialog for creating or editing one bounce classification rule in a category. It fills
 * sender, subject and body pattern fields, a read-only id and a priority spinner, either from an
 * existing rule or from wildcard defaults with a fresh id drawn from the config. On OK, blank
 * fields become "*" and every other pattern must compile as a regular expression. The result is
 * then either added to the calling RulesTab's model or passed to it as a replacement for a
 * snapshot of the original rule. OK, Cancel and Escape all hide and dispose the dialog, but a
 * pattern error keeps it open.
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

public class RuleModifyDialog extends ClientDialog implements Serializable,ActionListener
{
	private static final long serialVersionUID = 1L;
	private JPanel m_panel = null;
	private BulkEmailBounceConfig m_config = null;
	private JButton okBtn = null;
	private JButton cancelBtn = null;
	/**
	 * Localized label and title strings, looked up by key for each widget.
	 */
	Properties m_props = ReplyManagerUtils.getProperties();
	private BounceClassificationRule m_rule = null;
	private JTextField m_senderMatch = null;
	private JTextField m_subjectMatch = null;
	private JTextField m_bodyMatch = null;
	private JLabel m_id = null;
	private JSpinner m_priority = null;
	/**
	 * Initial field values, taken from the edited rule or set to the new-rule defaults in
	 * initWindow; they also feed old_rule.
	 */
	private String saved_sender = null;
	private String saved_subject = null;
	private String saved_body = null;
	private String saved_id = null;
	private String saved_priority = null;
	/**
	 * True when the constructor received a null rule; it picks the window title and decides
	 * whether OK adds or updates.
	 */
	private boolean adding_new_rule = false;
	private String m_category = null;
	/**
	 * Supplies the table model that OK writes the rule into.
	 */
	RulesTab m_caller = null;
	/**
	 * Snapshot of the rule as it was when the dialog opened, built only in edit mode and handed to
	 * updateRule so the model can find the row to replace; new_rule holds the edited values.
	 */
	ClassificationRuleImpl old_rule = null;
	ClassificationRuleImpl new_rule = null;
	
	/**
	 * The config must be non-null when rule is null, since a new id is then drawn from it.
	 */
	public RuleModifyDialog(Dialog parent,String category,BounceClassificationRule rule,BulkEmailBounceConfig config,RulesTab caller) {
		super(parent);
		m_caller = caller;
		m_rule = rule;
		if( rule == null){adding_new_rule = true;}
		m_config = config;
		m_category = category;
		// Being modal, the dialog blocks its caller while shown until OK, Cancel or Escape
		// disposes it.
		setModal(true);
		initWindow();
	}
	
	private void initWindow(){
		ReplyManagerUtils.setLookAndFeel(this);

		JPanel buttonPanel = new JPanel();
     	okBtn = new JButton(m_props.getProperty("OK.txt"));
     	cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
     	Dimension ok_dim = okBtn.getPreferredSize();
     	Dimension cancel_dim = cancelBtn.getPreferredSize();
     	// Gives both buttons the larger of the two preferred sizes; for example, widths 60 and 75
     	// both become 75.
     	if(ok_dim.getWidth() > cancel_dim.getWidth()){cancelBtn.setPreferredSize(ok_dim);}
     	else okBtn.setPreferredSize(cancel_dim);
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
     	
     		// Edit mode copies every part of the rule, and the copy in old_rule is made before any
     		// field can change.
     		if (m_rule != null){
     			saved_sender = m_rule.getSender();
     			saved_subject = m_rule.getSubjectMatch();
     			saved_body = m_rule.getBodyMatch();
     			saved_id = m_rule.getId();
     			saved_priority = m_rule.getPriority();
     			old_rule = new ClassificationRuleImpl(m_category,saved_id,saved_sender,saved_subject,saved_body,saved_priority);
     		 }else{
     			// A new rule starts as "*" in each match field, which OK later treats as
     			// match-anything and skips when checking regular expressions.
     			saved_sender = "*";
     			saved_subject="*";
     			saved_body = "*";
     			saved_id = new Integer(m_config.getNewRuleId()).toString();
     			saved_priority = "1"; 
     		 }
     	m_senderMatch = new JTextField(saved_sender);
     	m_subjectMatch = new JTextField(saved_subject);
     	m_bodyMatch = new JTextField(saved_body);
     	m_id = new JLabel(saved_id);
     	m_priority = new JSpinner();
     	// The stored priority string is parsed as the starting value of a 1 to 100 spinner
     	// stepping by 1. A value that is not a whole number makes the Integer constructor throw
     	// NumberFormatException, and one outside 1..100 makes the model constructor throw
     	// IllegalArgumentException.
     	SpinnerNumberModel priorityModel = new SpinnerNumberModel(
     			new Integer(saved_priority),
     			new Integer(1), 
     			new Integer(100),
     			new Integer(1));
     	m_priority.setModel(priorityModel);
     	
     	// Each row puts a label in column 0 with low weight and no fill, and its editor in column
     	// 1 with weight 10 and horizontal fill, so extra width goes to the editors; rows run id,
     	// subject, body, sender, priority.
     	int row = 0;
     int borderSize = 25; 
     int bottomBorder = 10; 
     int heavy = 10;
     c.weightx = .1; 
     c.gridx = 0; c.gridy = row; c.gridwidth = 1; c.gridheight = 1;
     c.anchor = GridBagConstraints.WEST; c.weighty = 1.0;
     c.fill = GridBagConstraints.NONE;
     c.insets = new Insets(5,borderSize,0,0);
     m_panel.add(m_id_label,c);
     
     c.weightx = heavy; c.weighty = 1; c.gridx = 1; c.gridy = row;
     c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;
     c.fill = GridBagConstraints.HORIZONTAL;
     c.insets = new Insets(5,0,0,borderSize);    
     m_panel.add(m_id,c);

     row++;
     c.weightx = .1;
     c.gridx = 0; c.gridy = row; c.gridwidth = 1; c.gridheight = 1;
     c.anchor = GridBagConstraints.WEST; c.weighty = 1.0;
     c.fill = GridBagConstraints.NONE;
     c.insets = new Insets(5,borderSize,0,0);
     m_panel.add(m_subject_label,c);
     
     c.weightx = heavy; c.weighty = 1; c.gridx = 1; c.gridy = row;
     c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;
     c.fill = GridBagConstraints.HORIZONTAL;
     c.insets = new Insets(5,0,0,borderSize);    
     m_panel.add(m_subjectMatch,c);
     
     row++;
     c.weightx = .1;
     c.gridx = 0; c.gridy = row; c.gridwidth = 1; c.gridheight = 1;
     c.anchor = GridBagConstraints.WEST; c.weighty = 1.0;
     c.fill = GridBagConstraints.NONE;
     c.insets = new Insets(5,borderSize,0,0);
     m_panel.add(m_body_label,c);
     
     c.weightx = heavy; c.weighty = 1; c.gridx = 1; c.gridy = row;
     c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;
     c.fill = GridBagConstraints.HORIZONTAL;
     c.insets = new Insets(5,0,0,borderSize);     
     m_panel.add(m_bodyMatch,c);
     
     row++;
     c.weightx = .1; 
     c.gridx = 0; c.gridy = row; c.gridwidth = 1; c.gridheight = 1;
     c.anchor = GridBagConstraints.WEST; c.weighty = 1.0;
     c.fill = GridBagConstraints.NONE;
     // The sender row gets a larger top inset and the priority row a larger bottom inset, setting
     // the last two rows apart.
     c.insets = new Insets(bottomBorder,borderSize,5,0);
     m_panel.add(m_sender_label,c);
     
     c.weightx = heavy; c.weighty = 1; c.gridx = 1; c.gridy = row;
     c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;
     c.fill = GridBagConstraints.HORIZONTAL;
     c.insets = new Insets(bottomBorder,0,5,borderSize);    
     m_panel.add(m_senderMatch,c);
     
     
     row++;
     c.weightx = .1;
     c.gridx = 0; c.gridy = row; c.gridwidth = 1; c.gridheight = 1;
     c.anchor = GridBagConstraints.WEST; c.weighty = 1.0;
     c.fill = GridBagConstraints.NONE;
     c.insets = new Insets(5,borderSize,bottomBorder,0);
     m_panel.add(m_priority_label,c);
     
     c.weightx = heavy; c.weighty = 1; c.gridx = 1; c.gridy = row;
     c.gridwidth = 1; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;
     c.fill = GridBagConstraints.HORIZONTAL;
     c.insets = new Insets(5,0,bottomBorder,borderSize);     
     m_panel.add(m_priority,c);
     
     Container contentPane = this.getContentPane();
     contentPane.add(m_panel,BorderLayout.CENTER);
     contentPane.add(buttonPanel,BorderLayout.SOUTH);
      
     this.setWindowTitle();
     this.setSize(420, 320);
     ReplyManagerUtils.centerDialog(this);
     
     // Registers the Escape handler on the dialog and, recursively, on every component inside it,
     // so Escape closes the dialog whichever field has focus. This must follow adding the panels,
     // since only components present now receive the handler.
     this.addKeyListeners(this,(new cKeyHandler()));
    
     // Enter in a field triggers OK through the root pane's default button.
     this.getRootPane().setDefaultButton(okBtn);
	}
	
	private void setWindowTitle(){
      // Any exception from setting the title is ignored, leaving the dialog's default title.
      try{
         if(adding_new_rule) this.setTitle(m_props.getProperty("NewRule.txt"));
         else this.setTitle(m_props.getProperty("ModifyRule.txt"));
      }catch(Exception e){
         
      }
	   
	}
	public void actionPerformed(ActionEvent e){
		Object source = e.getSource();
		if(source == okBtn){
			// An empty field is replaced by "*" in the field itself, so the stored rule never
			// holds an empty pattern.
			if(m_bodyMatch.getText()==null || m_bodyMatch.getText().length() == 0){m_bodyMatch.setText("*");}
			if(m_subjectMatch.getText()==null || m_subjectMatch.getText().length() == 0){m_subjectMatch.setText("*");}
			if(m_senderMatch.getText()==null || m_senderMatch.getText().length() == 0){m_senderMatch.setText("*");}
			
			
			// validate the regular expressions before saving the rule
			try {
				// A lone "*" is skipped because here it means any value, and it would not compile
				// as a regular expression since a leading quantifier has nothing to repeat. Any
				// other text must compile, or none of the rule is saved.
				if(!m_senderMatch.getText().equalsIgnoreCase("*"))
					Pattern.compile(m_senderMatch.getText());
				if(!m_bodyMatch.getText().equalsIgnoreCase("*"))
					Pattern.compile(m_bodyMatch.getText());
				if(!m_subjectMatch.getText().equalsIgnoreCase("*"))
					Pattern.compile(m_subjectMatch.getText());
			} catch (Exception ex) {
				// On a bad pattern the error is shown and the method returns before the model is
				// touched, leaving the dialog open for correction.
				EmailServerClientUtils.postExceptionDialog(this,ex);
				return;
			}  
			
			RulesTab.CategoryRulesModel rulesModel = m_caller.getTheModel();
			if(adding_new_rule){
				// The id is read back from the label, and the spinner's Integer value is stored as
				// its decimal string; for example, 5 becomes "5".
				ClassificationRuleImpl bounce_rule = new ClassificationRuleImpl(m_category,m_id.getText(),m_senderMatch.getText(),m_subjectMatch.getText(),m_bodyMatch.getText(),m_priority.getValue().toString());
	         rulesModel.addRow(bounce_rule);
         } else {
            new_rule = new ClassificationRuleImpl(m_category,m_id.getText(),m_senderMatch.getText(),m_subjectMatch.getText(),m_bodyMatch.getText(),m_priority.getValue().toString());
            // old_rule identifies the row being replaced; it holds the values from when the dialog
            // opened, not the current ones.
            rulesModel.updateRule(old_rule,new_rule);
         } this.setVisible(false);
            this.dispose();
         
      } else if(source == cancelBtn){
         this.setVisible(false);
         this.dispose();
      }
   }
   
   /**
    * Closes the dialog on Escape and ignores every other key.
    */
   protected class cKeyHandler extends KeyAdapter {
      public void keyPressed(KeyEvent e)
      {
         int eKeyCode = e.getKeyCode();
         // 0x1b is 27, the same code as KeyEvent.VK_ESCAPE.
         final int KEY_ESCAPE = 0x1b;
         switch (eKeyCode)
         {
            case KEY_ESCAPE:
               {
                  setVisible(false);
                  dispose();
               } // case
               break;
            default:
               break;
         } // switch
      } // keyPressed()
   } // cKeyHandler
   
   /*
     This method ensures a Key Listener is added to this container and everything
     that is beneath it (except of course if it is also in another container
     which also receives the KeyListener while this is the case).
    */
   protected void addKeyListeners(Container container,
                                  cKeyHandler keyHandler)
   {
      // Walks the component tree depth first. Since every Swing JComponent is also a Container,
      // the recursion reaches text fields, the spinner's inner editor and the buttons as well as
      // panels.
      Component[] aComps = container.getComponents();
      int nComps = aComps.length;
      for (int iComp = 0; iComp < nComps; iComp++)
      {
         aComps[iComp].addKeyListener(keyHandler);
         if (aComps[iComp] instanceof Container)
            addKeyListeners((Container)aComps[iComp],
                            keyHandler);
      } // for iComp
   } // addKeyListeners()
}//EOC
