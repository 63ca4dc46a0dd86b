package com.ralnoro.email.server;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.contenteditor.client.RecipientCellDO;
import com.ralnoro.email.contenteditor.client.RecipientRowDO;
import com.ralnoro.email.html.HtmlEncoder;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerUsers;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.text.AltSyntaxParser;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class UserWrapper
   extends UnicastRemoteObject
   implements BulkEmailServer {
  /**
   * One copy shared by every UserWrapper instance; it stays null until
   * initializeBulkEmailServerUsers succeeds.
   */
  private static BulkEmailServerUsers bulkEmailServerUsers = null;

  /**
   * Flattens a broadcast group tree depth-first into returnVal: each group is added before its own
   * members, and broadcasts keep member order. A null group leaves the list unchanged. Members of
   * any other type are skipped.
   */
  private List getDeepHierarchyInfo(BulkEmailBroadcastGroup parentGroup, List returnVal) throws RemoteException {
	    if (parentGroup != null) {
	      returnVal.add(parentGroup) ;
	      Vector groupMember = getGroupMembers(parentGroup) ;
          if (groupMember != null && groupMember.size() > 0) {
	         Iterator iterator = groupMember.iterator();
        	 while(iterator.hasNext() ) {
	       	    Object object  = iterator.next();
	       	    if (object instanceof BulkEmailBroadcastGroup) {
	       	       BulkEmailBroadcastGroup  group = (BulkEmailBroadcastGroup) object;
	       	       getDeepHierarchyInfo(group,returnVal);
	       	    } else if (object instanceof BulkEmailBroadcast) {
	       		   BulkEmailBroadcast broadcast = (BulkEmailBroadcast) object;
	       		   returnVal.add(broadcast);
	       	    }
	         }
          }  
	    }
        return returnVal;
	  }

  /**
   * This method gets all the resources
   * @return Vector
   * @throws RemoteException
   */
  public Vector getAllResource() throws RemoteException{
	  // Top-level groups are expanded by the helper, which adds the group itself and then its
	  // members. Top-level files are added directly.
	  Vector allGroups = getResourceGroupMembers(null);
	  Vector allItems = new Vector();
 	  Iterator iterator = allGroups.iterator();
   	  while(iterator.hasNext() ) {
       	   Object object  = iterator.next();
       	   if (object instanceof ResourceGroup) {
       		   getDeepHierarchyInfoForResourceMembers((ResourceGroup)object,allItems);
       		}else if (object instanceof RemoteFile) {
	       	  allItems.add(object);
       		}
   	  }
    return allItems;
  }
  
  /**
   * Same depth-first flattening as getDeepHierarchyInfo, but for resource groups and remote files.
   */
  private Vector getDeepHierarchyInfoForResourceMembers(ResourceGroup parentGroup, Vector returnVal) throws RemoteException {
	    if (parentGroup != null) {
	      returnVal.add(parentGroup) ;
	      Vector groupMember = getResourceGroupMembers(parentGroup);
       if (groupMember != null && groupMember.size() > 0) {
	        Iterator iterator = groupMember.iterator();
       	while(iterator.hasNext() ) {
	       	   Object object  = iterator.next();
	       	   if (object instanceof ResourceGroup) {
	       		  ResourceGroup  group = (ResourceGroup)object;
	       		  getDeepHierarchyInfoForResourceMembers(group,returnVal);
	       	   } else if (object instanceof RemoteFile) {
	       		  RemoteFile remoteFile = (RemoteFile) object;
	       		  returnVal.add(remoteFile);
	       	  }
	        }
        }  
      }
	  return returnVal;
	}
  
  
  /**
   * This method returns the bulkEmailServerUsers
   * @return the bulkEmailServerUsers
   */

	public BulkEmailServerUsers getBulkEmailServerUsers() throws RemoteException {
		return bulkEmailServerUsers;
	}

	/**
	 * This method loads the bulkEmailServerUsers once from the security manager
	 */
	public static void initializeBulkEmailServerUsers() throws RemoteException {
		BulkEmailServerUsers bulkEmailServerUsers = null;
		// Loads only while the field is null, so later calls keep the set from the first
		// successful load.
		if (UserWrapper.bulkEmailServerUsers == null) {
			bulkEmailServerUsers = LoginImpl.getSecurityManager()
					.getAllBulkEmailServerUsers();
			UserWrapper.bulkEmailServerUsers = bulkEmailServerUsers;
		}
	}
	/**
	 * Builds the preview and editable content for each content type of the broadcast
	 */
	public Map getPreviewContent(String rowId, String tempTableName,String moniker) throws Exception	{
		
		BulkEmailBroadcast currentBroadcast = getBroadcast(moniker);
		Map previewMap = new HashMap();
		List broadcastvar = new ArrayList();
		List broadcastval=new ArrayList();
		int rowID;
		
		// A null or blank rowId previews with no merge data. A non-numeric rowId throws
		// NumberFormatException to the caller.
		if(rowId != null && rowId.trim().length() > 0)
		{
			rowID=Integer.parseInt(rowId);
			RecipientRowDO rowDO = getRecipientRow(rowID,moniker, tempTableName);
			int totalRows = rowDO.getTotalColumns();
			for(int index=0; index < totalRows; index++)
			{
				RecipientCellDO cellDO = rowDO.getColumnData(index);			
				broadcastvar.add(cellDO.getColumnName());
				broadcastval.add(cellDO.getData());
			}
		}
		List contentHTML = new ArrayList();
		
		addContentToMap(previewMap,currentBroadcast,moniker,broadcastvar,broadcastval,"HTML",contentHTML);

		List contentText = new ArrayList();	
		addContentToMap(previewMap,currentBroadcast,moniker,broadcastvar,broadcastval,"Text",contentText);
		
		// Mobile content is built only for multichannel broadcasts, because contentToModify casts
		// to MultiChannelBroadcast for "mobile".
		if(currentBroadcast instanceof MultiChannelBroadcast)
		{
			List contentMobile = new ArrayList();		
			addContentToMap(previewMap,currentBroadcast,moniker,broadcastvar,broadcastval,"Mobile",contentMobile);
		}
		return previewMap;
	}
	private void addContentToMap(Map preview,BulkEmailBroadcast currentBroadcast,String moniker,List vars,List vals, String typeofContent,List content)throws Exception {

		// Each list holds the rendered preview at index 0 and the editable source at index 1. The
		// map key keeps its case ("HTML"), but both calls get the lower-case form they compare
		// against.
		content.add(0,quickPreview(moniker,vars,vals,false,typeofContent.toLowerCase()));		
		content.add(1,contentToModify(currentBroadcast,typeofContent.toLowerCase()));
		preview.put(typeofContent,content);
	}
  /**
   * This method previews the content
   * @param moniker
   * @param inxml
   * @param nop
   * @param custType
   * @return
   */
	private String quickPreview(String moniker, String inxml, boolean nop, String custType) throws Exception {
		String result = "";
		BulkEmailServerRemoteStream stream = null;
		String     ct  = custType;
		// Maps editor type names to content types. Any other value is passed through unchanged,
		// and ";nop" is appended after mapping.
		if ( custType.equalsIgnoreCase("html")){
		    ct = "text/html";
		} else if (custType.equalsIgnoreCase("aol")){
		    ct = "text/x-aol";
		} else if (custType.equalsIgnoreCase("text")){
			ct = "text/plain";
		} else if (custType.equalsIgnoreCase("mobile")){
			ct = "text/wap";
		}
		if ( nop) {
			ct = ct + ";nop";
		}

		// An empty merge document requests a preview without merge data. The public overload
		// always builds a non-empty document.
		if (inxml != null && inxml.length() > 0) {
			stream = getQuickPreview(moniker, ct, inxml);
		} else {
			stream = getQuickPreview(moniker, ct);
		}
		BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
		result = BulkEmailUtils.getStreamString(adapter, "UTF-8");
		return result;
	}

	public String quickPreview(String moniker, List vars, List vals, boolean nop, String custType) throws Exception {
		// Each variable is emitted twice, under its upper-cased name and with a _URL suffix. For
		// example, vars ["name"] and vals ["A<B"] give
		// <TABLE><MERGEDATA><NAME>A&lt;B</NAME><NAME_URL>A&lt;B</NAME_URL></MERGEDATA></TABLE>.
		// vals must have at least as many entries as vars. Names are not escaped.
		String xml = "<TABLE><MERGEDATA>";
		for (int i = 0; i < vars.size(); i++) {
			String k = (String) vars.get(i);
			String v = (String) vals.get(i);

			k = k.toUpperCase();
			xml += "<" + k + ">";
			xml += escape(v);
			xml += "</" + k + ">";

			xml += "<" + k + "_URL>";
			xml += escape(v);
			xml += "</" + k + "_URL>";
		}
		xml += "</MERGEDATA></TABLE>";

		return quickPreview(moniker, xml, nop, custType);
	}
	/**
	 * This method escapes the string
	 * @param in
	 * @return out
	 */
	private	String escape(String in)
	{
  	  // & is replaced first so the &lt; and &gt; added next are not escaped again. The last step
  	  // drops non-breaking space entities: "a&nbsp;b" becomes "a&amp;nbsp;b" and then "ab".
  	  String out = in.replaceAll("&","&amp;");
   	  out = out.replaceAll("<","&lt;");
      out = out.replaceAll(">","&gt;");
      out = out.replaceAll("&amp;nbsp;","");
      return out;
	}
	/**
	 * @param currentBroadcast
	 * @param typeofContent
	 * @return
	 */
	private String contentToModify(BulkEmailBroadcast currentBroadcast, String typeofContent){
		String body="";
		String content="";
		try {

		    if ( typeofContent.equals("html") ) {
		    	
			   // An absent or blank html part returns "" without encoding.
			   if(currentBroadcast.getHtmlPart() == null || currentBroadcast.getHtmlPart().trim().length() == 0)return content;
			   BulkEmailServerRemoteStream stream = getServerStream(currentBroadcast.getHtmlPart());
			   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
			   content = BulkEmailUtils.getStreamString(adapter, "UTF-8");		       		       
			   int bpos = content.indexOf("<body ");
			   if (bpos == -1) bpos = content.indexOf("<body\n");
			   if (bpos == -1) bpos = content.indexOf("<body\r");
			   if (bpos == -1) bpos = content.indexOf("<BODY ");
			   if (bpos == -1) bpos = content.indexOf("<BODY\n");
			   if (bpos == -1) bpos = content.indexOf("<BODY\r");
			   if (bpos != -1) {
			   	  int epos = -1;
			   	  for(epos=bpos; epos<content.length() && content.charAt(epos)!='>'; epos++)
			   	  	;
			      	body = content.substring(bpos,epos+1);
			   }
			   // Each 100% width or height gets a marker attribute copy. saveEditorContent undoes
			   // this when massaging: width="100%" becomes swidth="100%" width="100%" here, and
			   // width="100%" ignore="100%" on save.
			   content = content.replaceAll("width=\"100%\"","swidth=\"100%\" width=\"100%\"");
			   content = content.replaceAll("height=\"100%\"","sheight=\"100%\" height=\"100%\"");
			   if ( body == null || body.trim().length() == 0 )
			  	body = "<body>";
			} else if ( typeofContent.equals("text") ) {
				
			   if(currentBroadcast.getTextPart() == null || currentBroadcast.getTextPart().trim().length() == 0) return content;
			   BulkEmailServerRemoteStream stream = getServerStream(currentBroadcast.getTextPart());
			   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
			   content = BulkEmailUtils.getStreamString(adapter, "UTF-8");		       		       
			   // Plain text is shown in the editor as HTML. The save path turns <br /> back into
			   // newlines.
			   content = content.replaceAll("\n","<br>\n");
			} else if ( typeofContent.equals("mobile")) {				
			   MultiChannelBroadcast mc = (MultiChannelBroadcast) currentBroadcast;
			   if(mc.getMobilePart() == null || mc.getMobilePart().trim().length() == 0) return content;
			   BulkEmailServerRemoteStream stream = getServerStream(mc.getMobilePart());
			   BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
			   content = BulkEmailUtils.getStreamString(adapter, "UTF-8");		       		       	           	           		
			}

			//Encode the content for the editor
			Reader	 reader = new StringReader(content);
			Writer                  writer = new StringWriter();
			HtmlEncoder.edit_encode(reader, writer);
			writer.close();
			reader.close();
		      content = writer.toString(); 
		    
		} catch (Exception extp) { 
			extp.printStackTrace();
		}
		
		return content;
	}
	
	/**
	 * This method cleans up the edited html, text and mobile content and saves it to the broadcast
	 * @param html
	 * @param txt
	 * @param mobile
	 * @param moniker
	 * @param websrv
	 * @return true if the content was saved
	 * @throws RemoteException
	 */
	public boolean saveEditorContent(String html, String txt, String mobile,String moniker,String websrv) throws RemoteException	{
	    boolean contentSaved=false;
	    
	    try {
			int dpos=0;
			BulkEmailBroadcast b=null;

			
			b = getBroadcast(moniker);
			
			Properties sprops = getServerProperties();
			
			// Massaging is on unless the server property PreventHtmlWebMassage is "true".
			boolean massaged = !Boolean.valueOf(
	            sprops.getProperty("PreventHtmlWebMassage", "false")).booleanValue();
			
		    // The literal string "null", in any case, is treated like a missing part.
		    if ( html != null && !html.equalsIgnoreCase("null") ) {
			  // Relative "../" paths are rebased onto websrv: with websrv "W", src="../img/a.gif"
			  // becomes src="W/img/a.gif".
			  html = html.replaceAll("src=\"../","src=\""+websrv+"/");
			  html = html.replaceAll("href=\"../","href=\""+websrv+"/");

			  // Broadcasts whose getType() is 5 skip link tracking. A tracking failure is only
			  // logged, and the untracked html is kept.
			  if ( b.getType() != 5 ) {
               try {
                  html = makeLinksTrackable(this, b, html);
               } catch (Exception e) {
                  e.printStackTrace();
               }
			  }
			  // The editor's placeholder tokens are decoded after tracking, so tracking sees the
			  // still-encoded html.
			  html = html.replaceAll("_lt_","<");
			  html = html.replaceAll("_gt_",">");
			  html = html.replaceAll("_quot_","\"");
			  html = html.replaceAll("_space_"," ");
			  html = html.replaceAll("_amp_", "&");
			  html = html.replaceAll("_squot_","'");
			  html = html.replaceAll("_not_","!");
			  if ( massaged ) {
				  html = html.replaceAll("swidth=\"100%\" width","width=\"100%\" ignore");
				  html = html.replaceAll("sheight=\"100%\" height","height=\"100%\" ignore");
				  // Only inserts CRLF line breaks around common tags. Tag names are matched in any
				  // case and written in lower case.
				  html = html.replaceAll("<[Pp]>", "<p>\r\n");
				  html = html.replaceAll("<[Tt][Aa][Bb][Ll][Ee]", "\r\n<table");
				  html = html.replaceAll("<[Tt][Bb][Oo][Dd][Yy]", "\r\n<tbody");
				  html = html.replaceAll("<[Ss][Tt][Yy][Ll][Ee]", "\r\n<style");
				  html = html.replaceAll("<[Mm][Ee][Tt][Aa]", "\r\n<meta");
				  html = html.replaceAll("<[Aa][Rr][Ee][Aa]", "\r\n<area");
				  html = html.replaceAll("<[Ii][Mm][Gg]", "\r\n<img");
				  html = html.replaceAll("<[Mm][Aa][Pp]", "\r\n<map");
				  html = html.replaceAll("<[Hh][Rr]", "\r\n<hr");
				  html = html.replaceAll("<[Ss][Pp][Aa][Nn]", "\r\n<span");
				  html = html.replaceAll("<[Ff][Oo][Nn][Tt]", "\r\n<font");
				  html = html.replaceAll("</[Pp]>", "</p>\r\n");
				  html = html.replaceAll("</[Tt][Dd]>", "</td>\r\n");
				  html = html.replaceAll("</[Bb][Rr]>", "</br>\r\n");
				  html = html.replaceAll("</[Tt][Rr]>", "</tr>\r\n");
				  html = html.replaceAll("</[Tt][Bb][Oo][Dd][Yy]>", "</tbody>\r\n");
				  html = html.replaceAll("</[Tt][Aa][Bb][Ll][Ee]>", "</table>\r\n");
				  html = html.replaceAll("<[Tt][Rr]>", "<tr>\r\n");
				  html = html.replaceAll("<[Tt][Dd]>", "<td>\r\n");
				  html = html.replaceAll("<[Bb][Rr]", "\r\n<br");
			  }
			  // In this pattern each backslash-quote pair matches a plain quote.
			  html = html.replaceAll("<meta name=\\\"generator\\\" content=\\\"HTML Tidy, see www.w3.org\\\" />", "");
			  // A syntax error here throws to the outer catch, so the method returns false and
			  // nothing is saved.
			  AltSyntaxParser.compileAlternateSyntax(html);
			  ContentEditorActions.syntaxCheckSource(html);
		    }
		    if ( txt != null && !txt.equalsIgnoreCase("null") ) {
		    	txt = txt.trim();
			    txt = txt.replaceAll("<[pP]>","\n\n");
			    txt = txt.replaceAll("<[bB][rR] />","\n");
			    txt = txt.replaceAll("&nbsp;"," ");
			    txt = txt.replaceAll("</[pP]>","");
			    txt = txt.replaceAll("<[sS][tT][rR][oO][nN][gG]>","");
			    txt = txt.replaceAll("</[sS][tT][rR][oO][nN][gG]>","");
			    txt = txt.replaceAll("</[eE][mM]>","");
			    txt = txt.replaceAll("<[eE][mM]>","");
			    txt = txt.replaceAll("</[uU]>","");
			    txt = txt.replaceAll("<[uU]>","");
	          	
			    // Strip opening anchor tags
			    dpos = txt.indexOf("<a"); while (dpos != -1) {
				   int epos = txt.indexOf(">", dpos);
				   if ( epos == -1 )
					  dpos = -1;
				   else {
				      txt = txt.substring(0,dpos)+txt.substring(epos+1);
				      dpos = txt.indexOf("<a");
				   }
			    }
			    txt = txt.replaceAll("</a>","");
			    txt = txt.replaceAll("_lt_","<");
			    txt = txt.replaceAll("_gt_",">");
			    txt = txt.replaceAll("_quot_","\"");
			    txt = txt.replaceAll("_space_"," ");
				txt = txt.replaceAll("_amp_", "&");
				txt = txt.replaceAll("_squot_","'");
				txt = txt.replaceAll("_not_","!");

				// Unlike html, text is tracked after its placeholder tokens are decoded.
				if ( b.getType() != 5 ) {
				   try {
			          txt = makeTextLinksTrackable(this, b, txt);
				   } catch (Exception e) {
			   	       e.printStackTrace();
				   }
			    }
			    AltSyntaxParser.compileAlternateSyntax(txt);
			    ContentEditorActions.syntaxCheckSource(txt);
		    }
		    // Mobile content is used only for multichannel broadcasts, and its link tracking does
		    // not depend on the broadcast type.
		    if ( mobile != null && !mobile.equalsIgnoreCase("null") && b instanceof MultiChannelBroadcast ) {
		    	mobile = mobile.replaceAll("src=\"../","src=\""+websrv+"/");
			    mobile = mobile.replaceAll("href=\"../","href=\""+websrv+"/");
			    
			    
			try {
                mobile = makeMobileLinksTrackable(this, b, mobile);
            } catch (Exception e) {
                e.printStackTrace();
            }
          	mobile = mobile.replaceAll("_lt_","<");
			mobile = mobile.replaceAll("_gt_",">");
			mobile = mobile.replaceAll("_quot_","\"");
			mobile = mobile.replaceAll("_space_"," ");
			mobile = mobile.replaceAll("_amp_", "&");
			mobile = mobile.replaceAll("_squot_","'");
			mobile = mobile.replaceAll("_not_","!");
			if ( massaged ) {
			  mobile = mobile.replaceAll("<[Pp]>", "<p>\r\n");
			  mobile = mobile.replaceAll("<[Tt][Aa][Bb][Ll][Ee]", "\r\n<table");
			  mobile = mobile.replaceAll("<[Tt][Bb][Oo][Dd][Yy]", "\r\n<tbody");
			  mobile = mobile.replaceAll("<[Ss][Tt][Yy][Ll][Ee]", "\r\n<style");
			  mobile = mobile.replaceAll("<[Mm][Ee][Tt][Aa]", "\r\n<meta");
			  mobile = mobile.replaceAll("<[Aa][Rr][Ee][Aa]", "\r\n<area");
			  mobile = mobile.replaceAll("<[Ii][Mm][Gg]", "\r\n<img");
			  mobile = mobile.replaceAll("<[Mm][Aa][Pp]", "\r\n<map");
			  mobile = mobile.replaceAll("<[Hh][Rr]", "\r\n<hr");
			  mobile = mobile.replaceAll("<[Ss][Pp][Aa][Nn]", "\r\n<span");
			  mobile = mobile.replaceAll("<[Ff][Oo][Nn][Tt]", "\r\n<font");
			  mobile = mobile.replaceAll("</[Pp]>", "</p>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Dd]>", "</td>\r\n");
			  mobile = mobile.replaceAll("</[Bb][Rr]>", "</br>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Rr]>", "</tr>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Bb][Oo][Dd][Yy]>", "</tbody>\r\n");
			  mobile = mobile.replaceAll("</[Tt][Aa][Bb][Ll][Ee]>", "</table>\r\n");
			  mobile = mobile.replaceAll("<[Tt][Rr]>", "<tr>\r\n");
			  mobile = mobile.replaceAll("<[Tt][Dd]>", "<td>\r\n");
			  mobile = mobile.replaceAll("<[Bb][Rr]", "\r\n<br");
			}
			AltSyntaxParser.compileAlternateSyntax(mobile);
			ContentEditorActions.syntaxCheckSource(mobile);
		}
		dpos = 555;
        // Edited parts are written as UTF-8 to temp files that are removed when the JVM exits. The
        // broadcast then reads its new streams from these files.
        File  htmlFile = File.createTempFile("temp",".html");
        htmlFile.deleteOnExit();
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(htmlFile),"UTF-8");
        PrintWriter tout = new PrintWriter(w);
      	tout.write(html);
      	w.close(); tout.close();
      	
        File  textFile = File.createTempFile("temp",".txt");
        textFile.deleteOnExit();
        w = new OutputStreamWriter(new FileOutputStream(textFile),"UTF-8");
        tout = new PrintWriter(w);
      	tout.write(txt);
      	w.close(); tout.close();
      	
        // The mobile file is always created, but it is written only when there is mobile content
        // to store.
        File  mobileFile = File.createTempFile("temp",".mhtml");
        mobileFile.deleteOnExit();
        if ( mobile != null && b instanceof MultiChannelBroadcast ) {
          w = new OutputStreamWriter(new FileOutputStream(mobileFile),"UTF-8");
          tout = new PrintWriter(w);
      	  tout.write(mobile);
      	  w.close(); tout.close();
        }	
      	    
		BulkEmailServerRemoteStream r = 
		   new BulkEmailServerRemoteStreamImpl(new FileInputStream(htmlFile),"UTF-8");
		// The encoding set here must match the UTF-8 used when the temp file was written.
		b.setHtmlStream(r);
		b.setHtmlEncoding("UTF-8");
		
		r = new BulkEmailServerRemoteStreamImpl(new FileInputStream(textFile),"UTF-8");
		b.setTextStream(r);
		b.setTextEncoding("UTF-8");
		
		if ( b instanceof MultiChannelBroadcast && mobile != null ) {
		  r = new BulkEmailServerRemoteStreamImpl(new FileInputStream(mobileFile),"UTF-8");
		  MultiChannelBroadcast mc = (MultiChannelBroadcast)b;
		  mc.setMobileStream(r);
		  mc.setMobileEncoding("UTF-8");
		}
		 		
		// The broadcast is updated only after all streams are set.
		updateBroadcast(b);
		close();
	    contentSaved=true;
	    
	    } catch (Exception e) {
	    	contentSaved=false;
	    }
		return contentSaved;
	}
}
