/*
 * A file-backed broadcast whose type both constructors fix to BulkEmailConstants.STATIC. All other
 * behaviour is inherited from FileBroadcastImpl.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;

/**
 * 
 * @see com.ralnoro.email.rmi.BulkEmailStaticBroadcast
 */
public class StaticFileBroadcastImpl extends FileBroadcastImpl implements BulkEmailStaticBroadcast {

	private static final long serialVersionUID = 1L;

	public StaticFileBroadcastImpl(String moniker, String path, BulkEmailBroadcastGroup g) {
		
		super(moniker,path,g);
		setType(BulkEmailConstants.STATIC);

	}
	
    /**
     * Leaves the moniker, path and group unset and sets only the type.
     */
    public StaticFileBroadcastImpl() {

    	setType(BulkEmailConstants.STATIC);
    	
    }


}
