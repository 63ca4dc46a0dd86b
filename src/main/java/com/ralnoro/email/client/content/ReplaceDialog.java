package com.ralnoro.email.client.content;

import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Frame;

/**
 * Replace dialog that works across several documents; each ReplaceEvent has this dialog as source.
 */
public class ReplaceDialog extends ClientDialog
{
   private static final long serialVersionUID = 1L;

   public ReplaceDialog(Frame parent)
   {
      super(parent);
   }
}
