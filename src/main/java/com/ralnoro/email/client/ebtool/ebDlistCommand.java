/*
 * Runs the distribution-list actions of a command-line tool against a BulkEmailServer: list,
 * addlist, modifylist, deletelist and stublist. The action is chosen by which key is present in
 * the argument Properties, tested in that order, so only the first matching action runs. Each
 * changing action fetches the whole list Vector from the server, edits it in place and hands the
 * full Vector back with setDistributionLists. The list action writes an XML-like report to the
 * PrintWriter. An exception from any action is caught at the end and reported through
 * ebTool.postError, wrapped in error tags when an xml key is present.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListImpl;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

public class ebDlistCommand implements ebCommandInterface
{
	
	/**
	 * Static entry point. debug only controls whether a stack trace is added to the error output,
	 * and out receives both the report and any error text.
	 */
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception
	{
		// Every validation failure below is a thrown Exception, so this try turns missing
		// arguments into printed errors instead of letting them escape to the caller.
		try
		{

            // ----------------------------------------------------------------------------
            //
            // Action = LIST
            //
            // ----------------------------------------------------------------------------
			if(cmdLineArguments.containsKey("list"))
			{
				Vector dlists=server.getDistributionLists();
				out.println("<dlists>");	
		        // The inner catch sits outside the for loop, so a failure on one list closes its
		        // open dlist tag and stops the listing. Lists after it are not printed, but the
		        // closing dlists tag below is still written.
		        try
		        {
		        	try
		        	{
						for(int i=0;i<dlists.size();i++)
						{
							out.println("<dlist>");
							DistributionList dlist=(DistributionList)dlists.get(i);
							String name=dlist.getName();
							// Double quotes are turned into single quotes before escaping, and the
							// same is done for the description below.
							if(name!=null) name=name.replace('\"','\'');
							out.println("<name>"+ebTool.escape(name)+"</name>");	
							out.println("<rtable>"+ebTool.escape(dlist.getResponseTable())+"</rtable>");
							String desc=dlist.getDescription();
							if(desc!=null) desc=desc.replace('\"','\'');
							out.println("<desc>"+ebTool.escape(desc)+"</desc>");
							out.println("<addrvar>"+ebTool.escape(dlist.getAddressVariable())+"</addrvar>");
							String varlist="";
							Vector v=dlist.getLogicalVariables();
				    		for(int j=0;j<v.size();j++)
				    		{
				    			// Variable names are upper-cased and joined with commas and no
				    			// spaces, so [email, fname] becomes "EMAIL,FNAME". An empty Vector
				    			// gives an empty element.
				    			String var=v.get(j).toString().toUpperCase();
				    			if(j!=0) varlist+=",";
				    			varlist+=var;
				    		}
							out.println("<variables>"+ebTool.escape(varlist)+"</variables>");

							varlist="";
							v=dlist.getTrackedVariables();
				    		for(int j=0;j<v.size();j++)
				    		{
				    			String var=v.get(j).toString().toUpperCase();
				    			if(j!=0) varlist+=",";
				    			varlist+=var;
				    		}
							out.println("<tracked_variables>"+ebTool.escape(varlist)+"</tracked_variables>");


							// Security settings are read as plain strings with defaults. Every
							// setting falls back to an empty string except DefaultReadAccess,
							// which reports "true" when it is unset.
							String value=dlist.getProperty("ReadAccessList","");
							out.println("<!-- Security Settings -->");
							out.println("<racl>"+ebTool.escape(value)+"</racl>");
							value=dlist.getProperty("ReadDenyList","");
							out.println("<rdl>"+ebTool.escape(value)+"</rdl>");
							value=dlist.getProperty("GroupReadAccessList","");
							out.println("<gracl>"+ebTool.escape(value)+"</gracl>");
							value=dlist.getProperty("GroupReadDenyList","");
							out.println("<grdl>"+ebTool.escape(value)+"</grdl>");
							value=dlist.getProperty("DefaultReadAccess","true");
							out.println("<dra>"+ebTool.escape(value)+"</dra>");
							out.println("<!-- End Security Settings -->");
							
							// Broadcast type bits: 2 = mobile, 1 = email
							String types="";
							// Decodes the broadcast bit mask. A value of 3 prints "mobile,email",
							// 1 prints "email", and 0 prints an empty types element. The result
							// holds only these fixed words, so it is written without escaping.
							if((dlist.getBroadcastTypes()&2L)>0)
								types+="mobile";
							if((dlist.getBroadcastTypes()&1L)>0)
							{
								if(types.trim().length()>0) types+=",";
								types+="email";
							}
							out.println("<types>"+types+"</types>");
							

							// Only the first table element is reported. A list with no elements
							// throws here, which ends the listing through the inner catch.
							DistributionListTableElement t=(DistributionListTableElement)(dlist.getElements().get(0));
							out.println("<table>"+ebTool.escape(t.getTable())+"</table>");
							out.println("<jdbc_uri>"+ebTool.escape(t.getDataProvider().getURI())+"</jdbc_uri>");
							out.println("<jdbc_driver>"+ebTool.escape(t.getDataProvider().getDriver())+"</jdbc_driver>");
							out.println("<jdbc_userid>"+ebTool.escape(t.getDataProvider().getUserID())+"</jdbc_userid>");
							// The password is passed through SecurityUtils.encodePassword instead
							// of ebTool.escape.
							out.println("<jdbc_password>"+SecurityUtils.encodePassword(t.getDataProvider().getPassword())+"</jdbc_password>");

							out.println("</dlist>");
						}
		        	}
		        	catch(Exception iie)
		        	{
		        		out.println("</dlist>");
		        		iie.printStackTrace();
		        	}
		        }
		        catch(Exception ie)
                {
		        	ie.printStackTrace();
                }


				out.println("</dlists>");
			}

            // ----------------------------------------------------------------------------
            //
            // Action = ADDLIST
            //
            // ----------------------------------------------------------------------------
			else if(cmdLineArguments.containsKey("addlist"))
			{
				String name=cmdLineArguments.getProperty("addlist",null);
				if(name==null) throw new Exception("New name must be specified.");
				
				String desc=cmdLineArguments.getProperty("desc","");

				String jdbc_driver=cmdLineArguments.getProperty("jdbc_driver",null);
				if(jdbc_driver==null) throw new Exception("JDBC Driver must be specified.");

				String jdbc_uri=cmdLineArguments.getProperty("jdbc_uri",null);
				if(jdbc_uri==null) throw new Exception("JDBC URI must be specified.");

				String jdbc_userid=cmdLineArguments.getProperty("jdbc_userid","");
				String jdbc_password=cmdLineArguments.getProperty("jdbc_password","");

				String table=cmdLineArguments.getProperty("table",null);
				if(table==null) throw new Exception("JDBC Table must be specified.");

				// The provider built from the arguments is used twice: to read the table's columns
				// as the default logical variables, and later as the list's single table element.
				// The table is read even when vars overrides those columns.
				BulkEmailDataProviderImpl p=new BulkEmailDataProviderImpl(jdbc_driver,jdbc_uri,jdbc_userid,jdbc_password);

				Vector vars=BulkEmailUtils.getTableColumns(p, table);
				
				String varlist=cmdLineArguments.getProperty("vars","");
				// A non-blank vars replaces the table columns. Entries are split on commas and
				// upper-cased but not trimmed, so "a, b" yields "A" and " B".
				if(varlist.trim().length()>0)
				{
					vars=new Vector();
					String varray[]=varlist.split(",");
					for(int i=0;i<varray.length;i++)
					{
						vars.add(varray[i].toUpperCase());
					}
				}

				// tracked_vars must be present but may be empty. An empty value gives an empty
				// tracked-variable Vector.
				String tracked_vars=cmdLineArguments.getProperty("tracked_vars",null);
				if(tracked_vars==null) throw new Exception("Tracked variables must be specified.");

				Vector tvars=new Vector();
				if(tracked_vars.length()>0)
				{
					String varray[]=tracked_vars.split(",");
					for(int i=0;i<varray.length;i++)
					{
						tvars.add(varray[i].toUpperCase());
					}
				}
				
					

				String addr_var=cmdLineArguments.getProperty("addr_var",null);
				if(addr_var==null) throw new Exception("Address variable must be specified.");
				
				String rtable=cmdLineArguments.getProperty("rtable",null);
				if(rtable==null) throw new Exception("rtable must be specified.");

				// Types are matched as substrings, so "email,mobile" sets bits 1 and 2 for a flag
				// of 3. A missing value, or one containing neither word, falls back to 1 (email
				// only).
				long types_flag=0;
				String types=cmdLineArguments.getProperty("types",null);
				if((types!=null) && (types.trim().length()>0))
				{
					types_flag=0;
					if(types.indexOf("email")!=-1)
						types_flag=types_flag|1L;
					if(types.indexOf("mobile")!=-1)
						types_flag=types_flag|2L;
				}
				if(types_flag==0)
					types_flag=1L;
				
				
				DistributionList dlist=null;
				Vector dlists=server.getDistributionLists();
				// Names are compared without regard to case. Without the replace key, a clash
				// aborts before any list is touched. With it, the matching object is reused in
				// place, and the last match wins if several share the name.
				for(int i=0;i<dlists.size();i++)
				{
					DistributionList d=(DistributionList)dlists.get(i);
					if(d.getName().equalsIgnoreCase(name)==true)
					{
						if(cmdLineArguments.containsKey("replace")==false)
							throw new Exception("Distribution list already exists.");
						else
							dlist=d;
					}
				}
				if(dlist==null)
				{
					// ----------------------------------------------------------------------------
					// CREATE A NEW DLIST OBJECT
					// ----------------------------------------------------------------------------
					dlist=(DistributionList)new DistributionListImpl();
					// A new object must be added to the fetched Vector, because that whole Vector
					// is what gets written back to the server.
					dlists.add(dlist);
				}
				else
				{
					// ----------------------------------------------------------------------------
					// CLEAR OUT AN EXISTING DLIST OBJECT
					// ----------------------------------------------------------------------------
					dlist.getElements().clear();
				}

				dlist.setName(name);
				dlist.setDescription(desc);
				dlist.setAddressVariable(addr_var);
				dlist.setLogicalVariables(vars);
				dlist.setTrackedVariables(tvars);
				dlist.setBroadcastTypes(types_flag);
				
				dlist.setResponseTable(rtable);

				DistributionListTableElement te=new DistributionListTableElement(p,table);
				// Whether the object is new or reused, it ends up with exactly one table element:
				// the provider and table from this command.
				dlist.getElements().clear();
				dlist.getElements().add(te);

				// Sends the complete Vector, including unchanged lists, back to the server.
				server.setDistributionLists(dlists);
				out.println("NOTE: Distribution list \"" + name + "\" created.");
			}
            // ----------------------------------------------------------------------------
            //
            // Action = MODIFYLIST
            //
            // ----------------------------------------------------------------------------
			else if(cmdLineArguments.containsKey("modifylist"))
			{
				// Only options that are present are applied. Anything absent keeps its current
				// value on the existing list.
				String name=cmdLineArguments.getProperty("modifylist",null);
				if(name==null) throw new Exception("Distribution list name must be specified.");

				DistributionList dlist=null;
				Vector dlists=server.getDistributionLists();
				// The search does not stop at the first hit, so with duplicate names the last
				// case-insensitive match is the one modified.
				for(int i=0;i<dlists.size();i++)
				{
					DistributionList d=(DistributionList)dlists.get(i);
					if(d.getName().equalsIgnoreCase(name)==true)
					{
						dlist=d;
					}
				}
				if(dlist==null)
				{
					throw new Exception("Unable to find distribition list - \""+name+"\"");
				}
				else
				{
					String newname=cmdLineArguments.getProperty("newname",null);
					if(newname!=null)
					{
						// Check if it already exists
						for(int i=0;i<dlists.size();i++)
						{
							DistributionList d=(DistributionList)dlists.get(i);
							// The list being renamed is skipped, so changing only the case of its
							// own name is allowed, while clashing with any other list is rejected
							// before anything is set.
							if((d!=dlist) && (d.getName().equalsIgnoreCase(newname)==true))
							{
								throw new Exception("List '"+newname+"' already exists.");
							}
						}
						dlist.setName(newname);
					}

					String desc=cmdLineArguments.getProperty("desc",null);
					if(desc!=null) dlist.setDescription(desc);

					String jdbc_driver=cmdLineArguments.getProperty("jdbc_driver",null);
					String jdbc_uri=cmdLineArguments.getProperty("jdbc_uri",null);
					String jdbc_userid=cmdLineArguments.getProperty("jdbc_userid","");
					String jdbc_password=cmdLineArguments.getProperty("jdbc_password","");

					String table=cmdLineArguments.getProperty("table",null);
					
					// The data source is replaced only when both table and jdbc_driver are given,
					// and jdbc_uri may still be null at that point. Logical variables are reset to
					// the new table's columns first, so a vars option handled next overrides them.
					if((table!=null) && (jdbc_driver!=null))
					{
						BulkEmailDataProviderImpl p=new BulkEmailDataProviderImpl(jdbc_driver,jdbc_uri,jdbc_userid,jdbc_password);
						Vector vars=BulkEmailUtils.getTableColumns(p, table);
						dlist.setLogicalVariables(vars);
						DistributionListTableElement te=new DistributionListTableElement(p,table);
						dlist.getElements().clear();
						dlist.getElements().add(te);
					}
					String varlist=cmdLineArguments.getProperty("vars","");
					if(varlist.trim().length()>0)
					{
						Vector vars=new Vector();
						String varray[]=varlist.split(",");
						for(int i=0;i<varray.length;i++)
						{
							vars.add(varray[i].toUpperCase());
						}
						dlist.setLogicalVariables(vars);
					}


					String tracked_vars=cmdLineArguments.getProperty("tracked_vars",null);
					// An empty tracked_vars clears the tracked variables, while an absent one
					// leaves them unchanged.
					if(tracked_vars!=null)
					{
						Vector tvars=new Vector();
						if(tracked_vars.length()>0)
						{
							String varray[]=tracked_vars.split(",");
							for(int i=0;i<varray.length;i++)
							{
								tvars.add(varray[i].toUpperCase());
							}
						}
						dlist.setTrackedVariables(tvars);
					}

					String addr_var=cmdLineArguments.getProperty("addr_var",null);
					if(addr_var!=null)
					{
						// The address variable is upper-cased here, unlike in addlist, which
						// stores it as given.
						addr_var=addr_var.toUpperCase();
						dlist.setAddressVariable(addr_var);
					}

					String rtable=cmdLineArguments.getProperty("rtable",null);
					if(rtable!=null)
						dlist.setResponseTable(rtable);
					
					long types_flag=0;
					String types=cmdLineArguments.getProperty("types",null);
					if((types!=null) && (types.trim().length()>0))
					{
						types_flag=0;
						if(types.indexOf("email")!=-1)
							types_flag=types_flag|1L;
						if(types.indexOf("mobile")!=-1)
							types_flag=types_flag|2L;
					}
					// Unlike addlist there is no fallback to email. Broadcast types change only
					// when at least one recognised word is found.
					if(types_flag!=0)
						dlist.setBroadcastTypes(types_flag);
					
					// START SECURITY PROPERTIES -------------------------------------------------------
					
					String racl=cmdLineArguments.getProperty("racl",null);
					// Each security option is stored as the raw string given, and only when
					// supplied. An empty value overwrites the setting with an empty string.
					if(racl!=null)
						dlist.setProperty("ReadAccessList",racl);

					String rdl=cmdLineArguments.getProperty("rdl",null);
					if(rdl!=null)
						dlist.setProperty("ReadDenyList",rdl);

					String gracl=cmdLineArguments.getProperty("gracl",null);
					if(gracl!=null)
						dlist.setProperty("GroupReadAccessList",gracl);

					String grdl=cmdLineArguments.getProperty("grdl",null);
					if(grdl!=null)
						dlist.setProperty("GroupReadDenyList",grdl);

					String dra=cmdLineArguments.getProperty("dra",null);
					if(dra!=null)
						dlist.setProperty("DefaultReadAccess",dra);
					
					// END SECURITY PROPERTIES -------------------------------------------------------
					
					server.setDistributionLists(dlists);
					out.println("NOTE: Distribution list \"" + name + "\" updated.");
				}
			}
            // ----------------------------------------------------------------------------
            //
            // Action = DELETELIST
            //
            // ----------------------------------------------------------------------------
			else if(cmdLineArguments.containsKey("deletelist"))
			{
				String name=cmdLineArguments.getProperty("deletelist",null);
				if(name==null) throw new Exception("List name must be specified.");

				DistributionList dlist=null;
				Vector dlists=server.getDistributionLists();
				// REMOVE ANY LISTS BY THAT NAME
				for(int i=dlists.size()-1;i>=0;i--)
				{
					DistributionList d=(DistributionList)dlists.get(i);
					if(d.getName().equalsIgnoreCase(name)==true)
					{
						dlist=d;
						dlists.remove(i);
					}
				}
				// dlist records that at least one match was removed. Without a match nothing is
				// written back and an error is reported.
				if(dlist==null)
				{
					throw new Exception("List '"+name+"' not found.");
				}
				// No confirmation line is printed for a successful delete.
				server.setDistributionLists(dlists);
			}
            // ----------------------------------------------------------------------------
            //
            // Action = STUBLIST
            //
            // ----------------------------------------------------------------------------
			else if(cmdLineArguments.containsKey("stublist"))
			{
				String name=cmdLineArguments.getProperty("stublist",null);
				if(name==null) throw new Exception("New name must be specified.");
				
				String desc=cmdLineArguments.getProperty("desc","");

				DistributionList dlist=null;
				Vector dlists=server.getDistributionLists();
				// REMOVE ANY LISTS BY THAT NAME
				for(int i=dlists.size()-1;i>=0;i--)
				{
					DistributionList d=(DistributionList)dlists.get(i);
					if(d.getName().equalsIgnoreCase(name)==true)
					{
						if(cmdLineArguments.containsKey("replace")==false)
							throw new Exception("Distribution list already exists.");
						else
							dlists.remove(i);
					}
				}

				// CREATE A NEW DLIST OBJECT
				dlist=(DistributionList)new DistributionListImpl();
				dlists.add(dlist);

				dlist.setName(name);
				dlist.setDescription(desc);
				// One Vector holding EMAIL serves as both the tracked and the logical variables,
				// and EMAIL is also the address variable.
				Vector vars=new Vector();
				vars.add("EMAIL");
				dlist.setTrackedVariables(vars);
				dlist.setLogicalVariables(vars);
				dlist.setAddressVariable("EMAIL");
				dlist.setBroadcastTypes(1L);

				// The stub gets a provider with empty driver, URI, user and password, the literal
				// table name "null" and the response table "response". A later modifylist with
				// table and jdbc_driver replaces this element.
				BulkEmailDataProviderImpl p=new BulkEmailDataProviderImpl("","","","");
				DistributionListTableElement te=new DistributionListTableElement(p,"null");
				dlist.setResponseTable("response");
				dlist.getElements().clear();
				dlist.getElements().add(te);

				server.setDistributionLists(dlists);
				out.println("NOTE: Distribution list \"" + name + "\" created as a stub.");
			}
		}
		catch(Exception e)
		{
			// The error tags are written only when an xml key is present, so plain command-line
			// output gets the bare message.
			if(cmdLineArguments.containsKey("xml")) out.println("<error>");
			ebTool.postError(out,e.getMessage());
			if(debug==true)
			{
				// The stack trace goes to the same PrintWriter, not to standard error, and only in
				// debug mode.
				e.printStackTrace(out);
			}
			
			out.println();
			if(cmdLineArguments.containsKey("xml")) out.println("</error>");
		}
	}

	/**
	 * Writes only a blank line, so this command currently has no help text.
	 */
	public static void doCommandHelp(PrintWriter out)
	{
		out.println();
	}
}
