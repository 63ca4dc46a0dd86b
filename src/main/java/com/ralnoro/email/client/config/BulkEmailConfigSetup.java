package com.ralnoro.email.client.config;

import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.util.Scanner;
import java.util.Vector;

/**
 * Collects the jar files selected in the 'picklist' from the Versioned Jar
 * Repository for SAS Email Marketing/ Bulk Email Solutions
 * <p>
 */

public class BulkEmailConfigSetup {

	// Class Properties
	private String vjrPath = null;
	private static String defaultVJRPath = System.getProperty("sas.app.repository.path", "C:\\Program Files\\SAS\\SASVersionedJarRepository\\9.2\\eclipse");
	private static String pluginsDir = "plugins";
	private Vector jarVector = new Vector();

	/**
	 * Constructor
	 * 
	 * 
	 * @param pathName
	 *            unused
	 * @param index
	 *            unused
	 * 
	 *            <p>
	 *            sets the default repository path plus default subdirectory "plugins".
	 */
	public BulkEmailConfigSetup(String pathName, int index) {
		// Both arguments are ignored. The path comes from sas.app.repository.path, or from the
		// built-in default when that property is unset.
		setVJRPath(defaultVJRPath);
	}

	/**
	 * Constructor
	 * 
	 * @param pathName
	 *            is the default path used to locate jar files
	 * 
	 *            <p>
	 *            sets default subdirectory "plugins".
	 */
	public BulkEmailConfigSetup(String pathName) {
		setVJRPath(pathName);
	}

	/**
	 * Constructor
	 * 
	 * <p>
	 * sets the path from "sas.app.repository.path" (or the default path) plus default subdirectory "plugins".
	 */
	public BulkEmailConfigSetup() {
		// An unset property gives an empty string, which setVJRPath replaces with defaultVJRPath.
		setVJRPath(System.getProperty("sas.app.repository.path", ""));
	}

	/**
	 * setVJRPath : sets current value for Versioned Jar Repository path
	 * 
	 * @param path
	 *            : path to directory
	 * @return void
	 */
	private void setVJRPath(String path) {
		StringBuffer temp = new StringBuffer();

		// A path of zero or one character counts as unset, and the default is used instead.
		// "plugins" wrapped in separators is always appended, e.g. "/opt/vjr" becomes
		// "/opt/vjr/plugins/".
		if (path != null && path.length() > 1)
			temp = new StringBuffer(path);
		else
			temp.append(defaultVJRPath);

		// Append jars dir location
		temp.append(System.getProperty("file.separator"));
		temp.append(pluginsDir);
		temp.append(System.getProperty("file.separator"));
		vjrPath = temp.toString();
	}

	/**
	 * getVJRPath : get current value for Versioned Jar Repository path
	 * 
	 * @return String
	 */
	public String getVJRPath() {
		// check for path or default..
		if (vjrPath == null || vjrPath.length() <= 1)
			setVJRPath(null);
		return vjrPath;
	}

	/**
	 * copyJars : add the existing jar files from the list to the collected jars
	 * 
	 * @param listOfFiles
	 *            : a list of files from a repository folder
	 * @return void
	 */
	private void copyJars(File[] listOfFiles) throws Exception {
		int k = 0;
		for (k = 0; k < listOfFiles.length; k++) {

			File nextFile = listOfFiles[k];
			// Only names ending in "jar" are collected.
			if (nextFile.exists() && nextFile.getName().endsWith("jar"))
				jarVector.add(nextFile);
		}
	}

	/**
	 * getFileList : get an array of all selected jar files from 'picklist'
	 * 
	 * @return File[]
	 */
	public File[] getFileList(String dir) {
		scannerList(dir);
		File[] listOfJars = new File[jarVector.size()];
		for (int i = 0; i < jarVector.size(); i++) {
			listOfJars[i] = (File) jarVector.get(i);
		}
		return listOfJars;
	}

	public File[] getFileList() {
		scannerList();
		File[] listOfJars = new File[jarVector.size()];
		for (int i = 0; i < jarVector.size(); i++) {
			listOfJars[i] = (File) jarVector.get(i);
		}
		return listOfJars;
	}

	/**
	 * scannerList : scan the list of selected jars from 'picklist' file Find 'name' and
	 * 'version' attributes Join together for final list of selected jars for
	 * BulkEmail use
	 * 
	 * @return void
	 */
	private void scannerList() {
		scannerList(BulkEmailUtils.getAppHome().getAbsolutePath());
	}

	private void scannerList(String dir) {
		String bulkemaildir = dir;
		jarVector.clear();
		File[] fileList = new File[1000];

		// Quick attempt to find the location of the bulkemail dir
		if (bulkemaildir == null || bulkemaildir.length() <= 0)
			bulkemaildir = BulkEmailUtils.getAppHome().getAbsolutePath();

		Scanner scan = null;
		try {
			bulkemaildir = BulkEmailUtils.joinPath(bulkemaildir, "picklist");
			scan = new Scanner(new File(bulkemaildir));

			// Array of strings containing parsed 'name' and 'versions' from the
			// picklist
			String pairs[][] = new String[1000][2];
			int row = 0;
			StringBuffer name = new StringBuffer("name=");
			StringBuffer version = new StringBuffer("version=");

			// StartScan
			StringBuffer picklist = new StringBuffer("PickList");
			// A "name=" line fills the current row. A "version=" line completes the row and moves
			// on to the next one. Lines containing "PickList" are skipped. Each pair names a
			// folder "name_version" under the plugins path.
			while (scan.hasNext()) {
				String next = scan.nextLine();
				if (next.contains(picklist)) {
					continue;
				}
				// Check if in name previously see "name="
				else if (next.contains(name)) {
					// The value is cut at a fixed offset equal to the prefix length, so the prefix
					// must begin the line.
					pairs[row][0] = next.substring(name.length(), next.length());
					continue;
				}
				// Check if in version previously see "version="
				else if (next.contains(version)) {
					pairs[row][1] = next.substring(version.length(), next.length());
					row++;
				}
			}

			// Used for files found in picklist
			for (int i = 0; i < row; i++) {
				String filePath = BulkEmailUtils.joinPath(getVJRPath(),
						pairs[i][0]+"_"+pairs[i][1]);
				fileList[i] = new File(filePath);
			}

			// Scan all of the folders for all jar files
			// in the vjr folders
			for (int j = 0; j < row; j++) {
				// A picklist entry with no matching folder is skipped.
				if (fileList[j].isDirectory()) {
					File[] listOFiles = fileList[j].listFiles();

					try {
						copyJars(listOFiles);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			// A missing picklist or any parse failure prints the stack trace and leaves jarVector
			// empty.
			e.printStackTrace();
		} finally {
			if (scan != null)
				scan.close();
		}
	}

	public static void main(String args[]) throws Exception {
		// This constructor ignores the path passed here.
		new BulkEmailConfigSetup("C:\\Program Files\\SAS\\SASDigitalMarketing\\5.4\\" , 0);
		System.exit(0);
	}
}
