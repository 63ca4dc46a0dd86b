package com.ralnoro.xsl.editor;

import java.awt.print.Printable;

import javax.swing.JFrame;

/* Used to standardize all printing in the Editor
* */

public interface PrintInterface extends Printable
{
   /**
    * Starts a print dialog. All page formats come from MainPanel's shared format.
    */
   void printDlg();
   void pageSetupDlg();
   void doPrintPreviewDlg(JFrame parent);
}
