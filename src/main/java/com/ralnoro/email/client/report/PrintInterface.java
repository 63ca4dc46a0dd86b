package com.ralnoro.email.client.report;

import java.awt.print.Printable;

/** 
  * Sub-classed by Printable objects which can provide a printer dialog.
  */
public interface PrintInterface extends Printable {
    /** Provides a Print Dialog */
    public void printDlg();
}
