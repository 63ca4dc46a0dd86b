import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
* Sample class to support the ExampleEmailHTMLValidation macro.
* Detects if the specified HTML is greater than 64K
**/
public class HTMLSizeValidationExample
{
    public static void validateHTML(File htmlFile, String encoding) throws Exception
    {
        // The limit counts characters of the decoded string, not bytes. A file of exactly 66535
        // characters passes.
        long size = 66535L;
      
       /*
        ** Read the file as a string in the given encoding; the limit is
        ** checked against its character count.
        */
        InputStream stream = new FileInputStream(htmlFile);
        String html = BulkEmailUtils.getStreamString(stream,encoding);
      
       /*
        ** Issue an exception if the HTML exceeds the maximum size
        */
       if (html.length() > size)
       {
          throw new Exception("HTML is greater than 64K");
       }
    }
}
