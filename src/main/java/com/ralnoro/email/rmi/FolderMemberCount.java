package com.ralnoro.email.rmi;

import java.io.Serializable;

/**
 * Data bean that represents a count of elements in a group.
 *
 */
public class FolderMemberCount implements Serializable
{
    private static final long serialVersionUID = 1L;
    private long broadcastCount;
	private long folderCount;
	
	/**
	 * Folder member count constructor.
	 * 
	 * @param broadcasts The number of broadcasts.
	 * @param folders The number of folders. 
	 */
	public FolderMemberCount(long broadcasts, long folders)
	{
		broadcastCount = broadcasts;
		folderCount = folders;
	}
		
	/**
	 * Returns the broadcastCount.
	 * 
	 * @return long
	 */
	public long getBroadcastCount()
	{
		return broadcastCount;
	}

	/**
	 * Returns the folderCount.
	 * 
	 * @return long
	 */
	public long getFolderCount()
	{
		return folderCount;
	}
}
