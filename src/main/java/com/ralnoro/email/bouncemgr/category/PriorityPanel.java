/*
 * Lets the user order, add and remove bounce categories, with the list's order standing for their
 * priority. The panel works directly on the Vector it takes from the config's getCategoryList. Up
 * and Down swap neighbours in it, Remove or the Delete key drops the selected entry, and Add opens
 * a modal CategoryProperties dialog. After each change the JList is reloaded from the Vector and
 * the button states are recomputed from the selection. Nothing is written back until doOK hands
 * the Vector to the config and asks the bounce panel, if there is one, to redraw in the new order.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.NewCategoryParentInterface;
import com.ralnoro.email.bouncemgr.NodeInfo;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.bouncemgr.ReplyMgrPanel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PriorityPanel extends JPanel implements ActionListener,ListSelectionListener,NewCategoryParentInterface {
   
	private static final long serialVersionUID = 1L;
	private JLabel m_header_label = new JLabel();
   private JList m_category_listbox = new JList();
   private JButton m_up_button = new JButton();
   private JButton m_down_button = new JButton();
   private JButton m_add_button = new JButton();
   private JButton m_remove_button = new JButton();
   private JPanel buttonPanel = new JPanel();
   private JScrollPane m_listPane = null;
   private BulkEmailBounceConfig m_config = null;
   private Properties m_props = ReplyManagerUtils.getProperties();
   /**
    * Working copy of the category order, holding BounceCategory objects; the list, the button
    * handlers and doOK all share it.
    */
   private Vector m_categoryList = null;
   /**
    * May be null, in which case doOK only updates the config.
    */
   private ReplyMgrPanel m_bouncePanel = null;
   
   public PriorityPanel(BulkEmailBounceConfig config,ReplyMgrPanel bouncePanel){
      m_config = config;
      m_categoryList = m_config.getCategoryList();
      m_bouncePanel = bouncePanel;
      this.initialize();
      this.layoutWidgets();
   }
   
   protected void initialize() {
      m_header_label.setText(m_props.getProperty("CategoryPriority.txt"));
      m_up_button.setText(m_props.getProperty("Up.txt"));
      m_down_button.setText(m_props.getProperty("Down.txt"));
      m_add_button.setText(m_props.getProperty("Add.txt"));    
      m_remove_button.setText(m_props.getProperty("Remove.txt"));
     
      // Gives Up and Down the wider of their two preferred sizes so they match.
      Dimension up_dim = m_up_button.getPreferredSize();
      Dimension down_dim = m_down_button.getPreferredSize();
      if(up_dim.getWidth() > down_dim.getWidth()) {
         m_down_button.setPreferredSize(up_dim);
      } else m_up_button.setPreferredSize(down_dim);
     
      // add widgets to buttonPanel
      GridBagConstraints c = new GridBagConstraints();
      buttonPanel.setLayout(new GridBagLayout());
      c.weightx = 1; c.weighty = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0,0,0,0);
      // Add and Remove each span both columns of the button grid; Up and Down share the third row
      // side by side.
      c.gridx = 0; c.gridy = 0; c.gridwidth = 2; c.gridheight = 1;
      buttonPanel.add(m_add_button,c);
      c.gridx = 0; c.gridy = 1; c.gridwidth = 2; c.gridheight = 1;
      buttonPanel.add(m_remove_button,c);
      c.gridx = 0; c.gridy = 2; c.gridwidth = 1; c.gridheight = 1;
      buttonPanel.add(m_up_button,c);
      c.gridx = 1; c.gridy = 2; c.gridwidth = 1; c.gridheight = 1;
      buttonPanel.add(m_down_button, c);
      m_add_button.addActionListener(this);
      m_remove_button.addActionListener(this);
      m_up_button.addActionListener(this);
      m_down_button.addActionListener(this);
     
      // add selection/key listeners
      m_listPane = new JScrollPane(m_category_listbox);
      m_category_listbox.setCellRenderer(new CategoryListCellRenderer());
      m_category_listbox.addListSelectionListener(this);
      // setListData is how every change reaches the JList, since editing the Vector directly does
      // not notify the list.
      m_category_listbox.setListData(m_categoryList);
      m_category_listbox.addKeyListener(new KeyAdapter(){
         public void keyReleased(KeyEvent e){
            // Pressing Delete in the list does the same as the Remove button.
            if( e.getKeyCode() == KeyEvent.VK_DELETE){ removeSelectedCategory();}
         }       
      });
     
      this.setButtonStates();
   }
   
   /**
    * Draws each entry as its category label, returning a new opaque JLabel per call in the list's
    * own normal or selected colours. A value that is not a BounceCategory, or whose label lookup
    * throws, is shown blank and its stack trace printed.
    */
   class CategoryListCellRenderer extends JLabel implements ListCellRenderer {
    
	private static final long serialVersionUID = 1L;
	private Color background, foreground,
                          selectionBackground, selectionForeground;
    
      public Component  getListCellRendererComponent(JList list, Object value, int index,
                                                     boolean isSelected, boolean cellHasFocus)  {
        
        JLabel label = new JLabel();
        background = list.getBackground();
        foreground = list.getForeground();
        selectionBackground = list.getSelectionBackground();
        selectionForeground = list.getSelectionForeground();
           label.setOpaque(true);
           label.setBackground(isSelected ? selectionBackground : background);
           label.setForeground(isSelected ? selectionForeground : foreground); 
           try{
            label.setText(((BounceCategory)value).getLabel());
        }catch(Exception e){
            label.setText("");
            e.printStackTrace();
         }
        return label;
      }
    }
   
   protected void layoutWidgets(){
      int row = 0;
      final int heavy = 20;
      GridBagConstraints c = new GridBagConstraints();
      this.setLayout(new GridBagLayout()); 
     
      c.weightx = heavy;
      // The header spans three columns above the list.
      c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST; c.weighty = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0,25,0,10);
      this.add(m_header_label,c);
      row++;
     
      // Weighty 3 against the button panel's 1, and weightx 20 against 1, give the list most of
      // the space when the panel grows.
      c.weightx = heavy; c.weighty =3;
      c.gridx = 0; c.gridy = row; c.gridwidth = 1; c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(0,25,20,10);
      this.add(m_listPane,c);
     
      c.weightx = 1; c.weighty = 1;
      c.gridx = 1; c.gridy = row; c.gridwidth = 1; c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(30,0,30,20);  
      this.add(buttonPanel,c);
   }
  
   
   public boolean doOK(){
      // Stores the edited order in the config before the optional refresh, so the bounce panel and
      // the config receive the same Vector.
      m_config.setCategoryList(m_categoryList);
     
      if(m_bouncePanel != null){
         m_bouncePanel.reorderCategoryRefresh(m_categoryList);
      }
     
      // Returns true on every call; the reordering has no state that could be rejected.
      return true;
   }
   
   /**
    * With no selection only Add is active. Up is off at the first entry and Down at the last, and
    * both are off when the list has one item or fewer. For example, with 3 items and index 2
    * selected, Remove and Up are on and Down is off.
    */
   private void setButtonStates(){
      int num_items = m_categoryList.size();
      int index = m_category_listbox.getSelectedIndex();
     
      if(index == -1){
         m_remove_button.setEnabled(false);
      } else m_remove_button.setEnabled(true);
     
      if((index == -1) || (num_items <= 1)){
         m_up_button.setEnabled(false);
         m_down_button.setEnabled(false);
      } else {
         if( index == 0) m_up_button.setEnabled(false);
         else m_up_button.setEnabled(true);
        
         if(index == num_items - 1) m_down_button.setEnabled(false);
         else m_down_button.setEnabled(true);
      }  
   }
  
   /**
    * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
    */
   public void valueChanged(ListSelectionEvent le) {      
      setButtonStates();
   }

   /**
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e) {
      // Up and Down rely on setButtonStates, which enables them only when index has a neighbour in
      // that direction, so index-1 or index+1 is in range.
      int index = m_category_listbox.getSelectedIndex();
      int new_index = -1;
      // Every source registered on this listener is one of the four buttons, so the cast holds.
      JButton b = (JButton)e.getSource();
      if(b == m_up_button) {
         // Swaps the selected entry with the one above and moves the selection with it; for
         // example, index 2 swaps with 1 and new_index becomes 1.
         BounceCategory temp = (BounceCategory)m_categoryList.get(index-1);
         m_categoryList.set(index-1,m_categoryList.get(index));
         m_categoryList.set(index,temp);
         new_index = index-1;
      } else if( b == m_down_button){
         BounceCategory temp = (BounceCategory)m_categoryList.get(index+1);
         m_categoryList.set(index+1,m_categoryList.get(index));
         m_categoryList.set(index,temp);
         new_index = index+1;
      } else if (b== m_add_button){
         Dialog d = EmailServerClientUtils.getParentDialog(this);
         // The dialog is made modal before post() is called, and this panel is passed as its
         // parent; afterwards the first entry is selected.
         CategoryProperties window = new CategoryProperties(d,m_config,this);
         window.setModal(true);
         window.post();
         new_index = 0;
      } else if (b == m_remove_button){ 
         // Remove does its own reload and selection, so the method returns before the common
         // refresh below.
         removeSelectedCategory(); 
         return;
      }
     
      // Reloads the list from the Vector and reselects the moved entry or, after Add, the first
      // entry.
      m_category_listbox.setListData(m_categoryList);
      m_category_listbox.setSelectedIndex(new_index);
      this.setButtonStates();         
   }
   
   private void removeSelectedCategory(){
      int index = m_category_listbox.getSelectedIndex();
      // Without a selection (index -1) there is nothing to remove, which also covers a Delete key
      // press on an empty list.
      if(index == -1) return;
      int new_index = -1;
      int num_items = m_categoryList.size();
            
      m_categoryList.remove(index); 
      // The selection moves to the entry above the removed one; for example, removing index 2 of 4
      // selects index 1. Removing index 0 of several gives -1, and removing the only entry asks
      // for index 0 of an empty list. In both of those cases no entry is left selected, so
      // setButtonStates disables Remove, Up and Down.
      if(num_items > 1) new_index = index -1;
      else new_index = 0;
               
      m_category_listbox.setListData(m_categoryList);
      m_category_listbox.setSelectedIndex(new_index);
      this.setButtonStates();
   }

   /**
    * @see com.ralnoro.email.bouncemgr.NewCategoryParentInterface#getServer()
    */
   public BulkEmailServer getServer() {
      //this dialog doesn't need to be refreshed
      return null;
   }

   /**
    * @see com.ralnoro.email.bouncemgr.NewCategoryParentInterface#newCategoryRefresh(com.ralnoro.email.bouncemgr.NodeInfo)
    */
   public void newCategoryRefresh(NodeInfo newCat) {
      //this dialog doesn't need to be refreshed
      
   }

}
