/*
 * Generates a tree of editor snippet files (.csn XML) for one broadcast so its variables can be
 * inserted into templates. generateSnippets fetches the broadcast from the BulkEmailServer,
 * creates a fixed top folder and a per-broadcast folder, then writes one insert snippet per
 * variable and, by querying the broadcast's data table, up to five conditional snippets per
 * variable, one per distinct value. Each folder gets a _folderinfo.txt holding its display name.
 * joinPath builds paths, isWithin keeps names taken from broadcast data inside their parent
 * folder, and xmlEscape and xpathLiteral quote values written into the XML.
 */
import com.ralnoro.email.render.RenderUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class DreamweaverSnippetExit   {
  // -------------------------------------------------------------------------------------------
  // generateSnippets - writes Dreamweaver snippet files for the variables of a broadcast
  public static boolean generateSnippets(String moniker, BulkEmailServer besIface, String snippetPath)   {
    // A null target path or a failed broadcast lookup returns false before anything is written;
    // later, failures writing single files are only printed.
    if (snippetPath == null) { return false; }
 
    BulkEmailBroadcast broadcast = null;
    try   {
      // Get props from the BES
      broadcast = besIface.getBroadcast(moniker);
    }
    catch (Exception e)   {
      e.printStackTrace();
      return false;
    }

    // Get name
    String name = broadcast.getName();

    // Get variables
    Vector vars = broadcast.getBroadcastVariables();

    // Compute the broadcast directory name
    String bcDirName = name + " (" + moniker + ")";
    
    File snippetDirectory = new File(snippetPath);
    // File.mkdir creates only the last path level, so a missing parent leaves the folder uncreated
    // and later writes fail with a printed trace.
    if (!snippetDirectory.exists()) { snippetDirectory.mkdir(); }
    
    String loc = joinPath(snippetPath, "SAS_Digital_Marketing");
    File semSnippetDirectory = new File(loc);
    if (!semSnippetDirectory.exists()) { semSnippetDirectory.mkdir(); } 
    // Store SAS_Digital_Marketing as the folder information....
    String semSnippetFolderInfo = joinPath(semSnippetDirectory.getAbsolutePath(), "_folderinfo.txt");
    File semFolderinfo = new File(semSnippetFolderInfo);
    try   {
      OutputStreamWriter w = null;
      w = new OutputStreamWriter(new FileOutputStream(semFolderinfo), "UTF-8");
      PrintWriter out = new PrintWriter(w);
      out.write("SAS Digital Marketing");
      w.close();
    }
    catch (Exception e)   {
      e.printStackTrace();
    }
    
    // Make the broadcast (sub directory) name
    loc = joinPath(loc, bcDirName.replaceAll(" ", "_"));
    File bcSnippetDirectory = new File(loc);
    // The broadcast name is external data; if the folder resolves outside the top folder, for
    // example through "..", nothing more is generated and false is returned.
    if (!isWithin(semSnippetDirectory, bcSnippetDirectory)) { return false; }
    if (!bcSnippetDirectory.exists()) { bcSnippetDirectory.mkdir(); }
    // Store the broadcast directory name as the name of the folder
    String bcSnippetFolderInfo = joinPath(bcSnippetDirectory.getAbsolutePath(), "_folderinfo.txt");
    File folderInfo = new File(bcSnippetFolderInfo);
    try   {
      OutputStreamWriter w = null;
      w = new OutputStreamWriter(new FileOutputStream(folderInfo), "UTF-8");
      PrintWriter out = new PrintWriter(w);
      out.write(bcDirName);
      w.close();
    }
    catch (Exception e)   {
      e.printStackTrace();
    }

    // Write basic snippets
    if (vars.size() > 0)   {
      File bcSnippetInsertDirectory = new File(joinPath(loc, "Variable_with_Default"));
      if (!bcSnippetInsertDirectory.exists()) { bcSnippetInsertDirectory.mkdir(); }
      // Store name
      String bcSnippetInsertFolderInfo = joinPath(bcSnippetInsertDirectory.getAbsolutePath(), "_folderinfo.txt");
      File insertFolderInfo = new File(bcSnippetInsertFolderInfo);
      try   {
        OutputStreamWriter w = null;
        w = new OutputStreamWriter(new FileOutputStream(insertFolderInfo), "UTF-8");
        PrintWriter out = new PrintWriter(w);
        out.write("Variable with Default");
        w.close();
      }
      catch (Exception e)   {
        e.printStackTrace();
      }
      
      for (int i = 0; i < vars.size(); i++)   {
        String varName = (String)vars.get(i);
        String varCSN = joinPath(bcSnippetInsertDirectory.getAbsolutePath(), varName + ".csn");
        File csnFile = new File(varCSN);
        // A variable whose file would land outside the insert folder is skipped; the others still
        // get snippets.
        if (!isWithin(bcSnippetInsertDirectory, csnFile)) { continue; }
        try   {
          OutputStreamWriter w = null;
          w = new OutputStreamWriter(new FileOutputStream(csnFile), "UTF-8");
          PrintWriter out = new PrintWriter(w);
          out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
          out.write("<snippet name=\""+varName+"\" description=\"Insert value of " + varName + "\" preview=\"code\" type=\"block\">");
          out.write("<insertText location=\"beforeSelection\">");
          // The text placed before the selection is a {{name(default value)}} placeholder; nothing
          // is placed after it.
          out.write("<![CDATA[{{" + varName + "(default value)}}]]>");
          out.write("</insertText>");
          out.write("<insertText location=\"afterSelection\"><![CDATA[]]>");
          out.write("</insertText>");
          out.write("</snippet>");
          w.close();

        }
        catch (Exception e)   {
          e.printStackTrace();
        }
      }
      
      // If condition with values directory name
      String bcSnippetIfDirectoryPath = joinPath(loc, "If_Condition_with_val");
      File bcSnippetIfDirectory = new File(bcSnippetIfDirectoryPath);
      if (!bcSnippetIfDirectory.exists()) { bcSnippetIfDirectory.mkdir(); }
      // Store If condition with value string
      String bcSnippetIfFolderInfo = joinPath(bcSnippetIfDirectory.getAbsolutePath(), "_folderinfo.txt");
      File ifFolderInfo = new File(bcSnippetIfFolderInfo);
      try   {
        OutputStreamWriter w = null;
        w = new OutputStreamWriter(new FileOutputStream(ifFolderInfo), "UTF-8");
        PrintWriter out = new PrintWriter(w);
        out.write("If Condition with value");
        w.close();
      }
      catch (Exception e)   {
        e.printStackTrace();
      }
      
      // Get up to 5 distinct values from the variable and create if statements for them.
      try   {
        // Get data for the query
        for (int i = 0; i < vars.size(); i++)   {
          // A fresh data connection is opened per variable and closed in the finally below.
          Connection connect = RenderUtils.getDataConnection(broadcast.getProviderDriver(),
                                                             broadcast.getProviderURI(),
                                                             broadcast.getProviderUserId(),
                                                             broadcast.getProviderPassword(),
                                                             broadcast.getProvider().getProperties());
          try   {
          Statement s = connect.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
          if (connect.getClass().toString().indexOf("mysql") != -1)   {
            // For MySQL driver connections a fetch size of Integer.MIN_VALUE makes the driver
            // stream rows instead of loading the whole distinct result.
            s.setFetchSize(Integer.MIN_VALUE);
          }

          String varName = (String)vars.get(i);
          ResultSet rs = s.executeQuery("select distinct " + varName + " from " + broadcast.getTable());
          String variableValue = "";
          // Stop after 5 values
          int count = 0;
          File bcSnippetIfVarDirectory = null;
          // At most five values are read; the variable folder is created on the first row only, so
          // a variable with no values gets no folder.
          while (rs.next()&&(count<5))   {
            if (count == 0) {
              bcSnippetIfVarDirectory = new File(joinPath(bcSnippetIfDirectoryPath, varName));
              // If the variable folder would escape the condition folder, the loop ends and that
              // variable gets no value snippets.
              if (!isWithin(bcSnippetIfDirectory, bcSnippetIfVarDirectory)) { break; }
              if (!bcSnippetIfVarDirectory.exists()) { bcSnippetIfVarDirectory.mkdir(); }
              // Store the IF variable modifier here
              String bcSnippetIfVarFolderInfo = joinPath(bcSnippetIfVarDirectory.getAbsolutePath(), "_folderinfo.txt");
              File ifVarFolderInfo = new File(bcSnippetIfVarFolderInfo);
              try   {
                OutputStreamWriter w = null;
                w = new OutputStreamWriter(new FileOutputStream(ifVarFolderInfo), "UTF-8");
                PrintWriter out = new PrintWriter(w);
                out.write(varName);
                w.close();
              }
              catch (Exception e)   {
                e.printStackTrace();
              }
            }
            // The count rises before the file is written, so a skipped or failed value still uses
            // one of the five slots.
            count++;
 
            // Get distinct values
            try   {
              variableValue = "";
              if (rs.getObject(1) != null)   {
                // A null column value becomes an empty string, giving a file such as "city=.csn".
                variableValue = rs.getObject(1).toString().trim();
              }
              // Spaces become underscores only in the file name; the snippet text keeps the
              // trimmed value, so "New York" gives file "city=New_York.csn".
              String varValNoBlank = variableValue.replaceAll(" ", "_");
              // Create the file, named varName=value
              String varCSN = joinPath(bcSnippetIfVarDirectory.getAbsolutePath(), varName + "=" + varValNoBlank + ".csn");
              File csnFile = new File(varCSN);
              if (!isWithin(bcSnippetIfVarDirectory, csnFile)) { continue; }
              try   {
                OutputStreamWriter w = null;
                w = new OutputStreamWriter(new FileOutputStream(csnFile), "UTF-8");
                PrintWriter out = new PrintWriter(w);
                out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                out.write("<snippet name=\"" + varName + " equals " + xmlEscape(variableValue) + "\" description=\"If " + varName + " equals " + xmlEscape(variableValue) + "\" preview=\"code\" type=\"wrap\">");
                out.write("<insertText location=\"beforeSelection\">");
                // The value is made an XPath string literal and then XML-escaped because the test
                // sits in a double-quoted attribute; "a&b" becomes 'a&amp;b'.
                out.write("<![CDATA[<xsl:if test=\"" + varName + "=" + xmlEscape(xpathLiteral(variableValue)) + "\">");
                out.write("");
                out.write("");
                out.write(" ]]>");
                out.write("</insertText>");
                out.write("<insertText location=\"afterSelection\"><![CDATA[</xsl:if>]]>");
                out.write("</insertText>");
                out.write("</snippet>");
                w.close();
              }
              catch (Exception eee)   {
                eee.printStackTrace();
              }
            }
            catch(Exception ee)   {
              ee.printStackTrace();
            }
          }
          }
          finally   {
            connect.close();
          }
        }
      }
      catch (Exception e)   {
        e.printStackTrace();
      }
    }
    return true;
  }

  // -------------------------------------------------------------------------------------------
  public static boolean cleanupSnippets(String moniker)   {
    // Does nothing and reports success for any moniker.
    return true;
  }
  // -------------------------------------------------------------------------------------------
  private static String xmlEscape(String v)   {
    // "&" is replaced first so the entities added by later replacements are not escaped again;
    // a<"b" becomes a&lt;&quot;b&quot;.
    return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
  // -------------------------------------------------------------------------------------------
  private static String xpathLiteral(String v)   {
    // Single quotes are preferred, double quotes are the fallback, and only when both occur is
    // concat() built: it's "x" becomes concat('it',"'",'s "x"').
    if (v.indexOf('\'') == -1) { return "'" + v + "'"; }
    if (v.indexOf('"') == -1) { return "\"" + v + "\""; }
    return "concat('" + v.replace("'", "',\"'\",'") + "')";
  }
  // -------------------------------------------------------------------------------------------
  private static boolean isWithin(File base, File f)   {
    try   {
      // Canonical paths resolve ".." and symbolic links before the prefix test.
      String basePath = base.getCanonicalPath();
      String filePath = f.getCanonicalPath();
      // Appending the separator rejects siblings sharing a prefix (base "/a/b" versus "/a/bc") and
      // returns false for the base itself.
      return filePath.startsWith(basePath + File.separator);
    }
    catch (IOException e)   {
      return false;
    }
  }
  // -------------------------------------------------------------------------------------------
  public static String joinPath(String path1, String path2)   {
    String sPath = "";
    String sTemp1 = path1;
    String sTemp2 = path2;  // temp string
    // Trailing separators of the first part and leading ones of the second are dropped so exactly
    // one joins them; "/a/" and "/b" give "/a/b".
    while (sTemp1.endsWith(File.separator)) { sTemp1 = sTemp1.substring(0, sTemp1.length() - 1); }
    while (sTemp2.startsWith(File.separator)) { sTemp2 = sTemp2.substring(1, sTemp2.length()); }
    sPath = sTemp1 + File.separator + sTemp2;       
    return sPath;
  }
}
