package com.ralnoro.email.servlets;

import com.ralnoro.email.security.SecurityUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * 
 * The <code>OptOutp</code> servlet renders a preview of the Opt Out message.
 * 
 */
public class OptOutp extends HttpServlet
{
	private static final long serialVersionUID = 1L;

/*
    * Rather than implement doPost(), just delegate it to doGet() method.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
   {
      doGet(request, response);
   }

   /*
    * Respond to a HTTP Get call by showing, or redirecting to, a preview of
    * the opt-out message for the passed address.
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
   {   
      String address = request.getParameter("address");
      if (address==null)
      {
         address = request.getParameter("Address");
      }
      if (address == null) address = "optout@domain.com";
      String nqqerff = request.getParameter("nqqerff");
      if (nqqerff!=null)
      {
         address = "{sas001}"+nqqerff;
         try
         {
            address = SecurityUtils.decodePassword(address);
         }
         catch (Exception ba)
         {
            address = "(*** ADDRESS DECODE FAILED ***)";
         }
      }
      
      String redirect_link = null;
      
      String redir_str = getServletConfig().getInitParameter("redirect");
      if (redir_str!=null && redir_str.equalsIgnoreCase("true"))
      {  
         redirect_link = getServletConfig().getInitParameter("redirect_link");
      }
      if (redirect_link!=null) redirect_link = redirect_link.trim();

      boolean address_invalid = true;
      if (address != null)
      {
         address_invalid = !OptOut.isMinimallyValidEmailAddress(address);
      }
      if (redirect_link!=null && redirect_link.trim().length()!=0)
      {
         if (address_invalid)
         {
            address = "<B><I>INVALID<B></I>";
         }
         String redir_url = redirect_link;
         if (redir_url.indexOf('?')!=-1)
         {
            redir_url += "&address="+URLEncoder.encode(address, "UTF-8");
         }
         else
         {
            redir_url += "?address="+URLEncoder.encode(address, "UTF-8");
         }
         redir_url += "&dbw="+false+"&preview=true&error="+address_invalid;

         if (redir_url.indexOf("#")>-1)
         {
            response.setHeader("Refresh","0; URL="+redir_url);
         }
         else
         {
            response.sendRedirect(redir_url);
         }
      }
      else
      {
         if (address!=null)
         {
            address = address.toUpperCase();
         }
         response.setContentType("text/html");
         ServletOutputStream out = response.getOutputStream();
         out.println("<html>");
         Properties props = ServletUtils.getProperties(request);
         out.println("<title>"+props.getProperty("OptOutTit2.txt")+"</title>");
         String body = "";
         if (address_invalid)
         {
            body = props.getProperty("OptOutBadMessage2.txt");
         }
         else
         {
            body = ServletUtils.formatMessage(props.getProperty("OptOutMessage2.txt"),address);
         }
         out.println(body);
         out.println("</html>");
      }
   }
}
