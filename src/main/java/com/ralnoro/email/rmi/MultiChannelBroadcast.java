/*
 * A dynamic broadcast that also carries a mobile variant: its source and source encoding, a part
 * and its encoding, a remote stream, and a vector of tracked mobile links, each with a getter and
 * setter.
 */
package com.ralnoro.email.rmi;

import java.util.Vector;

public interface MultiChannelBroadcast extends BulkEmailDynamicBroadcast
{
    String getMobileSource();

    void setMobileSource(String source);
    
    String getMobileSourceEncoding();

    void setMobileSourceEncoding(String encoding);
    
    String getMobilePart();

    void setMobileEncoding(String encoding);

    String getMobileEncoding();
    
    void setMobilePart(String part);
    
    void setMobileStream(BulkEmailServerRemoteStream stream);

    BulkEmailServerRemoteStream getMobileStream();
    
    public Vector getTrackedMobileLinks();
    
    public void setTrackedMobileLinks(Vector links);    
}
