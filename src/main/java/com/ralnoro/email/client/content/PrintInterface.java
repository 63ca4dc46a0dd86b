package com.ralnoro.email.client.content;

import java.awt.print.Printable;

import javax.swing.JFrame;

/* Used to standardize all printing in the content editor
* */

public interface PrintInterface extends Printable
{
   /**
    * Starts a print dialog.
    */
   void printDlg();
   void pageSetupDlg();
   void doPrintPreviewDlg(JFrame parent);
}
