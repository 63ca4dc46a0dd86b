/*
 * A wizard tab that collects preview settings for a broadcast: who receives the preview, how the
 * sample is chosen and which message formats to send. The constructor builds the saved preview
 * lists, then the format check boxes, then the address, sample and list widgets, in that order.
 * The wizard then reads the results through validateData, getPreviewAddresses, getSampleType,
 * getSampleSize and getPreviewTypes. Choices are remembered in two places: the wizard's own
 * preferences (m_prefs) and the static ContentEditor.m_prefs store. Whichever write runs last
 * decides what the next dialog shows.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.PreviewList;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class PreviewParmPanel extends WAPropertyTab implements ActionListener
{
   private static final long serialVersionUID = 1L;
   private WAPanel m_panel;
   private JLabel m_header;
   private JSeparator m_separator;
   private Properties m_props;
   private PreviewWizard m_wizard = null;
   private BulkEmailBroadcast m_broadcast = null;
   private BulkEmailServer m_emailServer = null;
   private JLabel m_addr_label = null;
   /**
    * An editable combo box. Its text may hold several addresses separated by semicolons or commas,
    * which mergeRecipientLists splits apart.
    */
   private SmartComboBox m_addr_field = null;
   private JRadioButton m_sample_initial = null;
   private JRadioButton m_select = null;
   private JLabel m_sample_label = null;
   private JSpinner m_sample_size = null;
   private BulkEmailServerConfig m_config = null;
   /**
    * Holds the two sample radio buttons and the sample-size spinner, arranged on a three-row grid
    * in initialize.
    */
   private JPanel m_select_panel = new JPanel();
   /**
    * Entries are SortablePreviewList wrappers, so the selected values passed to
    * mergeRecipientLists are wrappers and are matched through their string form.
    */
   private JList m_preview_list = new JList<>();
   private JScrollPane m_preview_sp = new JScrollPane(m_preview_list);
   private JCheckBox m_html_cb = null;
   private JCheckBox m_text_cb = null;
   private JCheckBox m_aol_cb = null;
   private JCheckBox m_multi_cb = null;
   private JCheckBox m_mobile_cb = null;
   /**
    * Shown in place of the check boxes when the broadcast has exactly one content part.
    * validateData uses its visibility to decide whether the check boxes need checking at all.
    */
   private JLabel one_format = null;
   /**
    * Holds the format bit of the only content part, as in getPreviewTypes (text 1, html 2, aol 4,
    * mobile 16). It stays 0 when there are no parts or more than one.
    */
   private int one_format_type = 0;
   private JPanel m_format_panel = new JPanel();

   /**
    * Stays null until validateData(ProgressDialog) succeeds. It is reset to null at the start of
    * every validation and again when any address fails to parse.
    */
   private Vector preview_address_list = null;
   private ExecuteWizardPreferences m_prefs = null;
   

   /**
    * Must run after initFormatPanel, because its last block sets the check boxes created there.
    * Running it first would throw a NullPointerException inside the try block, and the saved
    * format choices would be silently lost.
    */
   protected void initialize()
   {
      m_panel = new WAPanel();
      m_header = new JLabel(m_props.getProperty("PreviewParameters.txt"));
      m_separator = new JSeparator();
      m_addr_label = new JLabel( m_props.getProperty("SpecifyPreviewList.txt"));
      
      
      
      // Each broadcast type keeps its own remembered address under its own key. validateData
      // writes the typed text back under the same key, so the next preview starts from it.
      if (m_broadcast.getType() == BulkEmailConstants.ASP)
      {
         m_addr_field = new SmartComboBox("sem_preview_asp_addr", -1);
         m_addr_field.setSelectedItem(ContentEditor.m_prefs.get("ce.previewdlg.previewAspAddress","myUserid@mydomain"));
      }
      else if (m_broadcast.getType() == BulkEmailConstants.SMS)
      {
         m_addr_field = new SmartComboBox("sem_preview_sms_addr", -1);
         m_addr_field.setSelectedItem(ContentEditor.m_prefs.get("ce.previewdlg.previewSMSAddress",""));
      }
      else
      {
         m_addr_field = new SmartComboBox("sem_preview_addr", -1);
         m_addr_field.setSelectedItem(ContentEditor.m_prefs.get("ce.previewdlg.previewAddress",""));
      }
      
      
   
      m_addr_field.setMaxWidth(450);
      m_addr_field.setPreferredSize(new Dimension(450, m_addr_field.getPreferredSize().height));
      m_addr_field.setEditable(true);
      m_sample_initial = new JRadioButton(m_props.getProperty("InitialSample.txt"));
      m_select = new JRadioButton(m_props.getProperty("PreviewReceipients.txt"));   
      m_sample_label = new JLabel(m_props.getProperty("SampleSize2.txt"));
      m_sample_size = new JSpinner();
      

      // The server's configured preview count becomes the spinner's starting value. Static
      // broadcasts override it to 1 just below.
      int previewCount = m_config.getPreviews();
      m_sample_initial.addActionListener(this);
      m_select.addActionListener(this);
      // The group makes the two radio buttons mutually exclusive.
      ButtonGroup group = new ButtonGroup();
      group.add(m_sample_initial);      
      group.add(m_select);
      
      // static broadcasts only preview an initial sample of one;
      // selecting recipients and changing the sample size is disabled.
      if (m_broadcast instanceof BulkEmailStaticBroadcast)
      {
         m_sample_initial.setSelected(true);       
         m_select.setEnabled(false);
         previewCount = 1;
         m_sample_size.setEnabled(false);
         m_sample_label.setEnabled(false);
      } else 
      {
         m_sample_initial.setSelected(true);       
         m_select.setEnabled(true);
         // With the group in place, selecting m_select clears m_sample_initial. Passing false
         // leaves the initial sample selected as set on the line above.
         boolean selecting = m_prefs.getPreviewSelectingSample(); 
         m_select.setSelected(selecting);
      }
      
      Integer value = new Integer(previewCount);
      Integer min = new Integer(1);
      Integer max = new Integer(100);
      Integer step = new Integer(1);
      // The spinner allows 1 to 100 in steps of 1. SpinnerNumberModel throws
      // IllegalArgumentException if the starting value lies outside that range, so a configured
      // preview count of 0 or 150 would stop the tab from being built.
      SpinnerNumberModel model = new SpinnerNumberModel(value, min, max, step);
      m_sample_size.setModel(model);
      
      // The event argument is never read, so null is acceptable here. The call brings the spinner
      // and the wizard's Next and Finish buttons into line with the radio selection made above.
      actionPerformed(null);
      
      GridBagConstraints c = new GridBagConstraints();
      // Grid layout: row 0 is the initial-sample radio across both columns, row 1 is the size
      // label and spinner, and row 2 is the select-recipients radio.
      Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
      Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("PreviewCriteria.txt"));
      m_select_panel.setBorder(modeBorder);
      m_select_panel.setLayout(new GridBagLayout());
      
      int row = 0;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 2;  //2 columns wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
      c.insets = new Insets(5,10,5,0);
      m_select_panel.add(m_sample_initial,c);

      row++;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;  //1 column wide
      c.gridheight = 1;  
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
      c.insets = new Insets(5,20,5,0);
      m_select_panel.add(m_sample_label,c);

      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 1;  //1 column wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill horizontally
      c.insets = new Insets(5,25,5,25);
      m_select_panel.add(m_sample_size,c);

      row++;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 2;  //2 columns wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill horizontally
      c.insets = new Insets(5,10,5,0);
      m_select_panel.add(m_select,c);
      
      m_sample_initial.setPreferredSize(new Dimension(450, 20));

      
      layoutWidgets();
      
      // restore the last used format selections
      try
      {
         // These values come from the wizard preferences. They override the ContentEditor defaults
         // that initFormatPanel applied earlier, because that method runs first.
         m_html_cb.setSelected(m_prefs.getPreviewHtml());
         m_multi_cb.setSelected(m_prefs.getPreviewMulti());
         m_mobile_cb.setSelected(m_prefs.getPreviewMobile());
         m_text_cb.setSelected(m_prefs.getPreviewText());
         m_aol_cb.setSelected(m_prefs.getPreviewAol());         
      } catch (Exception e) {
         // Assume last used settings are not relevant and use defaults
         e.printStackTrace();
      } 

   }   
   
   
   /**
    * The call order matters. populatePreviewList fills m_plist, which layoutWidgets checks.
    * initFormatPanel creates the check boxes, which initialize restores.
    */
   public PreviewParmPanel(PreviewWizard wizard, BulkEmailBroadcast broadcast)
         throws Exception
   {
      m_wizard = wizard;
      m_prefs = wizard.getWizardPreferences();
      m_emailServer = m_wizard.getServerInterface();
      m_props = EmailServerClientUtils.getProperties();
      m_broadcast = broadcast;      
      m_config = wizard.getServerInterface().getConfigObject();

      populatePreviewList();
      initFormatPanel();
      initialize();
      layoutWidgets();      
   }
   
   /**
    * Adds the header, the address field, the optional preview-list box, the sample panel and the
    * format panel to m_panel in consecutive grid rows, then places m_panel on this tab.
    */
   protected void layoutWidgets()
   {
      GridBagConstraints c = new GridBagConstraints();      
            
      m_panel.setLayout(new GridBagLayout());

      int row = 0;
      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 2;  //2 columns wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.NONE;  //fill none
      c.insets = new Insets(5,0,5,0);
      m_panel.add(m_header,c);
      
      row++;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 2;  //2 columns wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
      c.insets = new Insets(5,0,5,0);
      m_panel.add(m_separator,c);

      row++;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 2;  //2 columns wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
      c.insets = new Insets(5,0,5,0);
      m_panel.add(m_addr_label,c);
      
      row++;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 2;  //2 columns wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
      c.insets = new Insets(5,0,5,0);
      m_panel.add(m_addr_field,c);

      // The saved-list chooser appears only for dynamic, static and multichannel broadcasts, and
      // only when the server returned at least one list.
      if((m_broadcast.getType() == BulkEmailConstants.DYNAMIC 
            || m_broadcast.getType() == BulkEmailConstants.STATIC
            || m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL) 
            && m_plist != null && m_plist.size() > 0)
      {
         m_preview_sp.setPreferredSize(new Dimension(100, 100));
         row++;
         c.gridx = 0;
         c.gridy = row;
         c.gridwidth = 2;  //2 columns wide
         c.gridheight = 1;  //1 row high
         c.anchor = GridBagConstraints.WEST;
         c.weighty = 1.0;
         c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
         c.insets = new Insets(5,0,5,0);
         m_panel.add(m_preview_sp,c);
      }
      
      row++;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 2;  //2 columns wide
      c.gridheight = 1;  //1 row high
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
      c.insets = new Insets(5,0,5,0);
      m_panel.add(m_select_panel, c);
      
      // A static broadcast can only take the initial sample, so every sampling control is greyed
      // out, including the radio button that is already selected.
      if (m_broadcast.getType() == BulkEmailConstants.STATIC)
      {
         m_sample_initial.setEnabled(false);
         m_select.setEnabled(false);
         m_sample_size.setEnabled(false);
         m_sample_label.setEnabled(false);
      }
      
      // Only these three broadcast types offer a format choice. For any other type,
      // getPreviewTypes returns its fixed default.
      if((m_broadcast.getType() == BulkEmailConstants.DYNAMIC
            ||m_broadcast.getType() == BulkEmailConstants.STATIC
            || m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL))
      {
         row++;
         c.gridx = 0;
         c.gridy = row;
         c.gridwidth = 2;  //2 columns wide
         c.gridheight = 1;  //1 row high
         c.anchor = GridBagConstraints.WEST;
         c.weighty = 1.0;
         c.fill=GridBagConstraints.HORIZONTAL;  //fill Horizontally
         c.insets = new Insets(5,0,5,0);
         m_panel.add(m_format_panel,c);
      }

      add(m_panel);
   }

   public void onNext(){}
   
   /**
    * Intended to be called after validateData(ProgressDialog) has returned true. Before that,
    * preview_address_list is null and the size call would throw.
    */
   protected String [] getPreviewAddresses()
   {
      String s[] = new String[preview_address_list.size()];
      for(int i=0;i<preview_address_list.size();i++)
      {         
         s[i] = preview_address_list.get(i).toString();
      }
           
      return s;
   }

   
   /**
    * Checks and collects the preview recipients. Each failure closes the progress dialog (when one
    * is given), shows a message and returns false. On success the address text and sampling choice
    * are remembered for next time.
    */
   public boolean validateData(ProgressDialog pdlg){
      
      preview_address_list = null;
      if (!one_format.isVisible())
      {
         // When several formats are offered, at least one must be ticked. A hidden AOL or mobile
         // box does not count, even if its saved state is selected.
         if((!m_text_cb.isSelected() && !m_multi_cb.isSelected() && (!m_mobile_cb.isSelected() || !m_mobile_cb.isVisible()) 
             && (!m_aol_cb.isSelected() || !m_aol_cb.isVisible()) && !m_html_cb.isSelected()))
         {
            if(pdlg!=null)pdlg.dispose();
            JOptionPane.showMessageDialog(this, m_props.getProperty("Preview.SelectFormat.txt"), Utils.warningString(), JOptionPane.WARNING_MESSAGE);
            return false;
         }
         
         m_prefs.setPreviewText(m_text_cb.isSelected());
         m_prefs.setPreviewMulti(m_multi_cb.isSelected());
         m_prefs.setPreviewMobile(m_mobile_cb.isSelected());
         m_prefs.setPreviewAol(m_aol_cb.isSelected());
         m_prefs.setPreviewHtml(m_html_cb.isSelected());
      }

      // This is the raw combo text, possibly several addresses. Only its trimmed form is stored as
      // the remembered address.
      String paddr = m_addr_field.getSelectedItem().toString();
      
      try
      {
         // The full list set is fetched again from the server, because the selected entries carry
         // only names and the addresses come from the matching server lists.
         Vector all_previewlists = m_emailServer.getPreviewLists();
         Object [] lists =  m_preview_list.getSelectedValues();
         // merge the typed addresses with the selected lists, dropping duplicates
         preview_address_list  = mergeRecipientLists(paddr,lists,all_previewlists);          
      }catch(Exception e){            
         if(pdlg!=null)pdlg.dispose();
         EmailServerClientUtils.postExceptionDialog(this, e);
         return false;
      }

      // Each merged entry is parsed as a javax.mail InternetAddress. The first one that fails to
      // parse aborts validation, and no preferences are saved.
      for (int i=0;i<preview_address_list.size(); i++)
      {
         try
         {
            new InternetAddress(preview_address_list.get(i).toString());
         }
         catch (Exception e)
         {
            if(pdlg!=null)pdlg.dispose();
            EmailServerClientUtils.postExceptionDialog(this, e);
            preview_address_list = null;
            return false;
         }
      }
      
      // This catches the case where nothing was typed and no lists were selected, or the selected
      // lists were empty.
      if (preview_address_list == null || preview_address_list.size() == 0)
      {
         if(pdlg!=null)pdlg.dispose();
         JOptionPane.showMessageDialog(this, m_props.getProperty("NoPreviewAddress.txt"), Utils.warningString(), JOptionPane.WARNING_MESSAGE);
         return false;
      }

      if (m_broadcast.getType() == BulkEmailConstants.SMS)
      {
         ContentEditor.m_prefs.put("ce.previewdlg.previewSMSAddress", paddr.toString().trim());
      }
      else if (m_broadcast.getType() == BulkEmailConstants.ASP)
      {
         ContentEditor.m_prefs.put("ce.previewdlg.previewAspAddress", paddr.toString().trim());
      }
      else
      {
         ContentEditor.m_prefs.put("ce.previewdlg.previewAddress", paddr.toString().trim());
      }
      
      // The sampling choice is remembered only for dynamic broadcasts. Static ones always force
      // the initial sample.
      if( m_broadcast instanceof BulkEmailDynamicBroadcast) {
         m_prefs.setPreviewSelectingSample(m_select.isSelected());
      }
      m_addr_field.saveText();

      return true;
   }

   /**
    * Picking the initial sample ends the wizard through onFinish and returns false, so the wizard
    * does not also advance. Otherwise the recipients are validated, and in select mode the result
    * of building the selection table decides whether to move on.
    */
   public boolean validateData()
   {
      //if sample_initial selected then onfinish the wizard
      if (m_sample_initial.isSelected())
      {
         m_wizard.onFinish();
         return false;
      } else 
      {
         boolean v = validateData(null);
         if(!v)return v;
         if(m_select.isSelected())
         {
            return m_wizard.populateSelectionTable(null);
         } else {
            return true;
         }
      }        
   }

   public String getHelpTopic()
   {
      return this.getClass().getName();
   }
   

   /**
    * Keeps the controls consistent with the radio choice. The initial sample means Finish is
    * enabled, Next is disabled and the size is editable, except for static broadcasts. Selecting
    * recipients flips the buttons and locks the size.
    */
   public void actionPerformed(ActionEvent e)
   {
      if (m_sample_initial.isSelected())
      {
         // Both the type code and the class are checked, so a static broadcast never gets its size
         // controls re-enabled.
         if (m_broadcast.getType() != BulkEmailConstants.STATIC && !(m_broadcast instanceof BulkEmailStaticBroadcast))
         {
            m_sample_size.setEnabled(true);
            m_sample_label.setEnabled(true);
         }
         m_wizard.getNextButton().setEnabled(false);
         m_wizard.getFinishButton().setEnabled(true);
      }
      else
      {
         if (m_broadcast.getType() != BulkEmailConstants.STATIC)
         {
            m_sample_size.setEnabled(false);
            m_sample_label.setEnabled(false);
         }
         m_wizard.getNextButton().setEnabled(true);
         m_wizard.getFinishButton().setEnabled(false);
      }
   }
   
   /**
    * Returns "NEXT" for the initial sample and "selection" otherwise.
    */
   public String getConditionState()
   {
      if (m_sample_initial.isSelected())
         return "NEXT";
      else
         return "selection";
   }
   
   public static final int INITIAL_SAMPLE=1;
   public static final int SELECTED_SAMPLE=2;
   
   public int getSampleType()
   {
      if (m_sample_initial.isSelected())
         return INITIAL_SAMPLE;
      else
         return SELECTED_SAMPLE;
   }
   
   /**
    * The spinner model holds Integer values, so the string form always parses back to a number
    * between 1 and 100.
    */
   public int getSampleSize()
   {
      return Integer.parseInt(m_sample_size.getValue().toString());
   }
   
   /**
    * Read only for its size in layoutWidgets, to decide whether the list chooser is shown.
    */
   Vector m_plist = null;
   
   /**
    * Fetches the saved preview lists, wraps them, sorts them by name and loads them into
    * m_preview_list. If the fetch fails, the error is printed and m_plist stays null, so the
    * chooser is neither filled nor shown.
    */
   public void populatePreviewList()
   {
      try
      {
         m_plist = m_wizard.getServerInterface().getPreviewLists();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
     
      if (m_plist != null)
      {
         DefaultListModel model = new DefaultListModel<>();
         Vector v = new Vector<>();
         for (int i = 0; i < m_plist.size(); i++)
         {
            SortablePreviewList sp = new SortablePreviewList((PreviewList) m_plist.get(i));
            v.add(sp);
         }
         
         try
         {
            // Sorting goes through SortablePreviewList.compareTo. If it fails, the wrappers are
            // still added to the model in their current order.
            Collections.sort(v);
         } catch (Exception e)
         {
            e.printStackTrace();
            // After a failed sort, m_plist holds the wrappers instead of the raw lists. Because
            // only its size is read, the chooser's visibility is unchanged.
            m_plist = v;
         }
         for (int i = 0; i < v.size(); i++)
         {
            model.addElement(v.get(i));
         }
         
         m_preview_list.setModel(model);
         // Several lists can be picked at once. Their addresses are merged and duplicates dropped
         // in mergeRecipientLists.
         m_preview_list.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         
         m_preview_list.setPreferredSize(new Dimension(100, 50));         
      }
   }

   /**
    * Lets PreviewList entries be sorted and displayed by their string form, without changing
    * PreviewList itself.
    */
   private class SortablePreviewList implements Comparable
   {
      private PreviewList m_plist = null;
      public SortablePreviewList(PreviewList plist)
      {         
         m_plist = plist;
      }
      public String toString()
      {
         return m_plist.toString();
      }

      /**
       * Comparison is case-sensitive String.compareTo on the two string forms, so "Zeta" sorts
       * before "alpha".
       */
      public int compareTo(Object o)
      {
         return m_plist.toString().compareTo(o.toString());
      }

      public PreviewList getPreviewList()
      {         
         return m_plist;
      }
      
   }

   /**
    * Creates the format check boxes. A box is disabled when the broadcast has no content for that
    * format. When only one format exists, a single label replaces all the boxes. The method must
    * run before initialize, which restores the boxes' saved states.
    */
   public void initFormatPanel() 
   {
      m_html_cb = new JCheckBox(m_props.getProperty("FormatHtml.txt"));
      m_text_cb = new JCheckBox(m_props.getProperty("FormatText.txt"));
      m_aol_cb = new JCheckBox(m_props.getProperty("FormatAol.txt"));
      m_multi_cb = new JCheckBox(m_props.getProperty("FormatMulti.txt"));
      m_mobile_cb = new JCheckBox(m_props.getProperty("FormatMobile.txt"));
      one_format = new JLabel();
      
      // pc counts the non-empty parts. type and message are overwritten by each non-empty part, so
      // they only matter when pc ends at 1.
      int type = 0;
      int pc = 0;
      String message="";
            
      if (m_broadcast.getAolPart()==null || m_broadcast.getAolPart().trim().length() == 0)
      {
         // no aol part
         m_aol_cb.setEnabled(false);
      }
      else
      {
         message = m_props.getProperty("OnlyAol.txt");
         type = 4;
         pc++;
      }
      if (m_broadcast.getHtmlPart()==null || m_broadcast.getHtmlPart().trim().length() == 0)
      {
         // no html part
         m_html_cb.setEnabled(false);
      } 
      else
      {
         message = m_props.getProperty("OnlyHtml.txt");
         type = 2;
         pc++;
      }
      if (m_broadcast.getTextPart()==null || m_broadcast.getTextPart().trim().length() == 0)
      {
         // no text part
         m_text_cb.setEnabled(false);
      } else
      {
         message = m_props.getProperty("OnlyText.txt");
         type = 1;
         pc++;         
      }
        
      if (m_broadcast instanceof MultiChannelBroadcast)
      {
         MultiChannelBroadcast mc = (MultiChannelBroadcast)m_broadcast;
         if (mc.getMobilePart() == null || mc.getMobilePart().trim().length() == 0)
         {
            // no mobile part
            m_mobile_cb.setEnabled(false);
         } else
         {
            message = m_props.getProperty("OnlyMobile.txt");
            type = 16;
            pc++;
         }
      }
      
      // Example: a broadcast with only an HTML part gives pc = 1 and type = 2, so the label shows
      // the HTML message and getPreviewTypes returns 2. With both HTML and text parts, pc = 2 and
      // one_format_type stays 0.
      if (pc==1)
      {
         one_format_type = type;
         m_text_cb.setVisible(false);
         m_multi_cb.setVisible(false);
         m_aol_cb.setVisible(false);
         m_html_cb.setVisible(false);
         m_mobile_cb.setVisible(false);
         one_format.setText(message);
         one_format.setVisible(true);
      }
      else
      {
         // show all options except ones that are disabled
         one_format.setVisible(false);
      }
      
      // These ContentEditor defaults are applied first. initialize later replaces them with the
      // wizard's own saved values.
      m_html_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatHtml", true));
      m_text_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatText", true));
      m_aol_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatAol", true));
      m_multi_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatMulti", true));
      m_mobile_cb.setSelected(ContentEditor.m_prefs.getBoolean("FormatMobile", false));

      // AOL is hidden when the server does not report the Aol5Supported property as true, or when
      // the broadcast is multichannel.
      if (!ServerProperties.getBoolean(m_emailServer, "Aol5Supported") || (m_broadcast instanceof MultiChannelBroadcast))
      {
        m_aol_cb.setVisible(false);        
        m_aol_cb.setEnabled(false);
      }
      
      Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
      Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("PreviewFormatPanel.txt"));
      m_format_panel.setBorder(modeBorder);
      // JPanel uses FlowLayout by default, so the visible boxes sit in one row in this order.
      m_format_panel.add(m_html_cb);
      m_format_panel.add(m_text_cb);
      m_format_panel.add(m_aol_cb);
      m_format_panel.add(m_multi_cb);
      m_format_panel.add(m_mobile_cb);
      m_format_panel.add(one_format);
      
      // Only multichannel broadcasts have a mobile part, so the mobile box is hidden for all other
      // broadcasts.
      if (!(m_broadcast instanceof MultiChannelBroadcast))
      {
         m_mobile_cb.setVisible(false);
         m_mobile_cb.setEnabled(false);
      }
   }
   
   /**
    * Returns a bit set of the formats to preview: text 1, html 2, aol 4, multi 8, mobile 16. The
    * default of 15 means text, html, aol and multi, and applies to broadcast types without the
    * format panel.
    */
   public int getPreviewTypes()
   {
      // html | plain | aol | multi
      int types = 15;
      
      // A single-part broadcast always previews just that part, whatever the hidden boxes say.
      if (one_format_type != 0)
         return one_format_type;
      
      // The states stored here use the same keys that initFormatPanel reads as defaults.
      if (m_broadcast.getType() == BulkEmailConstants.DYNAMIC 
            || m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL
            || m_broadcast.getType() == BulkEmailConstants.STATIC)
      {
         // save the state of the check boxes
         ContentEditor.m_prefs.putBoolean("FormatHtml", m_html_cb.isSelected());
         ContentEditor.m_prefs.putBoolean("FormatText", m_text_cb.isSelected());
         ContentEditor.m_prefs.putBoolean("FormatAol", m_aol_cb.isSelected());
         ContentEditor.m_prefs.putBoolean("FormatMulti", m_multi_cb.isSelected());
         ContentEditor.m_prefs.putBoolean("FormatMobile", m_mobile_cb.isSelected());
         
         // build the bitmask of the selected formats
         types = 0;
         // Example: with HTML and multi ticked, types is 2 | 8 = 10. AOL and mobile add their bits
         // only while their boxes are visible.
         if (m_html_cb.isSelected())
            types |= 2;  
         if (m_text_cb.isSelected())
            types |= 1;
         if (m_aol_cb.isSelected() && m_aol_cb.isVisible())
            types |= 4;
         if (m_multi_cb.isSelected())
            types |= 8;
         if (m_mobile_cb.isSelected() && m_mobile_cb.isVisible())
            types |= 0x10;

         // The computed mask is printed to standard output.
         System.out.println(types);
      }
      
      return types;
   }
   
   
   
   /**
    * Builds the recipient list. First come the addresses of each selected list, matched by name;
    * then the entries typed in paddr. Any address already present is dropped, comparing without
    * regard to case. Example: lists A = [a@x, b@x] and B = [B@X, c@x], with paddr "c@x; d@x", give
    * [a@x, b@x, c@x, d@x].
    */
   public static Vector mergeRecipientLists(String paddr, Object[] lists, Vector all_previewlists)
   {
      Vector pared_recipient_addresses = new Vector<>();

      if(lists!=null && lists.length >0 && all_previewlists != null)
      {            
         int z = 0;
         for (int j = 0; j < lists.length; j++)
         {
           
            String passedListName = lists[j].toString();
         
            // find the selected list among all preview lists
            z = 0;
            // The search starts from element 0. When lists is non-empty, all_previewlists must
            // therefore hold at least one entry, or Vector.get throws. validateData reports that
            // through its exception dialog.
            PreviewList idxList = (PreviewList)all_previewlists.get(z);
            PreviewList listFound = null;
            do  
            {
               String idxName = idxList.getName();
               // A selected entry is matched by comparing its string form with getName(), ignoring
               // case. An entry that matches no list is skipped without an error.
               if ( idxName.equalsIgnoreCase(passedListName) )
               {
                  listFound = idxList;
               }
               else
               {
                  z++;
                  if (z < all_previewlists.size())
                     idxList = (PreviewList)all_previewlists.get(z);
               }
            } while (  listFound==null && z < all_previewlists.size() );
            
            // if nothing has been collected yet, just add the addresses of the list
            if ( listFound != null)
            {
               // The first list that brings addresses is copied without a duplicate check, so
               // repeats inside that first list are kept.
               if ( pared_recipient_addresses.size() == 0)
               {
                  for (z=0; z < listFound.getAddresses().size(); z++ )
                  {                                   
                     pared_recipient_addresses.add(listFound.getAddresses().get(z).toString());   
                  }     
               }
               else
               {
                  // check for duplicate entries.   
                  for (z=0; z < listFound.getAddresses().size(); z++ )
                  {
                     // see if address already in list
                     boolean found = false;
                     // A later list's address is compared with everything collected so far,
                     // including addresses just added from the same list.
                     String addrInListFound = listFound.getAddresses().get(z).toString();
                     
                     for (int y=0; y < pared_recipient_addresses.size(); y++ )
                     {
                        String addrInParedList = pared_recipient_addresses.get(y).toString();
                        
                        if ( addrInParedList.equalsIgnoreCase(addrInListFound) )
                        {   
                           found = true;
                        }
                     } 
                     
                     if ( found == false )
                     {
                        pared_recipient_addresses.add(listFound.getAddresses().get(z).toString());
                     }
                  } // for z                  
               }  // not the first list added      
            } // not null
         }// for
      } 

      // see if "paddr" blank, if not create string list and append distinct entries to pared list
      String[] l = null;

      // If paddr contains a semicolon, it is split only on semicolons. In "a@x; b@x, c@x" the
      // token "b@x, c@x" stays as a single entry, which validateData then parses as one address.
      if(paddr.indexOf(";")!=-1)l = paddr.split(";");
      else l = paddr.split(",");
      
      if(l!=null)
      {
         for (int i=0; i< l.length; i++)
         {
            // Blank tokens, such as those from "a@x;;b@x" or an empty field, are ignored. The
            // other tokens are trimmed before being compared and stored.
            if(l[i].trim().length()!=0)
            {   
               // see if address already in list
               boolean found = false;               
               for (int y=0; y < pared_recipient_addresses.size(); y++ )
               {
                  if ( pared_recipient_addresses.get(y).toString().equalsIgnoreCase(l[i].trim()) )
                  {   
                     found = true;
                  }
               }
               if (found == false )
                  pared_recipient_addresses.add(l[i].trim());
            }
         }
      }
            
      // The result may be empty. validateData treats an empty result as having no preview address.
      return pared_recipient_addresses;
   }
   
}
