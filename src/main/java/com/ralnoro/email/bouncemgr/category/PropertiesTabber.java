/*
 * Builds a three-tab editor for one category node (General, Rules and Forwarding) from the node's
 * category, its bounce config and the server. On doOK it validates the General tab before asking
 * each tab to save. An exception while building is printed and leaves the later tab fields null,
 * which doOK then reports as failure.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.NodeInfo;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.util.Properties;

import javax.swing.JTabbedPane;

public class PropertiesTabber extends JTabbedPane  {
   
	private static final long serialVersionUID = 1L;
   GeneralTab generalTab = null;
   RulesTab contentTab = null;
   ForwardingTab forwardingTab = null;
   Properties m_props = ReplyManagerUtils.getProperties();
   /**
    * Category taken from nodeData; the Rules and Forwarding tabs are built for it.
    */
   BounceCategory m_category = null;
   NodeInfo nodeData = null;
  
      
   public PropertiesTabber(NodeInfo userData, BulkEmailServer server){
      nodeData = userData;
      m_category = nodeData.getCategory();
      
     
      try{     
         setTabPlacement(JTabbedPane.TOP);
        
         generalTab = new GeneralTab(nodeData,server);
         contentTab = new RulesTab(m_category,userData.getBounceConfig());
         forwardingTab = new ForwardingTab(m_category,userData.getBounceConfig());
        
         this.addTab(m_props.getProperty("General.txt"), generalTab);
         this.addTab(m_props.getProperty("Rules.txt"), contentTab);
         this.addTab(m_props.getProperty("Forwarding.txt"),forwardingTab);
        
      }catch(Exception e){
         e.printStackTrace();
      }
   }
  
   /**
    * The General tab is checked first. If a tab was not built or the General tab is invalid,
    * false is returned and no tab saves.
    * Otherwise every tab saves in order and true is returned.
    */
   public boolean doOK(){
      boolean dismiss = true, updateCampaign = false, doUpdate = false;
     
      if(generalTab == null || contentTab == null || forwardingTab == null) return false;
      dismiss = generalTab.verifyValid();
      if(!dismiss) return dismiss;
     
      updateCampaign = generalTab.doOK();
      // Each tab's doOK is called in its own statement, so every tab saves whatever earlier tabs
      // return; the results are only OR-ed together afterwards.
      doUpdate = contentTab.doOK();
      updateCampaign = doUpdate | updateCampaign;
      doUpdate = forwardingTab.doOK();
      updateCampaign = doUpdate | updateCampaign; 
     
      return dismiss;
   } 
   

}
