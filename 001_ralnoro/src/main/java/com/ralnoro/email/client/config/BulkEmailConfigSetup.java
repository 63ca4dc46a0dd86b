package com.ralnoro.email.client.config;

import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.util.Scanner;
import java.util.Vector;

/**
 * Collects the jar files of the plugins listed in the picklist
 * from the versioned jar repository.
 */

public class BulkEmailConfigSetup
{
	private String vjrPath = null;
	/**
	 * Uses the system property "sas.app.repository.path" when set, otherwise this fixed path.
	 */
	private static String defaultVJRPath = 
	System.getProperty("sas.app.repository.path",
	"C:\\Program Files\\SAS\\SASVersionedJarRepository\\9.2\\eclipse"
	);
	private static String pluginsDir = "plugins";
	private java.util.Vector jarVector = new java.util.Vector();
	
	/**
	 * The current implementation doesn't do anything with the int mode.
	 * Its just there to distinguish this constructor from the default one.
	 * @param	pathName String which might be a path to vjr or a property.
	 * @param	mode	int which is not used
	 */
	public BulkEmailConfigSetup( String pathName, int mode )
	{
		// pathName is ignored as well, so this constructor always uses the default repository.
		setVJRPath( defaultVJRPath );
	}
	
	/**
	 * @param	pathName String which might be a path to vjr or a property.
	 */
	public BulkEmailConfigSetup( String pathName )
	{
		setVJRPath( pathName );
	}
	
	public BulkEmailConfigSetup()
	{
		// When the property is unset, the empty string falls through to the default in setVJRPath.
		setVJRPath( System.getProperty( "sas.app.repository.path", "" ) );
	}
	
	private void setVJRPath( String path )
	{
		StringBuffer temp = new StringBuffer();
		
		// Paths shorter than two characters count as missing. The result always ends in separator,
		// "plugins", separator, e.g. "D:\repo" gives "D:\repo\plugins\" on Windows.
		if ( path != null && path.length() > 1 )
		{
			temp = new StringBuffer( path );
		}
		else
		{
			temp.append( defaultVJRPath );
		}
		temp.append( System.getProperty("file.separator") );
		temp.append( pluginsDir );
		temp.append( System.getProperty("file.separator") );
		vjrPath = temp.toString();	
	}
	
	public String getVJRPath()
	{
		if ( vjrPath == null || vjrPath.length() <= 1 )
			setVJRPath( null );
		return vjrPath;
	}

	/*
	
	This method adds every existing file in the given list whose name
	ends with jar to the list of jars.
	*/
	private void copyJars( File [] listOfFiles ) throws Exception
	{
		File nextFile;
		int k=0;
		for( k=0; k < listOfFiles.length; k++ )
		{
			nextFile = listOfFiles[ k ];
			// The suffix test is case-sensitive and needs no dot, so "Lib.JAR" is skipped.
			if ( nextFile.exists() && nextFile.getName().endsWith( "jar" ) )
				jarVector.add( nextFile );
		}
	}

	/**
	A public method that will return a list of file object that
	need to be added to the plugins directory.
	*/
	public File[] getFileList( String dir )
	{
		scannerList( dir );
		File[] listOfJars = new File[ jarVector.size() ];
		for ( int i=0; i < jarVector.size(); i++ )
		{
			listOfJars[i] = (File)jarVector.get( i );
		}
		return listOfJars;
	}
	
	/**
	A public method that will return a list of file object that
	need to be added to the plugins directory.
	*/
	public File[] getFileList()
	{
		scannerList();
		File[] listOfJars = new File[ jarVector.size() ];
		for ( int i=0; i < jarVector.size(); i++ )
		{
			listOfJars[i] = (File)jarVector.get( i );
		}
		return listOfJars;
	}


	/**
	Scans the picklist in the application home directory.
	*/
	private void scannerList()
	{
		scannerList( BulkEmailUtils.getAppHome().getAbsolutePath() );
	}


	//This overloaded method takes a string as a base directory
	private void scannerList( String dir )
	{
		String bulkemaildir = dir;
		jarVector.clear();
		// Fixed capacity of 1000 pairs. More than that throws into the outer catch, and the
		// remaining entries are not collected.
		File[] fileList = new File[1000];
		
		if ( bulkemaildir == null || bulkemaildir.length() <= 0 )
			bulkemaildir = BulkEmailUtils.getAppHome().getAbsolutePath();
		
		Scanner scan = null;
		try
		{
			bulkemaildir = BulkEmailUtils.joinPath( bulkemaildir, "picklist" );
			scan = new Scanner( new File( bulkemaildir ) );
			String next = "";
			String[][] pairs = new String[1000][2];
			int row = 0;
			StringBuffer name = new StringBuffer( "name=" );
			StringBuffer version = new StringBuffer( "version=" );
			StringBuffer picklist = new StringBuffer( "PickList" );
			// Lines containing "PickList" are skipped. A "name=" line sets the current row's name,
			// and a "version=" line completes the row. The prefix is cut by length, so it must
			// start the line.
			while(  scan.hasNext() )
			{
				next = scan.nextLine();
				
				if ( next.contains( picklist ) )
				{
					continue;
				}
				if ( next.contains( name  ) )
				{
					pairs[row][0] = next.substring( name.length(), next.length() );
					continue;
				}
				if ( next.contains( version  ) )
				{
					pairs[row][1] = next.substring( version.length(), next.length() );
					row++;
				}
			}
			
			//First we need to make a list of all appropriate files
			for ( int i=0; i<row; i++ )
			{
				// A picklist entry "name=a.b" plus "version=1.0" maps to the directory "a.b_1.0"
				// under the plugins path.
				String filePath = BulkEmailUtils.joinPath( getVJRPath(), pairs[i][0] + "_" + pairs[i][1] );
				fileList[i] = new File( filePath );
			}
		   
		  //Collect the jars in each plugin directory
		  for ( int j=0; j<(row); j++ )
		  { 
		  	if ( fileList[j].isDirectory() )
		  	{
	        	// listFiles returns null on an I/O error. copyJars then throws, and the local
	        	// catch skips just that directory.
	        	File [] listOFiles = fileList[j].listFiles();
	        	try 
	        	{ 
	            	copyJars( listOFiles );
	        	}
	        	catch (Exception e)
	        	{ 
	            	e.printStackTrace(); 
	        	}
		  	}
		  }
		}
		catch( Exception e )
		{ 
			// A missing picklist file ends up here, and no jars are added.
			e.printStackTrace(); 
		}
		finally
		{
			if ( scan != null )
				scan.close();
		}
	}

	
	public static void main(String args[]) throws Exception
	{
		// This constructor ignores its path, so the default repository is used.
		new BulkEmailConfigSetup("C:\\Program Files\\SAS\\SASDigitalMarketing\\5.3\\", 0);
	    System.exit(0);
    
	}
}
