/*
 * Console checks for BroadcastUtil and the report classes, each printing results to standard
 * output rather than asserting anything. main runs only the cumulative-data check, which needs a
 * reachable bulk e-mail server; the date, bad-data and result-set helpers are called directly when
 * wanted.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Calendar;
import java.util.Vector;

/**
 * This class is used to test methods in BroadcastUtil
 */
public class BroadcastUtilTester {
	public static void testDate(){
		// The start date falls after the end date, so the printout shows how getDate handles
		// reversed input.
		String end = "2004-02-03", start = "2008-06-07";
		Calendar s=Calendar.getInstance();
		Calendar e=Calendar.getInstance();		
		BroadcastUtil.getDate(start, s, end, e);
		System.out.println(s.getTime());
		System.out.println(e.getTime());
	}

	public static void dumpResultSet(ResultSet rs){
		try{
			ResultSetMetaData rsmd = null;
			rsmd = rs.getMetaData();
			// Row counter printed before each row, starting at 1.
			int  k=1;
			int   numCols = rsmd.getColumnCount();
			// JDBC columns are 1-based, hence i+1 in both loops.
			for (int i = 0; i < numCols; i++) {
				String columnName =rsmd.getColumnName(i+1).trim();
				System.out.print(columnName+"  ");
			}
			System.out.println();
			System.out.println("---------------------------------------------------------");

			while (rs.next()) { 
				System.out.print((k++)+") ");			
				for (int i = 0; i < numCols; i++) {
					// Every column is printed in its string form. A SQL null prints as "null".
					String value =String.valueOf(rs.getObject(i+1));
					System.out.print(value.trim()+" ");
				}
				System.out.println();	    
			} 		
		}
		catch(Exception e){
			e.printStackTrace();
		}
	} 
	
	public static void testCumulativeData(){
		BulkEmailServer besIface = null;
		try{
			// Connects with an empty user and password; the finally block closes the connection
			// even when the report fails.
			besIface = BulkEmailClientConnectionFactory.getServerConnection("testhost.example", "", "", false);
			Vector monikers = new Vector();
			monikers.add("Broadcast_1119468425600");		
			HistorySummaryReport r = new HistorySummaryReport(besIface,monikers,false,true,false,3L);		
			Vector groupSummaries = r.getGroupHistorySummaries();
			// For each group, prints its totals, then one indented line for each broadcast in that
			// group.
			for(int i=0;i<groupSummaries.size();i++){
				GroupHistorySummary s = (GroupHistorySummary)groupSummaries.get(i); 
				System.out.println("Group: " + s.getGroupName() + " broadcasts pushed: " +  
						s.getPushedString() + " soft bounces " + s.getSoftBounces() + " soft bounce percent " +
						s.getSoftBouncePercent() );			
				Vector brdObjects = s.getBroadcastReportDataObjects();			
				for(int j=0;j<brdObjects.size();j++){
					BroadcastReportData brd = (BroadcastReportData)brdObjects.get(j); 
					System.out.println("  " + brd.getBroadcast().getName() + " pushed " +  
						brd.getPushedString() + " soft bounces " + brd.getSoftBounces() + " soft bounce percent " +
						brd.getSoftBouncePercent() );				
				}
			
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(besIface != null){
				try{ besIface.close(); }
				catch(Exception e){ e.printStackTrace(); }
			}
		}
	}
	
	public static void testIsBadData(){
		// Prints "ok" only when isBadData returns false for these arguments, including the null
		// third one.
		if(BroadcastUtil.isBadData("mon", "pass", null))System.out.println("not ok");
		else System.out.println("ok");
	}
	
	public static void main(String[] args){
		testCumulativeData();		
	}

	
	
}
