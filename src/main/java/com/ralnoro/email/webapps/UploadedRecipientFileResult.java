package com.ralnoro.email.webapps;

import java.util.Vector;

import javax.mail.internet.InternetAddress;

/**
 * Holds the result of an uploaded recipient file and keeps the good
 * addresses and the bad addresses separate.
 */
public class UploadedRecipientFileResult
{
	Vector badAddresses = new Vector();
	Vector goodAddresses = new Vector();
	String uploadedTempTable = "";
	
	int numBadAddresses = 0;
	int errorThreshold = -1;
	
	boolean errorThresholdExceeded = false;
	int type = 0;
	
	public UploadedRecipientFileResult(int errorThreshold, int type)
	{
		this.errorThreshold = errorThreshold;
		this.type = type;
	}
	
	public int getErrorThreshold()
	{
		return errorThreshold;
	}
	
	public void setTempTableName(String tableName)
	{
		uploadedTempTable = tableName;
	}
	
	/**
	 * Add the Email address to the list of "good" or "bad" categories.
	 * 
	 * @param address The email address.
	 * @return
	 * 		<code>true</code> if too many invalid addresses are being added.<br>
	 * 		<code>false</code> otherwise.
	 */
	public boolean addAddress(String address)
	{
		try
		{
			addGoodAddress(address);
			return false;
		}
		catch(Exception bae)
		{
			if(errorThreshold != -1 && numBadAddresses >= errorThreshold)
			{
				errorThresholdExceeded = true;
				return true;
			}
			addBadAddress(address);
		}
		return false;
	}
	
	public void addBadAddress(String address)
	{
		badAddresses.add(address);
		numBadAddresses++;
	}
	/**
	 * @return Returns the numBadAddresses.
	 */
	public int getNumBadAddresses()
	{
		return numBadAddresses;
	}
	
	public void addGoodAddress(String address)throws Exception
	{
		// Type 8 addresses are phone numbers: digits and separators only
		if (type == 8)
		{
			String text = address;
			 for (int index = 0; index < text.length(); index++)
		        {
		           if (! (Character.isDigit(text.charAt(index)) || text.charAt(index) == '-' || text.charAt(index) == '.' || text.charAt(index) == ','))
		           {
		        	   throw new Exception("Invalid phone number"); 
		           }
		        }
			
		}
		else
		{	
			if (address.indexOf("@") == -1)
				throw new Exception("No domain");
			new InternetAddress(address);
		}
		
		goodAddresses.add(address);
	}

	/**
	 * @return Returns the uploadedTempTable.
	 */
	public String getTempTableName()
	{
		return uploadedTempTable;
	}
	/**
	 * @return Returns the goodAddresses.
	 */
	public Vector getGoodAddresses()
	{
		return goodAddresses;
	}
	/**
	 * @return Returns the badAddresses.
	 */
	public Vector getBadAddresses()
	{
		return badAddresses;
	}
	/**
	 * Determine if "Too many errors" happened 
	 * @return
	 * 		<code>true</code> if verification encountered too many errors.<br>
	 * 		<code>false</code> otherwise.
	 */
	public boolean errorThresholdExceeded()
	{
		return errorThresholdExceeded;
	}
}
