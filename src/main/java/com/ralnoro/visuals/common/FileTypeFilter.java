package com.ralnoro.visuals.common;

import java.io.File;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

/**
 * A FileFilter that accepts directories and files with a single
 * given extension type. Case is ignored.
 */
public class FileTypeFilter extends FileFilter {
    //Extension type statics
    public final static String html = "html";
    public final static String xml = "xml";
    public final static String csv = "csv";
    public final static String xsl = "xsl";
    public final static String jar = "jar";
    public final static String txt = "txt";

    //Properties for language dependent labels
    private Properties m_props;

    private String type = "";

    //Creates a file filter for the given extension type.
    public FileTypeFilter(String exttype) {
      m_props = Utils.getProperties();
      this.type = exttype;
    }

    public String getType() {
      return type;
    }

    //Return true if this file should be shown in the directory pane,
    //false if it shouldn't.
    public boolean accept(File f) {
        // Directories are always accepted so the user can still navigate the chooser.
        if(f.isDirectory()) {
            return true;
        }

        // A null extension, meaning no dot, a leading dot only, or a trailing dot, rejects the
        // file.
        String extension = getExtension(f);
        if(extension != null) {
          if ( extension.equalsIgnoreCase( type ) ) {
            return true;
          }
          return false;
        }

        return false;
    }

    //Return the description of this filter.
    public String getDescription() {
      // These checks use exact, case-sensitive equals, while accept ignores case. A type of "XML"
      // therefore gets the generic description.
      if ( type.equals( html ) ) {
        return m_props.getProperty("HTMLFiles.txt");
      }
      else if ( type.equals( xml ) ) {
        return m_props.getProperty("XMLFiles.txt");
      }
      else if ( type.equals( xsl ) ) {
        return m_props.getProperty("XSLFiles.txt");
      }
      else if ( type.equals( csv ) ) {
        return m_props.getProperty("CSV.txt");
      }
      else if ( type.equals( jar ) ) {
        return m_props.getProperty("JAR.txt");
      }
      else if ( type.equals( txt ) ) {
        return m_props.getProperty("TXT.txt");
      }

      // Any other type, for example "pdf", is formatted into AnyType.txt as "PDF".
      return Utils.formatMessage("AnyType.txt", type.toUpperCase());
    }

    //Return the extension portion of the file's name.
    public String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // i>0 excludes names like ".profile"; i<length-1 excludes names ending in '.'.
        if(i>0 &&  i<s.length()-1) {
            ext = s.substring(i+1).toLowerCase();
        };
        return ext;
    }

    public String getFileType() {
      return type;
    }

}
