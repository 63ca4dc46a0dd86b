import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.rmi.BulkEmailBroadcast;

import java.util.Vector;

/**
* Class required to support getApplicationIdentifiers() and correlateContent()
* exits used in application identifier validation.
**/
public class ExampleAppIdExits
{
    public static void finalizeBroadcast(BulkEmailBroadcast b)
    {
        String appid = b.getAppId();
        // Only logs the application id together with the broadcast's moniker.
        System.out.println("NOTE: Correlate " + appid + " and " + b.getMoniker());
    }

    /***********************************************************************
    * Populates the Application Identifier picklist with valid application
    * identifiers.
    *
    * @return - A Vector containing application identifiers to place into the
    *           application identifier's picklist.
    ***********************************************************************/
    public static Vector getApplicationIdentifiers()
    {
        Vector v = new Vector();
        try
        {
            System.out.println("NOTE: Example getApplicationIdentifiers() extension invoked.");
            // These fixed identifiers appear in the picklist in this order.
            v.add("appid_1");
            v.add("appid_2");
            v.add("appid_3");
            
            return v;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return v;
    }
    
    /***********************************************************************
    * Intermediate step of content instanciation prior to porting the 
    * values to the UI specification.
    * @param info - A NewBroadCastInfo object
    * @return  - A NewBroadCastInfo object
    ***********************************************************************/
    public static Object correlateContent(Object info)
    {
        // The cast is outside the try, so a non-NewBroadcastInfo argument throws to the caller.
        NewBroadcastInfo binfo = (NewBroadcastInfo)info;
        System.out.println("NOTE: Example correlateContent() extension invoked.");
        System.out.println("NOTE: Correlating appid - " + binfo.getAppid());
        
        try
        {
            // Every field is overwritten with fixed values, whatever the appid.
            binfo.setSubject("Correlated subject");
            binfo.setDescription("Correlated description");
            
            binfo.setHtmlSource("correlated html content url");
            binfo.setHtmlSourceEncoding("ISO-8859-1");
            binfo.setTextSource("correlated text content url");
            binfo.setTextSourceEncoding("ISO-8859-1");
            
            binfo.setReplyTo("correlated_replyto@domain.com");
            binfo.setFrom("correlated_from@domain.com");
            
            // The target JDBC settings are fixed as well and do not depend on the appid.
            binfo.setJDBCdriver("oracle.jdbc.driver.OracleDriver");
            binfo.setJDBCURI("jdbc:oracle:thin:@localhost:6612");
            binfo.setUserID("user");
            binfo.setPassword("password");
            binfo.setJDBCtable("correlated table");
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        
        return binfo;
    }
}
