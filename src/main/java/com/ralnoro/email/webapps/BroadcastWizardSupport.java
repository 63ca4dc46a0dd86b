/*
 * Form bean for the broadcast wizard that carries the broadcast's group, naming, content and
 * encoding fields between pages and adds lookups against the server. Each lookup reaches the
 * server through getSDMServer2, so it reuses the connection stored in the HttpSession, which must
 * therefore be set first. The lookups find a provider by name, test a group for a clashing
 * broadcast name and pick a provider's address parameter, each returning a default (null, false or
 * an empty string) when nothing matches.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.rmi.asp.AspProvider;

import java.rmi.RemoteException;
import java.util.Vector;

public class BroadcastWizardSupport extends AbstractSupport
{
	/**
	 * aspVars and description start as empty strings, so their getters return "" rather than null
	 * before any set; every other field starts null.
	 */
	private String gid,path,broadcastType,aspVars="",parentGroupPath,name,description="",appid,distlists,error,group,vars,trackVars,addressVar;
	private String subject,from,replyTo,htmlContent,htmlEncoding,textContent,textEncoding,webLink,mobileContent,mobileEncoding,smtpfrom,aolContent,aolEncoding;
 	
	public String getGid(){
		return gid;
	}

	public void setGid(String gid){
		this.gid=gid;
	}

	public String getPath(){
		return path;
	}

	public void setPath(String path){
		this.path=path;    
	}
	
	public String getBroadcastType(){
		return broadcastType;
	}

	public void setBroadcastType(String broadcastType){
		this.broadcastType=broadcastType;    
	}

	public String getAspVars(){
		return aspVars;
	}

	public void setAspVars(String aspVars){
		this.aspVars=aspVars;    
	}

	public String getParentGroupPath(){
		return parentGroupPath;
	}

	public void setParentGroupPath(String parentGroupPath){
		this.parentGroupPath=parentGroupPath;    
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name=name;    
	}

	public String getDescription(){
		return description;
	}

	public void setDescription(String description){
		this.description=description;    
	}

	public String getAppid(){
		return appid;
	}

	public void setAppid(String appid){
		this.appid=appid;    
	}

	public String getDistlists(){
		return distlists;
	}

	public void setDistlists(String distlists){
		this.distlists=distlists;    
	}

	public String getError(){
		return error;
	}

	public void setError(String error){
		this.error=error;    
	}

	public String getGroup(){
		return group;
	}

	public void setGroup(String group){
		this.group=group;    
	}
	
	public String getVars(){
		return vars;
	}

	public void setVars(String vars){
		this.vars=vars;    
	}

	public String getTrackVars(){
		return trackVars;
	}

	public void setTrackVars(String trackVars){
		this.trackVars=trackVars;    
	}

	public String getAddressVar(){
		return addressVar;
	}

	public void setAddressVar(String addressVar){
		this.addressVar=addressVar;    
	}

	public String getSubject(){
		return subject;
	}

	public void setSubject(String subject){
		this.subject=subject;    
	}

	public String getFrom(){
		return from;
	}

	public void setFrom(String from){
		this.from=from;    
	}

	public String getReplyTo(){
		return replyTo;
	}

	public void setReplyTo(String replyTo){
		this.replyTo=replyTo;    
	}

	public String getHtmlContent(){
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent){
		this.htmlContent=htmlContent;    
	}

	public String getHtmlEncoding(){
		return htmlEncoding;
	}

	public void setHtmlEncoding(String htmlEncoding){
		this.htmlEncoding=htmlEncoding;    
	}

	public String getTextContent(){
		return textContent;
	}

	public void setTextContent(String textContent){
		this.textContent=textContent;    
	}

	public String getTextEncoding(){
		return textEncoding;
	}

	public void setTextEncoding(String textEncoding){
		this.textEncoding=textEncoding;    
	}

	public String getWebLink(){
		return webLink;
	}

	public void setWebLink(String webLink){
		this.webLink=webLink;    
	}

	public String getMobileContent(){
		return mobileContent;
	}

	public void setMobileContent(String mobileContent){
		this.mobileContent=mobileContent;    
	}

	public String getMobileEncoding(){
		return mobileEncoding;
	}

	public void setMobileEncoding(String mobileEncoding){
		this.mobileEncoding=mobileEncoding;    
	}

	public String getSmtpfrom(){
		return smtpfrom;
	}

	public void setSmtpfrom(String smtpfrom){
		this.smtpfrom=smtpfrom;    
	}

	public String getAolContent(){
		return aolContent;
	}

	public void setAolContent(String aolContent){
		this.aolContent=aolContent;    
	}

	public String getAolEncoding(){
		return aolEncoding;
	}

	public void setAolEncoding(String aolEncoding){
		this.aolEncoding=aolEncoding;    
	}
	
	public AspProvider getAspProvider(String aspName) throws RemoteException{		
		// Scans every provider in server order and keeps the first whose name matches ignoring
		// case; the result is null when none does or when aspName is null.
		AspProvider aspProvider = null;
		// Fetches the full provider list from the server on each call; nothing is cached here.
		Vector asps=getSDMServer2().getAspProviderManager().getAspProviders();
		for(int i=0;i<asps.size();i++){
			AspProvider provider=(AspProvider)asps.get(i);
			if(provider.getName().equalsIgnoreCase(aspName)) {
				aspProvider=provider;
				break;
			}
		}	
		return aspProvider;
	}
	
	public boolean isNameDuplicate(BulkEmailBroadcastGroup group, String name) throws RemoteException{
		boolean duplicate=false;
		// Only members that are BulkEmailBroadcast instances are compared, and members of any
		// other type are skipped; e.g. a broadcast named "Spring" clashes with the name "spring".
		Vector broadcasts = getSDMServer2().getGroupMembers(group);
		for(Object groupMember : broadcasts){
			if(groupMember instanceof BulkEmailBroadcast && ((BulkEmailBroadcast)groupMember).getName().equalsIgnoreCase(name)){
				duplicate=true;
				break;
			}
		}
		return duplicate;
	}
	
	public String getAddressVariable(AspProvider provider) throws RemoteException{
		// This local is separate from the addressVar field, which this method neither reads nor
		// sets; it is the "" returned when no parameter matches.
		String addressVar="";
		Vector adminParms = provider.getAdminParms();
		AspParameter parm;
		// Admin parameters are searched before the ordinary ones, so an address parameter among
		// them wins; either list may be null and is then skipped.
		if(adminParms!=null){
			for(int j = 0; j < adminParms.size(); j++){
				parm = (AspParameter)adminParms.get(j);		
				// Returns at the first match, so with two address parameters in one list, the
				// earlier one is used.
				if(parm.isAddressVar()) return parm.getName();
			}
		}
		Vector nonAdminParms = provider.getParms();
		if(nonAdminParms!=null){
			for(int j = 0; j < nonAdminParms.size(); j++){
				parm = (AspParameter)nonAdminParms.get(j);		
				if(parm.isAddressVar()) return parm.getName();
			}
		}
 		return addressVar;
	}
}
