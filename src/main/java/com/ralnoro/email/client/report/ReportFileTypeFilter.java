package com.ralnoro.email.client.report;

import com.ralnoro.visuals.common.FileTypeFilter;

import java.io.File;

/**
 * File filter for saving reports: directories and files of the given extension. For html the
 * short extension htm is accepted too.
 */
public class ReportFileTypeFilter extends FileTypeFilter {

    public ReportFileTypeFilter(String exttype) {
      super(exttype);
    }

    public boolean accept(File f) {
        if (super.accept(f)) {
            return true;
        }
        String extension = getExtension(f);
        return html.equalsIgnoreCase(getType()) && "htm".equals(extension);
    }
}
